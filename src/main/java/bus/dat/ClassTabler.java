/*
 * Sets up the classes table keyed by termid and upserts rows from a JSON array; getDatas returns
 * ints for the ids and counters and Date objects for change and intime.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClassTabler extends BaseTabler
{
	public ClassTabler(SQLiteDatabase db)
	{
		super(db);
		mTableName = "classes";
		// termid, not claid, is the primary key, so two entries with the same TermID overwrite
		// each other; the counters default to 0 when not supplied.
		mCreateColumns = new String[] {
				"[termid] int PRIMARY KEY NOT NULL",
				"[claid] int NOT NULL",
				"[cname] varchar(30) NOT NULL",
				"[schid] int NOT NULL",
				"[cmid] int NOT NULL DEFAULT 0",
				"[maxsms] int NOT NULL DEFAULT 0",
				"[sentsms] int NOT NULL DEFAULT 0",
				"[monsms] int NOT NULL DEFAULT 0",
				"[monsent] int NOT NULL DEFAULT 0",
				"[stus] int NOT NULL DEFAULT 0",
				"[change] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))",
				"[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))"
		};
		mapTypes = new HashMap<String, Integer>(12) {
			{
				put("termid", DATA_TYPE_INT);
				put("claid", DATA_TYPE_INT);
				put("cname", DATA_TYPE_STRING);
				put("schid", DATA_TYPE_INT);
				put("cmid", DATA_TYPE_INT);
				put("maxsms", DATA_TYPE_INT);
				put("sentsms", DATA_TYPE_INT);
				put("monsms", DATA_TYPE_INT);
				put("monsent", DATA_TYPE_INT);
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
				// Plain ? placeholders are matched by position: ModelID fills cmid and stus is
				// fixed at 1. monsms, monsent and intime are not listed, so each REPLACE deletes
				// the old row and they take their defaults of 0, 0 and the current local time.
				mdb.execSQL("REPLACE INTO " + mTableName
						+ " ([termid],[claid],[cname],[schid],[cmid],[maxsms],[sentsms],[stus],[change]) VALUES (?, ?, ?, ?, ?, ?, ?, ?, datetime('now', 'localtime'));", 
						new Object[] { obj.getInt("TermID"), 
	        			obj.getInt("ClassID"), 
	        			obj.getString("ClassName"),
	        			obj.getInt("SchID"),
	        			obj.getInt("ModelID"),
	        			obj.getInt("MaxSms"),
	        			obj.getInt("SentSms"),
	        			1 });
			}
		}
	}
}
