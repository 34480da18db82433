/*
 * SQLiteOpenHelper whose file name and version come from BusConfig; creation does nothing, and an
 * upgrade only makes sure the checking table exists.
 */
package bus.dat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bus.ent.BusConfig;

public class DbHelper extends SQLiteOpenHelper 
{

	private static final String name = BusConfig.getDbName();
	private static final int version = BusConfig.getDbVersion(); 

	public DbHelper(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 此处将升级数据库的逻辑写在这里;
		Log.i("升级软件中", "正在执行数据库升级操作！");
		// The table is created on the connection returned by BusConfig.getDataConn(), not on the
		// db argument.
		new CheckingTabler(BusConfig.getDataConn()).existsOrCreate();
	}

}
