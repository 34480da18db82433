/*
 * Keeps record model templates in the local recmodel table. writeModelData splits a template JSON
 * object into one row per page, keyed by template id and page OID. It then stores the rest of the
 * object through JsonTabler under a fixed type tag. readModelData reverses this: it loads the
 * stored object and reattaches its pages in ascending sort order, so it relies on writeModelData
 * having stored both parts.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录表模板
 */
public class ModelTabler extends BaseTabler  {
	/**
	 * Type tag for the template object without its pages in JsonTabler; write and read must use
	 * this same tag.
	 */
	final static String JSON_DATA_TYPE="recordmodel";
	
	/**
	 * 初始化
	 * @param db
	 */
	public ModelTabler(SQLiteDatabase db) {
		super(db);
		mTableName="recmodel";
		// The composite key (hid, oid) means REPLACE overwrites a page that has the same template
		// id and OID.
		mCreateColumns=new String[]{
				"[hid] int NOT NULL",
				"[oid] int NOT NULL",
				"[pid] int NOT NULL",
				"[sort] int NOT NULL",
				"[page] varchar(4000) NOT NULL",
				"[stus] int NOT NULL",
				"[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))",
				"primary key (hid,oid)"
		};
		// Column name to type constant, one entry per data column in mCreateColumns; the names
		// must match exactly.
		mapTypes=new HashMap<String,Integer>(6){{
			put("hid",DATA_TYPE_INT);
			put("oid",DATA_TYPE_INT);
			put("pid",DATA_TYPE_INT);		
			put("sort",DATA_TYPE_INT);	
			put("page",DATA_TYPE_STRING);//varchar	
			put("stus",DATA_TYPE_INT);	
			put("intime",DATA_TYPE_DATE); //datetime
		}};
	}
	/**
	 * 写入记录模板数据
	 * @param jModel
	 * @throws JSONException
	 */
	public void writeModelData(final JSONObject jModel) throws JSONException{
		JSONArray jpages=jModel.getJSONArray("Pages");
		int len=jpages.length();
		// An empty Pages array writes nothing: old pages are not deleted and the template object
		// is not stored.
		if(len>0){
			int hid=jModel.getInt("ModelID");
			//先清空此模板的数据
			mdb.execSQL("DELETE FROM "+mTableName+" WHERE hid="+hid);
			for(int i=0 ; i<len ; i++)
			{
				JSONObject data=jpages.getJSONObject(i);
				// Values bind to the placeholders by position in the array. The page column holds
				// the whole page object as JSON text, and stus is always 1.
				mdb.execSQL("REPLACE INTO "+
					mTableName+" ([hid],[oid],[pid],[sort],[page],[stus],[intime]) "+
					"VALUES (@hid,@oid,@pid,@sort,@page,@stus,datetime('now', 'localtime'));",
					new Object[]{ hid,
						data.getInt("OID"),
						data.getInt("PageID"),
						data.getInt("Sort"),
						data.toString(),
						new Integer(1)});
			}
			// This removes Pages from the caller's object, so the stored template text holds no
			// copy of the page data.
			jModel.remove("Pages");
			JsonTabler jtab=new JsonTabler(mdb);
			jtab.writeData(JSON_DATA_TYPE,jModel.getInt("ModelID"),"RecordModel",jModel.toString());
			// The connection is shared through BusConfig.getDataConn, so only the table is released.
			jtab.close();
		}
	}
	/**
	 * 读取记录模板内容
	 * @param modelId 模板ID
	 * @return 返回模板内容
	 * @throws JSONException
	 */
	public JSONObject readModelData(int modelId) throws JSONException{
		JSONObject result=null;
		JsonTabler jtab=new JsonTabler(mdb);
		result=jtab.getJSON(JSON_DATA_TYPE,modelId);
		// Selects this template's page rows by sort ascending; each page column is parsed back
		// into a JSONObject.
		final List<Map<String, Object>> rows=getDatas(null,"hid=?",new String[]{
			String.valueOf(modelId)},null,null,"sort asc");
		result.put("Pages", new JSONArray(){{
			for (Map<String, Object> r:rows) {
				put(new JSONObject((String)r.get("page")));
			}
		}});
		return result;
	}
}
