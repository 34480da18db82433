/*
 * Maps the file table, one row per file id, and keeps it in step with JSON change lists or single
 * FileInfo objects. The constructor sets the table name, column definitions and a column-to-type
 * map for the base class. writeDatas and inserFileInfo write rows with REPLACE keyed on fid, and
 * writeDatas and delFileInfo remove rows by fid.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import bus.ent.FileInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileTabler extends BaseTabler {
	public FileTabler(SQLiteDatabase db)
	{
		super(db);
		mTableName="file";
		//[ext]文件扩展名,文件信息格式标识
		mCreateColumns=new String []{"[fid] char(64) PRIMARY KEY NOT NULL COLLATE NOCASE","[type] tinyint NOT NULL","[ext] varchar(5) NOT NULL COLLATE NOCASE","[dname] varchar(100) NOT NULL COLLATE NOCASE",
				"[duration] int NOT NULL DEFAULT 0","[caption] varchar(1000) NOT NULL","[album] int NOT NULL","[len] int NOT NULL DEFAULT 0","[size] int NOT NULL","[stus] int NOT NULL",
				"[owner] int NOT NULL","[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))","[local] varchar(500) NOT NULL DEFAULT ''"};
	    this.mapTypes=new HashMap<String, Integer>(12) {
			{
				 put("fid", DATA_TYPE_STRING);
				 put("type", DATA_TYPE_INT);
				 put("ext", DATA_TYPE_STRING);
				 put("dname", DATA_TYPE_STRING);
				 put("duration", DATA_TYPE_INT);
				 put("caption", DATA_TYPE_STRING);
				 put("album", DATA_TYPE_INT);
				 put("len", DATA_TYPE_INT);
				 put("size", DATA_TYPE_INT);
				 put("stus", DATA_TYPE_INT);
				 put("owner", DATA_TYPE_INT);
				 put("change", DATA_TYPE_DATE);
				 put("intime", DATA_TYPE_DATE);
				 put("local", DATA_TYPE_STRING);	
			}
		};	
	}

	public void writeDatas(JSONArray array,int ownerType) throws JSONException {
		//添加更新
		int len=array.length();
		if(len>0)
		{
			// REPLACE removes any old row with the same fid before inserting, so the unlisted
			// local column goes back to its '' default.
			String sql="REPLACE INTO "+this.mTableName+" ([fid],[type],[ext],[dname],[duration],[caption],[album],[len],[size],[stus],[owner],[intime]) VALUES (@fid,@type,@ext,@dname,@duration,@caption,@album,@len,@size,@stus,@owner,@intime);";
			JSONObject obj;
			for(int i=0;i<len;i++)
			{
				obj=array.getJSONObject(i);
				// Rows with State 1 are written, so stus always stores 1; any other state deletes
				// the file id. intime takes the Uptime string as given, and owner comes from
				// ownerType for every row.
				if(obj.getInt("State")==1)
				{
					mdb.execSQL(sql,new Object[]{obj.getString("FID"),obj.getInt("Type"),
							obj.getString("Ext"),obj.getString("FileName"),obj.getInt("Duration"),
							obj.getString("Caption"),obj.getInt("AlbumID"),obj.getInt("Length"),
							obj.getInt("Size"),obj.getInt("State"),ownerType,obj.getString("Uptime")});
				}
				else
				{
					mdb.execSQL("DELETE FROM "+mTableName+" WHERE [fid]=@fid",new Object[]{obj.getString("FID")});
				}
			}				
		}
	}
	public void inserFileInfo(FileInfo info) {
		String sql="REPLACE INTO "+this.mTableName+" ([fid],[type],[ext],[dname],[duration],[caption],[album],[len],[size],[stus],[owner],[intime]) VALUES (@fid,@type,@ext,@dname,@duration,@caption,@album,@len,@size,@stus,@owner,@intime);";
		// album is always written as 0 here, and the upload time is turned into text with
		// BusUtils.dateToString.
		mdb.execSQL(sql,new Object[]{info.getFid(),info.getType(),
				info.getExt(),info.getDisName(),info.getDuration(),
				info.getCaption(),0,info.getLength(),
				info.getSize(),info.getStus(),info.getOwnerType(),BusUtils.dateToString(info.getUptime())
				});
	}
	
	public boolean delFileInfo(FileInfo info) {
		boolean flag=false;
		try
		{
			// Returns true once the statement runs and false if it throws anything, because both
			// Exception and Throwable are caught.
			mdb.execSQL("DELETE FROM " + mTableName
					+ " WHERE fid = @fid",
					new Object[] {info.getFid() });	
			flag=true;
		}
		catch(Exception e)
		{
			
		}
		catch(Throwable e)
		{
			
		}
		return flag;
	}


}
