/*
 * Holds app-wide static state: the main Context, the data directory and database file path, a
 * cached database connection, the current user, the linked children and the current class. Setup
 * depends on call order. setMainContext must come first, because every SharedPreferences and
 * database call goes through mainContext. Then readyDataRoot fills dataRoot, readyDataFilePath
 * builds dataFilePath from it, and readyDataFile and getDataConn open that path. clearSP drops the
 * child and class caches along with four preference files, and getLastTime and setLastNow keep
 * per-key timestamps in sp_comlast.
 */
package bus.ent;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import bus.dat.DataReady;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * 全局配置 
 * */
public final class BusConfig
{	
	/**
	 * 单次最多显示图片的数量 
	 * */
	public static final int MaxPhotoSelected = 20;
	//主窗体上下文
	private static Context mainContext = null;
	//版本号用于检查数据库文件是否需要更新
	private static int appVersion = 5;
	/**
	 * dbVersion is compared with the db_ver mark in the ver_mark preferences, and a database file
	 * whose recorded mark differs is deleted by readyDataFilePath.
	 */
	private static int dbVersion = 5;
	/**
	 * Set from the user's type in readyUser. The value 2 selects the class-device query paths in
	 * CheckingInfo, and any other value selects the parent paths.
	 */
	public static int LoginType=0;
	//保存当前用户信息
	private static User mUser = null;
	//数据保存根目录路径
	private static String dataRoot = null;
	private static final String dbName = "ibus.db";
	//数据文件路径
	private static String dataFilePath = null;
	//保存打开的数据连接
	static final ArrayList<SQLiteDatabase> mLastDataConn = new ArrayList<SQLiteDatabase>(0);
	//保存所有关联小孩
	private static ChildInfo[] mChilds = null;
	//保存当前班级信息
	private static ClassInfo mClassInfo = null;
	/**
	 * 系统配置
	 * */
	public static SharedPreferences getSharedPreferences(String name, int mode)
	{ return mainContext.getSharedPreferences(name, mode); }
	public static void setMainContext(Context context){ mainContext = context; }
	public static Context getMainContext(){ return mainContext; }
	public static int getVersion() { return appVersion; }
	public static int getDbVersion() { return dbVersion; }
	//存储数据文件根目录(优先保存到扩展卡)
    public static boolean readyDataRoot()
    {
    	// Returns true only when the directory already existed, so a run that has to create it
    	// returns false even when mkdir succeeds. mkdir creates only the last path level.
    	boolean llok = false;
    	// External storage is used when mounted, otherwise the device data directory. Either way
    	// the path ends with a slash, so the database name can be appended directly.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{ dataRoot = Environment.getExternalStorageDirectory().getPath() + "/busdata/"; }
    	else{ dataRoot = Environment.getDataDirectory().getPath() + "/busdata/"; }
	    File rootDir = new File(dataRoot);
	    if(!rootDir.exists()){ rootDir.mkdir(); }
	    else{ llok = true; }
	    return llok; 
	}
    public static String getDataRoot(){ return dataRoot; }
    public static String getDbName(){ return dbName;}
    //准备好数据文件
    public static boolean readyDataFilePath()
    {
		boolean llok = false;
		dataFilePath = dataRoot + getDbName();
		File flocal = new File(dataFilePath);
		if(flocal.exists()) 
		{
			llok = true;
			SharedPreferences mSp = mainContext.getSharedPreferences("ver_mark", Context.MODE_PRIVATE);
			// A missing mark defaults to the current dbVersion, so a file with no recorded mark is
			// kept. Only a recorded, different version deletes it and returns false.
			int dbver = mSp.getInt("db_ver", getDbVersion());
			if(dbver!= getDbVersion()) 
			{
				//删除旧版本的数据库文件
				flocal.delete();
				llok = false; 
			}
		}
		return llok;
	}
    public static String getDataFilePath() { return dataFilePath; }
    //准备数据文件
	public static boolean readyDataFile()
    {
    	boolean llok = true;
    	DataReady mDataReady = new DataReady(mainContext, dataFilePath);
		llok = mDataReady.ready(); 
		mDataReady.close();
		// The current dbVersion is recorded only when DataReady.ready() returns false. A true
		// result leaves any existing mark untouched.
		if(!llok)
		{
			SharedPreferences mSp = mainContext.getSharedPreferences("ver_mark", Context.MODE_PRIVATE);
			SharedPreferences.Editor mSpEd = mSp.edit();
			mSpEd.putInt("db_ver", getDbVersion());
			mSpEd.commit();
		}
        return llok;
    }
	//获取数据连接
	public static SQLiteDatabase getDataConn()
	{
		SQLiteDatabase ldc = null;
		// Null or closed entries in mLastDataConn are removed first. A new connection is opened
		// only when none remain, so callers share the most recently added open connection instead
		// of opening one per call.
		for(Iterator<SQLiteDatabase> it = mLastDataConn.iterator(); it.hasNext();)
		{ SQLiteDatabase iconn = it.next(); if(iconn != null && iconn.isOpen()) continue; it.remove(); }
		if(mLastDataConn.size()==0)
		{
			ldc = mainContext.openOrCreateDatabase(dataFilePath, Context.MODE_PRIVATE, null);
			mLastDataConn.add(ldc);
		}
		ldc = mLastDataConn.get(mLastDataConn.size()-1);
		return ldc;
	}
    //获取和保存当前用户信息
	public static boolean readyUser()
	{ if(mUser == null) { mUser =User.getCurrentUser(); if(mUser!=null)  BusConfig.LoginType=mUser.getUType();} return (mUser!=null); }
	public static User getUser(){ return mUser; }
	public static void setUser(User value) { mUser = value; }
	public static ChildInfo[] getChilds()
	{
		// Loaded once from the local table and cached. clearSP sets mChilds back to null, which
		// forces a reload on the next call.
		if(mChilds == null){ mChilds = ChildInfo.getChilds(); }
		return mChilds;
	}
	public static ClassInfo getClassInfo(){ return mClassInfo; }
	public static void setClassInfo(ClassInfo value){ mClassInfo = value; }
	//清除所有SP
	public static void clearSP()
	{
		SharedPreferences mSp = getSharedPreferences("sp_file", Context.MODE_PRIVATE);
		mSp.edit().clear().commit();
		mSp = getSharedPreferences("sp_record", Context.MODE_PRIVATE);
		mSp.edit().clear().commit();
		mSp = getSharedPreferences("sp_msg", Context.MODE_PRIVATE);
		mSp.edit().clear().commit();
		mSp = getSharedPreferences("sp_child", Context.MODE_PRIVATE);
		mSp.edit().clear().commit();
		// The in-memory child and class caches are dropped and the message sync time is reset to
		// the epoch, so later reads start from fresh data.
		mChilds = null; mClassInfo = null; MsgInfo.lastSync = new Date(0);
	}
	//设置和读取某项内容的上次执行时间
	public static Date getLastTime(String key){
		SharedPreferences sp = getSharedPreferences("sp_comlast", Context.MODE_PRIVATE);
		// A key that was never set yields the epoch, time 0.
		return new Date(sp.getLong(key, 0));
	}
	public static void setLastNow(String key) {
		SharedPreferences sp = getSharedPreferences("sp_comlast", Context.MODE_PRIVATE);
		sp.edit().putLong(key, new Date().getTime()).commit();
	}
	
	/**
	 * 判断有无网络
	 */
	public static boolean isNetConnect(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				// A missing ConnectivityManager, no active network or any exception all give
				// false.
				if ((info != null) && (info.isConnected())
						&& (info.getState() == NetworkInfo.State.CONNECTED)) {

					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
