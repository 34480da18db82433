/*
 * Defines the local user table. It holds the column definitions with their SQLite defaults and a
 * map giving each of the same columns its value type. It adds no methods, so reading and writing
 * go through inherited BaseTabler methods.
 */
package bus.dat;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * Final, so the user schema cannot be changed in a subclass.
 */
public final class UserTabler extends BaseTabler {

	public UserTabler(SQLiteDatabase db) {
		super(db);
		mTableName="user";
		// The id, uname, addr, mobi and face columns are NOT NULL with no default, so every insert
		// must supply them; other columns fall back to their defaults. COLLATE NOCASE makes
		// comparisons on those columns ignore ASCII letter case.
		mCreateColumns=new String[]{ 
				"[id] int PRIMARY KEY NOT NULL",
				"[apise] varchar(100) NOT NULL DEFAULT ''",//接口秘钥
				"[uname] varchar(16) NOT NULL COLLATE NOCASE",
				"[upwd] varchar(32) COLLATE NOCASE DEFAULT ''",
				"[utype] int NOT NULL DEFAULT 0",
				"[nick] varchar(20) COLLATE NOCASE DEFAULT ''",
				"[real] varchar(20) COLLATE NOCASE DEFAULT ''",
				"[bog] tinyint NOT NULL DEFAULT 0",
				"[acode] char(10) NOT NULL COLLATE NOCASE DEFAULT ''",
				"[area] varchar(30) NOT NULL COLLATE NOCASE DEFAULT ''",
				"[addr] varchar(250) NOT NULL COLLATE NOCASE",
				"[mobi] char(11) NOT NULL",
				"[cmob] bit NOT NULL DEFAULT 0",
				"[email] varchar(50) NOT NULL COLLATE NOCASE DEFAULT ''",
				"[ceml] bit NOT NULL DEFAULT 0",
				"[qq] varchar(13) NOT NULL DEFAULT ''",
				"[msn] varchar(50) NOT NULL COLLATE NOCASE DEFAULT ''",
				"[face] varchar(200) NOT NULL",
				"[sign] nvarchar(200) NOT NULL DEFAULT ''",
				"[intro] nvarchar(1000) NOT NULL DEFAULT ''",
				"[birth] datetime NOT NULL DEFAULT '1760-01-01T00:00:00'",
				"[stus] int NOT NULL DEFAULT 1",
				"[change] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))",
				"[intime] datetime NOT NULL DEFAULT (datetime('now', 'localtime'))"
		};
		// Has 24 entries, one for each column above. Bit columns map to DATA_TYPE_BOOL and
		// datetime columns to DATA_TYPE_DATE, and the names must match the column names exactly.
		mapTypes=new HashMap<String,Integer>(24){{
			put("id",DATA_TYPE_INT);
			put("apise",DATA_TYPE_STRING);//varchar
			put("uname",DATA_TYPE_STRING);
			put("upwd",DATA_TYPE_STRING);
			put("utype",DATA_TYPE_INT);
			put("nick",DATA_TYPE_STRING);
			put("real",DATA_TYPE_STRING);//varchar
			put("bog",DATA_TYPE_INT);
			put("acode",DATA_TYPE_STRING);
			put("area",DATA_TYPE_STRING);
			put("addr",DATA_TYPE_STRING);
			put("mobi",DATA_TYPE_STRING);
			put("cmob",DATA_TYPE_BOOL); //bit
			put("email",DATA_TYPE_STRING);
			put("ceml",DATA_TYPE_BOOL); //bit
			put("qq",DATA_TYPE_STRING);
			put("msn",DATA_TYPE_STRING);
			put("face",DATA_TYPE_STRING); //varchar
			put("sign",DATA_TYPE_STRING); //nvarchar
			put("intro",DATA_TYPE_STRING); //nvarchar
			put("birth",DATA_TYPE_DATE); //datetime
			put("stus",DATA_TYPE_INT);
			put("change",DATA_TYPE_DATE); //datetime
			put("intime",DATA_TYPE_DATE); //datetime
		}};		
	}
	

}
