/*
 * Stores each student's filled-in record pages in the recdata table, one row per student and page
 * OID holding the whole page JSON. writeDatas and writeData upsert from JSON objects, and
 * getPageData parses one stored page back.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 记录表数据
 */
public class RecordDataTabler extends BaseTabler {
	
	/**
	 * 初始化
	 * @param db
	 */
	public RecordDataTabler(SQLiteDatabase db) {
		super(db);
		mTableName="recdata";
		// The key (stuid, oid) means a later write for the same student and page replaces the
		// earlier one.
		mCreateColumns=new String[]{
			"[stuid] int NOT NULL",
			"[oid] int NOT NULL",
			"[pid] int NOT NULL",
			"[data] varchar(4000) NOT NULL",
			"[stus] int NOT NULL",
			"[change] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))",
			"primary key (stuid,oid)"
		};
		mapTypes=new HashMap<String,Integer>(6){{
			put("stuid",DATA_TYPE_INT);
			put("oid",DATA_TYPE_INT);
			put("pid",DATA_TYPE_INT);		
			put("data",DATA_TYPE_STRING);//varchar	
			put("stus",DATA_TYPE_INT);	
			put("change",DATA_TYPE_DATE); //datetime
		}};
	}
	/**
	 * 写入记录表数据
	 * @param jcs 记录表JSON数组
	 * @throws JSONException
	 */
	public void writeDatas(final JSONArray jcs) throws JSONException{
		int len=jcs.length();
		if(len>0){
			for(int i=0 ; i<len ; i++)
			{
				JSONObject data=jcs.getJSONObject(i);
				// Nothing is deleted first, so stored pages not in the array remain. Each object
				// needs StudentID, OID and PageID; the whole object becomes the data text and stus
				// is 1.
				mdb.execSQL("REPLACE INTO "+
					mTableName+" ([stuid],[oid],[pid],[data],[stus],[change]) "+
					"VALUES (@stuid,@oid,@pid,@data,@stus,datetime('now', 'localtime'));",
					new Object[]{
						data.getInt("StudentID"),
						data.getInt("OID"),
						data.getInt("PageID"),
						data.toString(),
						new Integer(1)
				});
			}
		}
	}
	
	/**
	 * 写入记录表数据
	 * @param data 记录表数据
	 * @throws JSONException
	 */
	public void writeData(JSONObject data) throws JSONException{
		// Single-object form of writeDatas, with the same column mapping and the same
		// replace-by-key rule.
		mdb.execSQL("REPLACE INTO "+
			mTableName+" ([stuid],[oid],[pid],[data],[stus],[change]) "+
			"VALUES (@stuid,@oid,@pid,@data,@stus,datetime('now', 'localtime'));",
			new Object[]{
				data.getInt("StudentID"),
				data.getInt("OID"),
				data.getInt("PageID"),
				data.toString(),
				new Integer(1)
		});
	}
	
	/**
	 * 获取记录表页面数据
	 * @param stuid 学生ID
	 * @param oid
	 * @return 返回页面JSON数据
	 */
	public JSONObject getPageData(int stuid,int oid){
		JSONObject result=null;
		// Calls the inherited query directly; at most one row can match because stuid and oid form
		// the key.
		List<Map<String, Object>> rows=super.getDatas(null, "stuid=? AND oid=?", new String[]{String.valueOf(stuid),String.valueOf(oid)}, null, null, null);
		if(rows!=null && rows.size()>0){
			String data=rows.get(0).get("data").toString();
			if(data!=null && data.length()>0){
				JSONTokener token=new JSONTokener(data);     
				try {
					// A JSONException while parsing the stored text is printed, and the result
					// stays null.
					result=(JSONObject)token.nextValue();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}
		// Null when no row exists, the data text is empty, or parsing fails.
		return result;
	}
}
