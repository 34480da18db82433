/*
 * Sets up the checking table, whose five columns are all text and read back as strings, and
 * upserts rows from a JSON array whose objects carry the same five keys.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckingTabler extends BaseTabler
{
	public CheckingTabler(SQLiteDatabase db)
	{
		super(db);
		mTableName = "checking";
		// The composite primary key on Date and StudentID allows one row per student for each Date
		// value.
		mCreateColumns = new String[] { 
		        "[StudentID] char (11)  NOT NULL",
				"[Name] varchar (11) NOT NULL",
				"[Date] varchar (10) NOT NULL",
				"[Enter] varchar (10) NOT NULL",
				"[Leave] varchar (10) NOT NULL",
				"PRIMARY KEY (Date,StudentID)"
		};
		mapTypes=new HashMap<String,Integer>(11)
		{
			{
				put("StudentID", DATA_TYPE_STRING);
				put("Name", DATA_TYPE_STRING);
				put("Date", DATA_TYPE_STRING);
				put("Enter", DATA_TYPE_STRING);
				put("Leave", DATA_TYPE_STRING);
			}
		};
	}

	public void writeDatas(JSONArray jArr) throws JSONException {
		int len = jArr.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				JSONObject obj = jArr.getJSONObject(i);
				// REPLACE keyed by Date and StudentID overwrites an earlier row for that pair;
				// every field is read with getString, so a missing key throws JSONException and
				// ends the loop.
				mdb.execSQL("REPLACE INTO " + mTableName
						+ " ([StudentID],[Name],[Date],[Enter],[Leave]) VALUES (@StudentID,@Name,@Date,@Enter,@Leave);", 
						new Object[] {obj.getString("StudentID"),
	        			obj.getString("Name"), 
	        			obj.getString("Date"),
	        			obj.getString("Enter"),
	        			obj.getString("Leave")
	        					});
			}
		}
	}

}
