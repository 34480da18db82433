/*
 * Caches parenting tip articles in the ParentingKit table. writeDatas upserts each object of a
 * JSON array by ID. The getDatas overrides read rows back as maps of column name to value, cutting
 * Intime to its first ten characters.
 */
package bus.dat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 亲子锦囊数据表
 */
public class ParentingKitsTabler extends BaseTabler {
	
	/**
	 * 初始化
	 * @param db
	 */
	public ParentingKitsTabler(SQLiteDatabase db) {
		super(db);
		mTableName="ParentingKit";
		// ID is the primary key, so writing an article again with the same ID replaces the old
		// row.
		mCreateColumns=new String[]{
				"[ID] int NOT NULL",
				"[Title] varchar (50) NOT NULL",
				"[Biref] varchar (500) NOT NULL",
				"[Img] varchar (50) NOT NULL",
				"[Url] varchar (199) NOT NULL",
				"[Intime] varchar (20) NOT NULL",
				"PRIMARY KEY (ID)"
		};
		mapTypes=new HashMap<String,Integer>(6){{			
			put("ID",DATA_TYPE_INT);
			put("Title",DATA_TYPE_STRING);
			put("Biref",DATA_TYPE_STRING);
			put("Img",DATA_TYPE_STRING);
			put("Url",DATA_TYPE_STRING);
			put("Intime",DATA_TYPE_STRING);
		}};
	}
	/**
	 * 写入亲子锦囊数据
	 * @param jcs 亲子锦囊JSON数组
	 * @throws JSONException
	 */
	public void writeDatas(final JSONArray jcs) throws JSONException{
		int len=jcs.length();
		if(len>0){
			for(int i=0 ; i<len ; i++)
			{
				JSONObject data=jcs.getJSONObject(i);
				// All six values, ID included, are read as strings. A missing key throws
				// JSONException and stops the loop, but rows already written stay.
				mdb.execSQL("REPLACE INTO "+
					mTableName+" ([ID],[Title],[Biref],[Img],[Url],[Intime]) "+
					"VALUES (@ID,@Title,@Biref,@Img,@Url,@Intime);",
					new Object[]{
						data.getString("ID"),
						data.getString("Title"),
						data.getString("Biref"),
						data.getString("Img"),
						data.getString("Url"),
						data.getString("Intime"),
				});
			}
		}
	}

	@Override
	public List<Map<String, Object>> getDatas(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Delegates with no limit, so both overloads trim Intime the same way.
		return getDatas(columns, selection, selectionArgs, groupBy,
				having, orderBy, null);
	}
	@Override
	public List<Map<String, Object>> getDatas(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		// A null columns array selects every column of the table.
		Cursor cursor=mdb.query(mTableName, columns, 
				selection, selectionArgs, 
				groupBy, having, orderBy, limit);
		final int count=cursor.getCount(); // 获取总数
		List<Map<String, Object>> result=new ArrayList<Map<String, Object>>(count);
		if(count>0){
			final int colen=cursor.getColumnCount();
			for(int i=0 ; i<count ; i++){
				// Stops early if the cursor runs out before the count it reported.
				if(!cursor.moveToNext())break;
				// The capacity is only a hint: the column count for all columns, or the requested
				// length.
				HashMap<String, Object> row=new HashMap<String, Object>(
					columns==null?cursor.getColumnCount():columns.length);
				
				for(int j=0 ; j<colen ; j++){
					try{
						// Intime只保留日期部分
						if(cursor.getColumnName(j).equals("Intime"))
						{
							// Intime must have at least ten characters; a value like "yyyy-MM-dd
							// HH:mm" keeps "yyyy-MM-dd". A shorter value throws an exception that
							// this catch does not handle.
							String str= (String) this.readCell(cursor, cursor.getColumnName(j));
							row.put(cursor.getColumnName(j), str.substring(0, 10));
						}
						else	row.put(cursor.getColumnName(j), this.readCell(cursor, cursor.getColumnName(j)));
					}catch(NoSuchFieldException ex){
						ex.printStackTrace();
					}
				}
				result.add(row);
			}
		}
		// The cursor is closed before returning, because the rows have already been copied into
		// maps.
		cursor.close();
		return result;
	}

}
