/*
 * Holds one class record and moves it between a local SQLite table and a remote Class API. The
 * local side is reached through ClassTabler and through a direct query on the classes table.
 * syncClassList fetches a school's class list, clears the local table and rewrites it. getClasses
 * then reads every stored row into instances, while the public constructor loads a single row
 * chosen by term id. Each static method opens its own table helper or connection and closes it
 * before returning.
 */
package bus.ent;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bus.dat.ClassTabler;
import bus.dat.NetAPIQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassInfo {
    int mTermId = 0;
    int mClassid = 0;
    int mSchId=0;
    int mModelId=0;
    int mMaxSms =0;
    int mSentSms = 0;
    int mStus =0;
    String mName = null;


    /**
     * Builds an empty instance without a database read; getClasses fills it from a cursor row.
     */
    private ClassInfo() {
    }

    /**
     * The term id is set first because refresh looks the row up by it.
     */
    public ClassInfo(int termid) {
        mTermId = termid;
        refresh();
    }


    public int getTermId() {
        return mTermId;
    }

    public void setTermId(int mTermId) {
        this.mTermId = mTermId;
    }

    public int getClassid() {
        return mClassid;
    }

    public void setClassid(int mClassid) {
        this.mClassid = mClassid;
    }

    public int getSchId() {
        return mSchId;
    }

    public void setSchId(int mSchId) {
        this.mSchId = mSchId;
    }

    public int getModelId() {
        return mModelId;
    }

    public void setModelId(int mModelId) {
        this.mModelId = mModelId;
    }

    public int getMaxSms() {
        return mMaxSms;
    }

    public void setMaxSms(int mMaxSms) {
        this.mMaxSms = mMaxSms;
    }

    public int getSentSms() {
        return mSentSms;
    }

    public void setSentSms(int mSentSms) {
        this.mSentSms = mSentSms;
    }

    public int getStus() {
        return mStus;
    }

    public void setStus(int mStus) {
        this.mStus = mStus;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Loads the first row whose termid matches mTermId; with no match every field keeps its
     * current value. Each int column is unboxed from the row map, so a missing or null value
     * throws NullPointerException.
     */
    public void refresh() {
        SQLiteDatabase db = BusConfig.getDataConn();
        ClassTabler tab = new ClassTabler(db);
        List<Map<String, Object>> res = tab.getDatas(null, "termid=?", new String[]{String.valueOf(mTermId)}, null, null, null);
        Map<String, Object> row;
        if (res.size() > 0) {
            row = res.get(0);
            setTermId((int) row.get("termid"));
            setClassid((int) row.get("claid"));
            setName((String) row.get("cname"));
            setSchId((int) row.get("schid"));
            setModelId((int) row.get("cmid"));
            setMaxSms((int) row.get("maxsms"));
            setSentSms((int) row.get("sentsms"));
            setStus((int) row.get("stus"));
        }
        tab.close();
    }

    public static void writeClasses(JSONArray array)
            throws JSONException {
        ClassTabler ctab = new ClassTabler(BusConfig.getDataConn());
        ctab.writeDatas(array);
        ctab.close();
    }

    /**
     * Reads all columns of every row in the classes table. The array is sized from the cursor
     * count; if the cursor ends early, the loop stops and the remaining slots stay null. The
     * cursor and the connection are both closed before returning, and an empty table gives an
     * empty array.
     */
    public static ClassInfo[] getClasses() {
        SQLiteDatabase db = BusConfig.getDataConn();
        Cursor cr = db.query(
                "classes", null, null, null, null, null, null
        );
        final int size = cr.getCount();
        final ClassInfo[] result = new ClassInfo[size];
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (!cr.moveToNext()) break;
                ClassInfo cla = new ClassInfo();
                cla.setTermId(cr.getInt(cr.getColumnIndex("termid")));
                cla.setClassid(cr.getInt(cr.getColumnIndex("claid")));
                cla.setName(cr.getString(cr.getColumnIndex("cname")));
                cla.setSchId(cr.getInt(cr.getColumnIndex("schid")));
                cla.setModelId(cr.getInt(cr.getColumnIndex("cmid")));
                cla.setMaxSms(cr.getInt(cr.getColumnIndex("maxsms")));
                cla.setSentSms(cr.getInt(cr.getColumnIndex("sentsms")));
                cla.setStus(cr.getInt(cr.getColumnIndex("stus")));
                result[i] = cla;
            }
        }
        cr.close();
        db.close();
        return result;
    }

    /**
     * Fetches the class list for school schid from the Class GetList endpoint and replaces the
     * local table with it; any exception is printed and swallowed.
     */
    public static void syncClassList(final int schid)
    {
        NetAPIQuery apiQuery = new NetAPIQuery("Class");
        try
        {
            final JSONObject jres = apiQuery.get("GetList", new HashMap<String, Object>(1) {{
                put("schid", schid);
            }});
            if (jres.getInt("Status") == 1)
            {
                final JSONArray array = jres.getJSONArray("Data");
                final ClassTabler ctab=new ClassTabler(BusConfig.getDataConn());
                // The existing rows are cleared only on Status 1, and this helper is closed before
                // writeClasses opens its own.
                ctab.resetData();
                ctab.close();
                writeClasses(array);
            }
            // Recorded for any status, but skipped when an exception is thrown earlier.
            BusConfig.setLastNow("lt_clas");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
