/*
 * Reads a page's PageID, OID, Sort, BackImage and PageName from one JSON object and turns each
 * entry of its Widgets array into a RecordWeiget, which getWeiget later finds by ID.
 */
package bus.ent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordPage {

    int mPageId;
    int mOId;
    int mSort;
    String mBackImage;
    String mName;
    RecordWeiget[] mWeigets;

    /**
     * A missing key or wrong type stops parsing at that key; the exception is only printed, and
     * later fields keep 0 or null, so mWeigets can stay null.
     */
    public RecordPage(JSONObject jdata) {
        JSONArray jarr;
        try {
            mPageId = jdata.getInt("PageID");
            mOId = jdata.getInt("OID");
            mSort = jdata.getInt("Sort");
            mBackImage = jdata.getString("BackImage");
            mName = jdata.getString("PageName");
            jarr = jdata.getJSONArray("Widgets");
            if (jarr != null) {
                mWeigets = new RecordWeiget[jarr.length()];
                for (int i = 0; i < mWeigets.length; i++) {
                    mWeigets[i] = new RecordWeiget(jarr.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the first widget with a matching ID. It returns null when none
     * matches or the array is null or empty. For IDs 3, 7, 7 and id 7, it returns the second
     * entry.
     */
    public RecordWeiget getWeiget(int id) {
        RecordWeiget result = null;
        if (mWeigets != null && mWeigets.length > 0) {
            for (RecordWeiget weiget : mWeigets) {
                if (weiget.getId() == id) {
                    result = weiget;
                    break;
                }
            }
        }
        return result;
    }

    public RecordWeiget[] getWeigets() {
        return mWeigets;
    }

    public int getPageId() {
        return mPageId;
    }

    public int getOId() {
        return mOId;
    }

    public int getSort() {
        return mSort;
    }

    public String getBackImage() {
        return mBackImage;
    }

    public String getName() {
        return mName;
    }

    public boolean hasWeiget() {
        return mWeigets != null && mWeigets.length > 0;
    }
}
