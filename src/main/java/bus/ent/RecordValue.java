/*
 * Wraps one JSON value object and keeps a reference to it. Value is read into a form chosen by
 * Type, and the setters write changes back into that same object. Type evaluate gives a string
 * plus its integer, album and video give a string array, and every other type gives a plain
 * string.
 */
package bus.ent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordValue {

    /**
     * This is the caller's own object, not a copy. The setters change it in place, so whoever
     * holds it sees the edits.
     */
    JSONObject jValue;
    int mId;
    int mNumValue;
    String mType;
    String mStrValue;
    String[] mMultiValues;

    public RecordValue(JSONObject jval) {
        JSONArray svals;
        try {
            jValue = jval;
            mId = jval.getInt("ID");
            mType = jval.getString("Type");
            if (mType.equals("evaluate") ||
                    mType.equals("evaluate")) {
                // The string is stored before the parse. For "abc", getStringValue still returns
                // "abc" even though the parse below throws.
                mStrValue = jval.getString("Value");
                mNumValue = Integer.parseInt(mStrValue);
            } else if (mType.equals("album") ||
                    mType.equals("video")) {
                // Each element is read as a string. For album and video values, getStringValue
                // stays null.
                svals = jval.getJSONArray("Value");
                if (svals != null) {
                    mMultiValues = new String[svals.length()];
                    for (int i = 0; i < mMultiValues.length; i++) {
                        mMultiValues[i] = svals.getString(i);
                    }
                }
            } else {
                mStrValue = jval.getString("Value");
            }
        } catch (JSONException | NumberFormatException e) {
            // An evaluate value that is empty or not a number leaves the number at 0.
            e.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public int getIntValue() {
        return mNumValue;
    }

    public String getType() {
        return mType;
    }

    public String getStringValue() {
        return mStrValue;
    }

    public String[] getMultiValues() {
        return mMultiValues;
    }

    /**
     * Changes only the string and the JSON. mNumValue keeps its old number, even for an evaluate
     * value.
     */
    public void setString(String val) {
        try {
            mStrValue = val;
            jValue.put("Value", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps all three views in step: setInt(5) sets the number to 5, and sets both the field and
     * the JSON Value to the string "5", not a JSON number.
     */
    public void setInt(int val) {
        try {
            mNumValue = val;
            mStrValue = String.valueOf(val);
            jValue.put("Value", mStrValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setArray(String[] array) {
        try {
            // A null array is stored as an empty one. After this call getMultiValues is not null,
            // and Value becomes an empty JSON array.
            mMultiValues = array != null ? array : new String[0];
            JSONArray jarr = new JSONArray();
            for (String v : mMultiValues) {
                jarr.put(v);
            }
            jValue.put("Value", jarr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
