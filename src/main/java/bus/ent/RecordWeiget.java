/*
 * Holds one widget's ID, Flag, Name and Type read from JSON, along with constants naming the known
 * types, and decides from Flag bits whether the widget can be edited.
 */
package bus.ent;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordWeiget {

    public static final String T_INPUT = "input";
    public static final String T_TEXTAREA = "textarea";
    public static final String T_ALBUM = "album";
    public static final String T_VIDEO = "video";
    public static final String T_EVALUATE = "evaluate";
    int mId;
    int mFlag;
    String mName;
    String mType;

    /**
     * A missing key stops parsing there, leaving that field and later ones at 0 or null.
     */
    public RecordWeiget(JSONObject jdata) {
        try {
            mId = jdata.getInt("ID");
            mFlag = jdata.getInt("Flag");
            mName = jdata.getString("Name");
            mType = jdata.getString("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public int getFlag() {
        return mFlag;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public boolean canEdit() {
        // True when every bit of BusConfig.LoginType is set in Flag. Flag 6 with LoginType 2 gives
        // 6&2=2, so editable; with LoginType 1 it gives 0, so not. A LoginType of 0 always passes.
        return (mFlag & BusConfig.LoginType) == BusConfig.LoginType;
    }
}
