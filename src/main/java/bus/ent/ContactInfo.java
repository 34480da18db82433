/*
 * Holds one contact parsed from a JSON object; each field is read once in the constructor and
 * exposed only through getters.
 */
package bus.ent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人，来自 User/GetContacts 的一项
 */
public class ContactInfo {
    int mId;
    int mType;
    int mStuId;
    String mDisName;
    String mStuName;
    String mMobile;

    public ContactInfo(JSONObject jdata) throws JSONException {
        // Any missing key makes getInt or getString throw JSONException, so no partly filled
        // contact is returned.
        mId = jdata.getInt("ID");
        mType = jdata.getInt("Type");
        mDisName = jdata.getString("DisName");
        mStuId = jdata.getInt("StuID");
        mStuName = jdata.getString("StuName");
        mMobile = jdata.getString("Mobile");
    }

    public int getId() {
        return mId;
    }

    /** 1 园长，2 老师，其它为家长 */
    public int getType() {
        return mType;
    }

    public String getDisName() {
        return mDisName;
    }

    public int getStuId() {
        return mStuId;
    }

    public String getStuName() {
        return mStuName;
    }

    public String getMobile() {
        return mMobile;
    }
}
