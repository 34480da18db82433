/*
 * Opens the app's database file and, when setup has not happened, creates every table through the
 * tabler classes. The constructor opens the connection, ready() decides whether setup is needed
 * and builds the tables on that same connection, and close() releases it, so ready() has to come
 * before close().
 */
package bus.dat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据准备-初始化数据库及表；
 * 
 *
 */
public final class DataReady {
	/**
	 * The name whose presence in sqlite_master marks the schema as already set up.
	 */
	static final String markTableName = "user";
	SQLiteDatabase dbConn = null;

	/**
	 * 类构造器；
	 * 
	 * @param act 上下文
	 * @param dbFile 数据库文件相对路径
	 */
	public DataReady(Context act, String dbFile) {
		dbConn=act.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
	}

	/**
	 * 表格数据就绪
	 * 
	 * @return 表格是已存在还是新创建
	 */
	public boolean ready() {
		// Unlike BaseTabler.existsOrCreate, this lookup does not filter on type, so any schema
		// object named user counts as the mark.
		Cursor cur = dbConn.query("sqlite_master", new String[] { "name" },
				"name='" + markTableName + "'", null, null, null, null);
		boolean result = cur.moveToFirst();
		if (!cur.isClosed())
			cur.close();
		// When the mark is missing every tabler is run; each existsOrCreate skips a table that
		// already exists, so a partly finished earlier setup is completed rather than failing.
		if (!result) {
			ChildsTabler childsTab = new ChildsTabler(dbConn);
			childsTab.existsOrCreate();
			ClassTabler classesTab = new ClassTabler(dbConn);
			classesTab.existsOrCreate();
			// 创建Json数据表格；
			JsonTabler jsonTab = new JsonTabler(dbConn);
			jsonTab.existsOrCreate();
			// 相册、文件、文件关联、消息、模型、记录数据、用户表；
			AlbumTabler taberAlbum = new AlbumTabler(dbConn);
			FileTabler taberFile = new FileTabler(dbConn);
			FileRelatTabler taberFRelat = new FileRelatTabler(dbConn);
			MessageTabler taberMsg = new MessageTabler(dbConn);
			ModelTabler taberModel = new ModelTabler(dbConn);
			RecordDataTabler taberRecord = new RecordDataTabler(dbConn);
			UserTabler taberuser = new UserTabler(dbConn);
			taberAlbum.existsOrCreate();
			taberFile.existsOrCreate();
			taberFRelat.existsOrCreate();
			taberMsg.existsOrCreate();
			taberModel.existsOrCreate();
			taberRecord.existsOrCreate();
			taberuser.existsOrCreate();
			//考勤
			CheckingTabler taberCheck=new CheckingTabler(dbConn);
			taberCheck.existsOrCreate();
			//亲子空间
			ParentingKitsTabler parentingKits = new ParentingKitsTabler(dbConn);
			parentingKits.existsOrCreate();
			CircleTabler taberCircle = new CircleTabler(dbConn);
			taberCircle.existsOrCreate();
		}
		// True means the mark was found; false means the tables were just built.
		return result;
	}

	public void close() {
		if (dbConn != null) {
			dbConn.close();
			// Nulling the field makes a second close do nothing.
			dbConn = null;
		}
	}
}
