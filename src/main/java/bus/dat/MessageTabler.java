/*
 * Maps the msg table, which holds messages per user keyed by (id, userid), and stores JSON message
 * lists in it. writeDatas upserts each element with REPLACE, taking every field from the JSON
 * except the user id, which comes from the user BusConfig.getUser() returns.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import bus.ent.BusConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageTabler extends BaseTabler{
	
	public MessageTabler(SQLiteDatabase db)
	{
		super(db);	
		this.mTableName="msg";
		this.mCreateColumns=new String[]{"[id] int NOT NULL","[type] int NOT NULL","[title] varchar(150) NOT NULL","[body] varchar(8000) NOT NULL",
				"[sms] int NOT NULL","[sendid] int NOT NULL","[sendnm] varchar(20) NOT NULL","[sendnk] varchar(20) NOT NULL",
				"[sendac] varchar(50) NOT NULL","[stus] int NOT NULL","[userid] int NOT NULL",
				"[sendtime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))","[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))","primary key (id,userid)"};
		this.mapTypes=new HashMap<String, Integer>(12) {
			{
				 put("id", DATA_TYPE_INT);
				 put("type", DATA_TYPE_INT);
				 put("title", DATA_TYPE_STRING);
				 put("body", DATA_TYPE_STRING);
				 put("sms", DATA_TYPE_INT);
				 put("sendid", DATA_TYPE_INT);
				 put("sendnm", DATA_TYPE_STRING);
				 put("sendnk", DATA_TYPE_STRING);
				 put("sendac", DATA_TYPE_STRING);
				 put("stus", DATA_TYPE_INT);
				 put("userid", DATA_TYPE_INT);
				 put("sendtime", DATA_TYPE_DATE);
				 put("intime", DATA_TYPE_DATE);
			}
		};	
	}
	public void writeDatas(JSONArray array) throws JSONException{
		int len=array.length();
		if(len>0)
		{
			JSONObject data;
			for(int i=0;i<len;i++)
			{
				data=array.getJSONObject(i);
				// Every element is written, whatever its Stus. An MType of 0 is stored as 65536
				// and any other value as is, e.g. MType 3 stays 3. The sendtime string goes in
				// unchanged, and intime, left out, takes its default of the current local time. A
				// missing key throws JSONException after the earlier elements have run.
				mdb.execSQL("REPLACE INTO "+this.mTableName+" ([id],[type],[title],[body],[sms],[sendid],[sendnm],[sendnk],[sendac],[stus],[userid],[sendtime]) VALUES (@id,@type,@title,@body,@sms,@sendid,@sendnm,@sendnk,@sendac,@stus,@userid,@sendtime);",
						new Object[]{data.getInt("ID"),data.getInt("MType")==0?65536:data.getInt("MType"),data.getString("Title"),
						data.getString("Text"),data.getInt("IsSms"),data.getInt("SenderID"),
						data.getString("SenderName"),data.getString("SenderNick"),data.getString("SenderAccount"),
						data.getInt("Stus"),BusConfig.getUser().getId(),data.getString("SendTime")});
			}
		}
	}



}
