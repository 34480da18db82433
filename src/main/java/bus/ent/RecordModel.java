/*
 * Parses a record model from JSON with ModelID, TermID and a Pages array, turning each page into a
 * RecordPage. The static pair getLastSync and setLastSyncNow keep one model sync time, in
 * milliseconds, under "lastsync" in the "sp_record" preferences.
 */
package bus.ent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordModel {
    int mId;
    int mTermId;
    RecordPage[] mPages;

    public static Date getLastSync() {
        SharedPreferences sp = BusConfig.getSharedPreferences("sp_record", Context.MODE_PRIVATE);
        // A model that was never synced reads 0, which gives the epoch.
        return new Date(sp.getLong("lastsync", 0));
    }

    public static void setLastSyncNow() {
        SharedPreferences sp = BusConfig.getSharedPreferences("sp_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastsync", new Date().getTime());
        editor.commit();
    }

    public RecordModel(JSONObject jdata) {
        // On a JSON error the exception is printed, and fields not yet read keep 0 or null.
        try {
            mId = jdata.getInt("ModelID");
            mTermId = jdata.getInt("TermID");
            JSONArray jarr = jdata.getJSONArray("Pages");
            if (jarr != null) {
                mPages = new RecordPage[jarr.length()];
                for (int i = 0; i < mPages.length; i++) {
                    mPages[i] = new RecordPage(jarr.getJSONObject(i));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public RecordPage[] getPages() {
        return mPages;
    }

    public int getTermId() {
        return mTermId;
    }

    public int getId() {
        return mId;
    }

}
