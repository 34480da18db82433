/*
 * Stores JSON text in the jsons table under a type string jt and an integer id, one row per
 * (jt,id) pair, and reads it back as row maps or parsed JSONObjects. getDatas and getData query
 * rows into maps of id, dname, data, stus, change and intime. getJSONs and getJSON build on them
 * and parse the data column. writeData inserts or overwrites a row and marks it with stus 1.
 */
package bus.dat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonTabler extends BaseTabler{
	public JsonTabler(SQLiteDatabase db)
	{
		super(db);	
		this.mTableName="jsons";
		this.mCreateColumns=new String[]{"[jt] varchar(10) NOT NULL COLLATE NOCASE","[id] int NOT NULL","[dname] varchar(100) NOT NULL DEFAULT ''","[data] varchar(4000) NOT NULL","[stus] int NOT NULL",
				"[change] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))","[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))","primary key (jt,id)"};
		this.mapTypes=new HashMap<String, Integer>(7) {
			{
				 put("jt", DATA_TYPE_STRING);
				 put("id", DATA_TYPE_INT);
				 put("dname", DATA_TYPE_STRING);
				 put("data", DATA_TYPE_STRING);
				 put("stus", DATA_TYPE_INT);
				 put("change", DATA_TYPE_DATE);
				 put("intime", DATA_TYPE_DATE);
				 
			}
		};	
	}
	
	protected void onCreated()
	{
		//创建索引
		this.mdb.execSQL(
				String.format("CREATE INDEX jsons_jt_index ON %s(jt);",this.mTableName)		
				);	
	}
	public List<Map<String,Object>> getDatas(String jt,String otherSelection)
	{
		// Single quotes in jt are doubled so it stays one SQL literal, e.g. a'b becomes jt='a''b'.
		// otherSelection is appended as given inside parentheses and ANDed with the jt filter.
		String selection="jt='"+jt.replace("'", "''")+"'";
		if(otherSelection!=null && otherSelection.length()>0)
			selection+=" AND ("+otherSelection+")";
		String[] cols=new String[]{"id","dname","data","stus","change","intime"};
		Cursor cursor=this.mdb.query(mTableName, cols, selection, null,null, null, null);
		int count=cursor.getCount();
		List<Map<String,Object>> result=new ArrayList<Map<String,Object>>(count);
		Map<String,Object> item;
		if(count>0)
		{
			for(int i=0;i<count && cursor.moveToNext();i++)
			{
				item=new HashMap<String,Object>(cols.length);
				item.put(cols[0],cursor.getInt(0));
				item.put(cols[1],cursor.getString(1));
				item.put(cols[2],cursor.getString(2));
				item.put(cols[3],cursor.getInt(3));
				// The datetime columns hold date and time, so they are read through readCell.
				try {
					item.put(cols[4],this.readCell(cursor, cursor.getColumnName(4)));
					item.put(cols[5],this.readCell(cursor, cursor.getColumnName(5)));
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				result.add(item);
			}
		}
		cursor.close();
		return result;		
	}
	
	public JSONObject[] getJSONs(String jt,String otherSelection) throws JSONException{
		JSONObject[] result=null;
		List<Map<String,Object>> rows=getDatas(jt,otherSelection);
		if(rows!=null)
		{
			int size=rows.size();
			// The array has one slot per row, and a row with empty data leaves its slot null.
			// getDatas always returns a list, so rows is never null here. A data value that parses
			// to something other than an object makes the cast throw.
			result=new JSONObject[size];
			JSONTokener token;
			String data;
			for(int i=0;i<size;i++)
			{
				data=rows.get(i).get("data").toString();
				if(data!=null && data.length()>0)
				{
					token=new JSONTokener(data);
					result[i]=(JSONObject) token.nextValue();
				}
			}
		}
		return result;	
	}
	
	public Map<String,Object> getData(String jt,int id){
		String selection="jt='"+jt.replace("'", "''")+"' AND id="+String.valueOf(id);
		String[] cols=new String[]{"id","dname","data","stus","change","intime"};
		Cursor cursor=this.mdb.query(mTableName, cols, selection, null,null, null, null);
		Map<String,Object> result=null;
		// No matching row gives a null result; the primary key allows at most one match.
		if(cursor.moveToFirst())
		{
			result=new HashMap<String,Object>(cols.length);
			result.put(cols[0],cursor.getInt(0));
			result.put(cols[1],cursor.getString(1));
			result.put(cols[2],cursor.getString(2));
			result.put(cols[3],cursor.getInt(3));
			try {
				// As in getDatas, the two datetime columns are read through readCell.
				result.put(cols[4],this.readCell(cursor, cursor.getColumnName(4)));
				result.put(cols[5],this.readCell(cursor, cursor.getColumnName(5)));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return result;		
	}
	
	public JSONObject getJSON(String jt,int id) throws JSONException{
		JSONObject result=null;
		Map<String,Object> row=getData(jt,id);
		if(row!=null)
		{
			String data=row.get("data").toString();
			if(data!=null && data.length()>0)
			{
				 JSONTokener token=new JSONTokener(data);
				 result=(JSONObject) token.nextValue();
			}
		}
		return result;	
	}
	
	public void writeData(String jt,int id,String name,String data){
		// REPLACE rewrites the whole row, so intime, which is not listed, is reset to the current
		// time even when the row already existed.
		this.mdb.execSQL("REPLACE INTO "+ mTableName
				+ " (jt, id, dname, data, stus, change) VALUES(@jt, @id, @dname, @data, 1, datetime('now', 'localtime'));",
				new Object[] {jt,id, name, data});
	}
}
