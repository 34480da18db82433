/*
 * Sets up the Circle table, upserts rows from a JSON array, and overrides getDatas so rows come
 * back in an ArrayList with Intime cut to its first ten characters. upDateGood raises the Good
 * count of one row by one. Cells are read through BaseTabler.readCell using the types set here, so
 * Images comes back as a byte array.
 */
package bus.dat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleTabler extends BaseTabler{

	public CircleTabler(SQLiteDatabase db) {
		super(db);
		mTableName = "Circle";
		// ID is the sole primary key, so REPLACE in writeDatas keeps one row per ID.
		mCreateColumns = new String[] { 
				"[ID] int NOT NULL",
                "[UserID] varchar (11) NOT NULL",
                "[ChildName] varchar (10) NOT NULL",
                "[SchID] varchar (10) NOT NULL",
                "[SchName] varchar (10) NOT NULL",
                "[ClassID] varchar (10) NOT NULL",
                "[ClassName] varchar (10) NOT NULL",
                "[Blog] varchar (10) NOT NULL",
                "[Good] varchar (10) NOT NULL",
                "[Images] varchar (10) NOT NULL",
                "[Intime] varchar (10) NOT NULL",
                "PRIMARY KEY (ID)"
		};
		// Good is read with getInt; Images is registered as -1, which matches no case in readCell
		// and is therefore read as a byte array.
		mapTypes=new HashMap<String,Integer>(11)
		{
			{
				put("ID", DATA_TYPE_INT);
				put("UserID", DATA_TYPE_STRING);
				put("ChildName", DATA_TYPE_STRING);
				put("SchID", DATA_TYPE_STRING);
				put("SchName", DATA_TYPE_STRING);
				put("ClassID", DATA_TYPE_STRING);
				put("ClassName", DATA_TYPE_STRING);
				put("Blog", DATA_TYPE_STRING);
				put("Good", DATA_TYPE_INT);
				put("Images", -1);
				put("Intime", DATA_TYPE_STRING);
			}
		};
	}

	public void writeDatas(JSONArray jArr) throws JSONException {
		int len = jArr.length();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				JSONObject obj = jArr.getJSONObject(i);
				// Every field, ID and Good included, is read as a string; the Images string is
				// parsed as a JSON array, so Images text that is not a JSON array throws
				// JSONException and ends the loop.
				mdb.execSQL("REPLACE INTO " + mTableName
						+ " ([ID],[UserID],[ChildName],[SchID],[SchName],[ClassID],[ClassName],[Blog],[Good],[Images],[Intime]) VALUES (@ID,@UserID,@ChildName,@SchID,@SchName,@ClassID,@ClassName,@Blog,@Good,@Images,@Intime);", 
						new Object[] {obj.getString("ID"),
	        			obj.getString("UserID"), 
	        			obj.getString("ChildName"),
	        			obj.getString("SchID"),
	        			obj.getString("SchName"),
	        			obj.getString("ClassID"),
	        			obj.getString("ClassName"),
	        			obj.getString("Blog"),
	        			obj.getString("Good"),
	        			new JSONArray( obj.getString("Images")),
	        			obj.getString("Intime")
	        					});
			}
		}
	}
	

	@Override
	public ArrayList<Map<String, Object>> getDatas(String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Delegates with a null limit, so every matching row is returned.
		return getDatas(columns, selection, selectionArgs, groupBy, having, orderBy,null);
	}
	@Override
	public ArrayList<Map<String, Object>> getDatas(String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		// Reads rows the same way as BaseTabler.getDatas except for Intime, with the return type
		// narrowed to ArrayList.
		Cursor cursor = mdb.query(mTableName, columns, selection,
				selectionArgs, groupBy, having, orderBy,limit);
		int count = cursor.getCount(), colen;
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(count);
		HashMap<String, Object> row;
		if (count > 0) {
			colen = cursor.getColumnCount();
			for (int i = 0; i < count; i++) {
				if(!cursor.moveToNext()) {
					break;
				}
				row = new HashMap<String, Object>(columns==null?cursor.getColumnCount():columns.length);
				for (int j = 0; j < colen; j++) {
					try {
						// Intime is read as a string and kept to its first ten characters, so a
						// 'yyyy-MM-dd HH:mm:ss' value becomes 'yyyy-MM-dd'.
						if(cursor.getColumnName(j).equals("Intime")){
							String str = (String)this.readCell(cursor, cursor.getColumnName(j));
							row.put(cursor.getColumnName(j), str.substring(0,10));
						}else{
							row.put(cursor.getColumnName(j), this.readCell(cursor, cursor.getColumnName(j)));
						}
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}
				result.add(row);
			}
		}
		cursor.close();
		return result;
	}
	
	public void upDateGood(String ID){
		// The subquery reads the row's current good and adds one; the same ID is bound to both
		// placeholders, and an ID with no row changes nothing.
		mdb.execSQL("UPDATE Circle set good=(SELECT good+1 FROM Circle where id=?) where id=?", new Object[] { ID, ID });
	}

}
