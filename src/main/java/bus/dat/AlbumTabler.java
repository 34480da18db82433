/*
 * Describes the album table for the shared BaseTabler machinery: the constructor sets its name,
 * column definitions and per-column read types, and writeDatas upserts rows from a JSON array into
 * it.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlbumTabler extends BaseTabler
{
	public AlbumTabler(SQLiteDatabase db)
	{
		super(db);
		mTableName = "album";
		mCreateColumns = new String[] {
				"[id] int PRIMARY KEY NOT NULL",
				"[name] varchar(30) NOT NULL COLLATE NOCASE",
				"[sort] int NOT NULL",
				"[stus] int NOT NULL",
				"[change] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))"
		};
		mapTypes=new HashMap<String,Integer>(5)
		{
			{
				put("id",  DATA_TYPE_INT);
				put("name",  DATA_TYPE_STRING);
				put("sort",  DATA_TYPE_INT);
				put("stus",  DATA_TYPE_INT);
				put("change",DATA_TYPE_DATE);
			}
		};
	}
	
	public void writeDatas(JSONArray dats) throws JSONException {
		int len = dats.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				JSONObject obj = dats.getJSONObject(i);
				// REPLACE overwrites any row with the same id; the four @-named parameters take
				// the array values in order, while change is stamped with the local time instead
				// of a bound value. A missing key or non-integer ID throws JSONException and ends
				// the loop, leaving rows already written in place.
				mdb.execSQL("REPLACE INTO " + mTableName
						+ " ([id],[name],[sort],[stus],[change]) VALUES (@id,@name,@sort,@stus,datetime('now', 'localtime'));", 
						new Object[] { obj.getInt("ID"), 
	        			obj.getString("Name"), 
	        			obj.getInt("Sort"),
	        			obj.getInt("Stus") });
			}
		}
	}
}
