/*
 * Wraps one stored record page of a student as the server's JSON object, with its values indexed
 * by id. syncData downloads a student's changed pages since a given time into RecordDataTabler and
 * stamps a per-student sync time. getData reads a page through a static two-level cache, and
 * saveCache adds an instance to it. setValue and applyCopy change values in place, and applyCopy
 * writes each changed page back to the table.
 */
package bus.ent;

import android.content.Context;
import android.content.SharedPreferences;

import bus.dat.BusUtils;
import bus.dat.NetAPIQuery;
import bus.dat.RecordDataTabler;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordData {
    /**
     * The outer key is the student id and the inner key is the page's OID. Entries stay until
     * clearCache. getData does not store a page it cannot find, so each miss queries the table
     * again.
     */
    static HashMap<Integer, HashMap<Integer, RecordData>> mDataChaches = new HashMap<Integer, HashMap<Integer, RecordData>>(20);

    public static void syncData(final int stuid, final Date last) {
        NetAPIQuery apiQuery = new NetAPIQuery("Record");
        try {
            JSONObject jres = apiQuery.get("GetDatas", new HashMap<String, Object>(3) {
                {
                    put("termid", BusConfig.getClassInfo().getTermId());
                    put("stuid", stuid);
                    put("lastTime", BusUtils.dateToString(last));
                }
            });
            // The sync time moves only when Status is 1, so a failed or refused request is retried
            // from the old time.
            if(jres.getInt("Status") == 1) {
                JSONArray data = jres.getJSONArray("Data");
                RecordDataTabler rdtab = new RecordDataTabler(BusConfig.getDataConn());
                rdtab.writeDatas(data);
                rdtab.close();
                setLastSyncNow(stuid);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static Date getLastSync(final int stuid) {
        SharedPreferences sp = BusConfig.getSharedPreferences("sp_record", Context.MODE_PRIVATE);
        // Each student has its own key, for example "lastsync_s12" for student 12. The same
        // preferences file holds RecordModel's "lastsync" key. A student who was never synced gets
        // the epoch.
        return new Date(sp.getLong("lastsync_s" + String.valueOf(stuid), 0));
    }

    public static void setLastSyncNow(final int stuid) {
        SharedPreferences sp = BusConfig.getSharedPreferences("sp_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastsync_s" + String.valueOf(stuid), new Date().getTime());
        editor.commit();
    }

    public static RecordData getData(int stuid, int oid) {
        RecordData result = null;
        if(!mDataChaches.containsKey(stuid)) mDataChaches.put(stuid, new HashMap<Integer, RecordData>(10));
        HashMap<Integer, RecordData> datas = mDataChaches.get(stuid);
        if(!datas.containsKey(oid)) {
            RecordDataTabler rdtab = new RecordDataTabler(BusConfig.getDataConn());
            try {
                JSONObject data = rdtab.getPageData(stuid, oid);
                if(data != null) {
                    result = new RecordData(data);
                    datas.put(oid, result);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                rdtab.close();
            }
        }
        else result = datas.get(oid);
        return result;
    }

    /**
     * For every child except the source, loads the same page and merges in the values from datas,
     * which is keyed by value id. Album and video values get the new path appended unless it is
     * already present. Evaluate values take an Integer, and all others take a String. Children
     * with no stored page are skipped.
     */
    public static void applyCopy(int fromStuId, int oid, ChildInfo[] childs, HashMap<Integer, Object> datas) {
        for (ChildInfo child : childs) {
            if(child.getId() == fromStuId) continue;
            RecordData rd = getData(child.getId(), oid);
            if (rd != null) {
                for (RecordValue val : rd.getValues()) {
                    if (datas.containsKey(val.getId())) {
                        Object data = datas.get(val.getId());
                        if (val.getType().equals("album") || val.getType().equals("video")) {
                            String[] old = val.getMultiValues();
                            int matchIndex = -1;
                            // Paths are compared without regard to case. With old ["a.JPG"], data
                            // "A.jpg" matches and nothing changes, while "b.jpg" gives ["a.JPG",
                            // "b.jpg"].
                            String str = ((String) data).toUpperCase();
                            for (int j = 0; j < old.length; j++) {
                                if (old[j].toUpperCase().equals(str)) {
                                    matchIndex = j;
                                    break;
                                }
                            }
                            if (matchIndex < 0) {
                                String[] nval = new String[old.length + 1];
                                for (int j = 0; j < old.length; j++) nval[j] = old[j];
                                nval[old.length] = (String) data;
                                val.setArray(nval);
                            }
                        }
                        else if(val.getType().equals("evaluate")) {
                            val.setInt((Integer) data);
                        }
                        else val.setString((String) data);
                    }
                }
                RecordDataTabler rdt = new RecordDataTabler(BusConfig.getDataConn());
                try {
                    // The page is written back as its original JSON object. The RecordValue
                    // objects changed above are the cached ones, so the cache holds the merged
                    // values too.
                    rdt.writeData(rd.getOrigiData());
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    rdt.close();
                }
            }
        }
    }

    int mPageId;
    int mOId;
    int mStudentId;
    RecordValue[] mValues;
    HashMap<Integer, RecordValue> mHashValues;
    JSONObject mOrigiData;

    public RecordData(JSONObject data) {
        try {
            // Keeps the same JSON object, so setValue can append to its Values array. If a field
            // is missing, the exception is printed and later fields keep their defaults. A missing
            // Values array leaves mValues and mHashValues null.
            mOrigiData = data;
            mPageId = data.getInt("PageID");
            mOId = data.getInt("OID");
            mStudentId = data.getInt("StudentID");
            JSONArray jvals = data.getJSONArray("Values");
            if (jvals != null) {
                mValues = new RecordValue[jvals.length()];
                // If Values holds duplicate ids, mValues keeps every entry but the map points at
                // the last one.
                mHashValues = new HashMap<Integer, RecordValue>(mValues.length + 2);
                for (int i = 0; i < mValues.length; i++) {
                    mValues[i] = new RecordValue(jvals.getJSONObject(i));
                    mHashValues.put(mValues[i].getId(), mValues[i]);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public int getPageId() {
        return mPageId;
    }

    public int getOId() {
        return mOId;
    }

    public int getStudentId() {
        return mStudentId;
    }

    public RecordValue[] getValues() {
        return mValues;
    }

    /**
     * value must match the widget type, or the cast throws: String[] for album and video, Integer
     * for evaluate, and String for anything else.
     */
    public void setValue(RecordWeiget weiget, Object value) {
        if (mHashValues.containsKey(weiget.getId())) {
            if (weiget.getType().equals("album") || weiget.getType().equals("video"))
                mHashValues.get(weiget.getId()).setArray((String[]) value);
            else if (weiget.getType().equals("evaluate"))
                mHashValues.get(weiget.getId()).setInt((Integer) value);
            else mHashValues.get(weiget.getId()).setString((String) value);
        }
        else {
            // A value id not yet present gets a new JSON entry holding only ID and Type, which is
            // appended to the original Values array. A matching RecordValue is added to both
            // mValues and the map, and the recursive call then takes the first branch and stores
            // the value.
            JSONObject jval = new JSONObject();
            try {
                jval.put("ID", weiget.getId());
                jval.put("Type", weiget.getType());
                mOrigiData.getJSONArray("Values").put(jval);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RecordValue rval = new RecordValue(jval);
            RecordValue[] vals = new RecordValue[mValues.length + 1];
            BusUtils.arrayCopy(mValues, vals, 0);
            vals[mValues.length] = rval;
            mValues = vals;
            mHashValues.put(rval.getId(), rval);
            setValue(weiget, value);
        }
    }

    public boolean del() {
        return false;
    }

    public void saveCache() {
        HashMap<Integer, RecordData> datas;
        if(!mDataChaches.containsKey(getStudentId())) {
            datas = new HashMap<Integer, RecordData>(10);
            mDataChaches.put(getStudentId(), datas);
        }
        else datas = mDataChaches.get(getStudentId());
        // If a page with the same OID is already cached, that page is kept and this instance is
        // not stored.
        if(!datas.containsKey(getOId())) datas.put(getOId(), this);
    }

    public static void clearCache() {
        mDataChaches.clear();
    }

    public JSONObject getOrigiData() {
        return mOrigiData;
    }

    @Override
    public String toString() {
        return mOrigiData != null ? mOrigiData.toString() : "";
    }
}
