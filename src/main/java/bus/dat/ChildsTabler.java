/*
 * Sets up the childs table and upserts rows from a JSON array, mapping the incoming keys onto
 * shorter column names. Through mapTypes, getDatas returns ints for the numeric columns, Date
 * objects for birth, change and intime, and strings for the rest.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChildsTabler extends BaseTabler
{
	public ChildsTabler(SQLiteDatabase db)
	{
		super(db);
		mTableName = "childs";
		mCreateColumns = new String[] {
				"[id] int PRIMARY KEY NOT NULL",
				"[mobile] char(11) NOT NULL",
				"[snum] varchar(10) NOT NULL",
				"[cname] varchar(50) NOT NULL",
				"[bog] tinyint NOT NULL",
				"[birth] datetime NOT NULL",
				"[nick] varchar(12) NOT NULL",
				"[pic] varchar(45) NOT NULL",
				"[schid] int NOT NULL",
				"[classid] int NOT NULL",
				"[termid] int NOT NULL",
				"[stus] int NOT NULL",
				"[change] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))",
				"[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))"
		};
		// birth is read as a date, so stored Birthday text must follow 'yyyy-MM-dd HH:mm:ss' or
		// its 'T' form, otherwise readCell prints the error and yields null.
		mapTypes = new HashMap<String, Integer>(11) {
			{
				put("id", DATA_TYPE_INT);
				put("mobile", DATA_TYPE_STRING);
				put("snum", DATA_TYPE_STRING);
				put("cname", DATA_TYPE_STRING);
				put("bog", DATA_TYPE_INT);
				put("birth", DATA_TYPE_DATE);
				put("nick", DATA_TYPE_STRING);
				put("pic", DATA_TYPE_STRING);
				put("schid", DATA_TYPE_INT);
				put("classid", DATA_TYPE_INT);
				put("termid", DATA_TYPE_INT);
				put("stus", DATA_TYPE_INT);
				put("change", DATA_TYPE_DATE);
				put("intime", DATA_TYPE_DATE);
			}
		};
	}

	public void writeDatas(JSONArray jArr) throws JSONException {
		int len = jArr.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				JSONObject obj = jArr.getJSONObject(i);
				// Keys differ from columns: GMobile fills mobile, StuNumber snum, Name cname, Sex
				// bog and NickName nick. pic is always written empty and stus always 1. Because
				// REPLACE deletes the old row with the same id before inserting, intime, which is
				// not listed, is reset to the current local time on every write.
				mdb.execSQL("REPLACE INTO " + mTableName
						+ " ([id],[mobile],[snum],[cname],[bog],[birth],[nick],[pic],[schid],[classid],[termid],[stus],[change]) VALUES (@id,@mobile,@snum,@cname,@bog,@birth,@nick,@pic,@schid,@classid,@termid,@stus,datetime('now', 'localtime'));", 
						new Object[] { obj.getInt("ID"), 
	        			obj.getString("GMobile"), 
	        			obj.getString("StuNumber"),
	        			obj.getString("Name"),
	        			obj.getInt("Sex"),
	        			obj.getString("Birthday"),
	        			obj.getString("NickName"),
	        			"",
	        			obj.getInt("SchID"),
	        			obj.getInt("ClassID"),
	        			obj.getInt("TermID"),
	        			1
	        					});
			}
		}
	}
}
