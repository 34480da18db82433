/*
 * Maps the frelat table, which links file ids (matched case-insensitively) to student ids with one
 * row per pair, and applies JSON change lists to it.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRelatTabler extends BaseTabler {

	public FileRelatTabler(SQLiteDatabase db) {
		super(db);
		mTableName="frelat";
		mCreateColumns=new String[]{"[fid] NOT NULL COLLATE NOCASE","[stuid] int NOT NULL","primary key (fid,stuid)"};
		this.mapTypes=new HashMap<String, Integer>(12) {
			{
				put("fid", DATA_TYPE_STRING);
				put("stuid", DATA_TYPE_INT);
			}
		};
	}

	public void writeDatas(JSONArray array) throws JSONException {
		//添加更新
		int len=array.length();
		if(len>0)
		{
			String addSql="REPLACE INTO "+mTableName+" ([fid],[stuid]) VALUES (@fid,@stuid);";
			String delSql="DELETE FROM "+mTableName+" WHERE [fid]=@fid AND [stuid]=@stuid";
			JSONObject fr;
			for(int i=0;i<len;i++)
			{
				fr=array.getJSONObject(i);
				// State 1 inserts the FID/StudentID pair, and REPLACE keeps a duplicate pair as
				// one row; any other state deletes the pair. A missing key throws JSONException
				// partway, after the earlier rows have been executed.
				if(fr.getInt("State")==1)
				{
					this.mdb.execSQL(addSql,new Object[]{fr.getString("FID"),fr.getInt("StudentID")});
				}
				else
				{
					this.mdb.execSQL(delSql,new Object[]{fr.getString("FID"),fr.getInt("StudentID")});
				}
			}				
		}
	}

}
