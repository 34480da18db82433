/*
 * Holds a user's profile and moves it between the server's JSON, read by valueFromJSON, and the
 * local SQLite user table, written by insert and read back by getCurrentUser. The stus column
 * marks the current user: insert clears it on every row and then writes this user with it set to
 * 1. getCurrentUser reads the first row so marked. Reading the current user also passes its apise
 * value to NetAPIQuery as the public one for later requests.
 */
package bus.ent;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bus.dat.BusUtils;
import bus.dat.NetAPIQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private int mId;
    private String mApiSE;
    private String mUName;
    private String mNickName;
    private String mRealName;
    private int mUType;
    private String mACode;
    private String mArea;
    private String mAddress;
    private String mMobile;
    private String mEmail;
    private String mQQ;
    private String mMsn;
    private String mFace;
    private String mSign;
    private String mIntro;
    private Date mChange;
    /**
     * Stored in the table as its ordinal and read back with values()[ordinal], so reordering
     * PersonSex changes the meaning of saved rows.
     */
    private PersonSex mSex;
    private Date mBirthday;
    private Date mIntime;
    private boolean mValidMail;
    private boolean mValidMobi;

    /**
     * Fills every field with an empty string, 0, PersonSex.None or the epoch date, so getters
     * return no null until a setter or a database read stores one.
     */
    public User() {
        mId = 0;
        mApiSE = "";
        mUName = "";
        mUType = 0;
        mNickName = "";
        mRealName = "";
        mSex = PersonSex.None;
        mACode = "";
        mArea = "";
        mAddress = "";
        mMobile = "";
        mValidMobi = false;
        mEmail = "";
        mValidMail = false;
        mQQ = "";
        mMsn = "";
        mFace = "";
        mSign = "";
        mIntro = "";
        mBirthday = new Date(0);
        mChange = new Date(0);
        mIntime = new Date(0);
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getApiSE() {
        return mApiSE;
    }

    public void setApiSE(String mApiSE) {
        this.mApiSE = mApiSE;
    }

    public String getUName() {
        return mUName;
    }

    public void setUName(String mUName) {
        this.mUName = mUName;
    }

    public int getUType() {
        return mUType;
    }

    public void setUType(int mUType) {
        this.mUType = mUType;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getRealName() {
        return mRealName;
    }

    public void setRealName(String mRealName) {
        this.mRealName = mRealName;
    }

    public PersonSex getSex() {
        return mSex;
    }

    public void setSex(PersonSex mSex) {
        this.mSex = mSex;
    }

    public String getACode() {
        return mACode;
    }

    public void setACode(String mACode) {
        this.mACode = mACode;
    }

    public String getArea() {
        return mArea;
    }

    public void setArea(String mArea) {
        this.mArea = mArea;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getQQ() {
        return mQQ;
    }

    public void setQQ(String mQQ) {
        this.mQQ = mQQ;
    }

    public String getMsn() {
        return mMsn;
    }

    public void setMsn(String mMsn) {
        this.mMsn = mMsn;
    }

    public String getFace() {
        return mFace;
    }

    public void setFace(String mFace) {
        this.mFace = mFace;
    }

    public String getSign() {
        return mSign;
    }

    public void setSign(String mSign) {
        this.mSign = mSign;
    }

    public String getIntro() {
        return mIntro;
    }

    public void setIntro(String mIntro) {
        this.mIntro = mIntro;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public void setBirthday(Date mBirthday) {
        this.mBirthday = mBirthday;
    }

    public Date getChange() {
        return mChange;
    }

    public void setChange(Date mChange) {
        this.mChange = mChange;
    }

    public Date getIntime() {
        return mIntime;
    }

    public void setIntime(Date mIntime) {
        this.mIntime = mIntime;
    }

    /**
     * Errors are only printed, so a caller cannot tell that a save failed. The connection is
     * closed in finally whether or not the SQL succeeds.
     */
    public void insert() {
        SQLiteDatabase db = BusConfig.getDataConn();
        try {
            // Clearing stus on every row first leaves the row written below as the only one
            // marked, and getCurrentUser selects that mark.
            db.execSQL("UPDATE user SET stus=0;");
            // The @name placeholders are bound by position, in order of first appearance, so the
            // array below must list values in exactly this column order. upwd takes the literal
            // empty string and change takes the current local time, neither needing an argument,
            // which leaves 21 placeholders for 21 values.
            String sql = "REPLACE INTO user(" +
                    "[id], " +
                    "[apise], " +
                    "[uname], " +
                    "[upwd], " +
                    "[utype], " +
                    "[nick], " +
                    "[real], " +
                    "[bog], " +
                    "[acode], " +
                    "[area], " +
                    "[addr], " +
                    "[mobi], " +
                    "[cmob], " +
                    "[email], " +
                    "[ceml], " +
                    "[qq], " +
                    "[msn], " +
                    "[face], " +
                    "[sign], " +
                    "[intro], " +
                    "[birth], " +
                    "[stus], " +
                    "[change]) VALUES (" +
                    "@uid, " +
                    "@apise, " +
                    "@uname, " +
                    "'', " +
                    "@utype, " +
                    "@nick, " +
                    "@real, " +
                    "@bog, " +
                    "@acode, " +
                    "@area, " +
                    "@addr, " +
                    "@mobi, " +
                    "@cmob, " +
                    "@email, " +
                    "@ceml, " +
                    "@qq, " +
                    "@msn, " +
                    "@face, " +
                    "@sign, " +
                    "@intro, " +
                    "@birth, " +
                    "@stus, " +
                    "datetime('now', 'localtime'));";
            // The two flags are stored as 1 or 0 and the sex as its ordinal. The birthday goes
            // through BusUtils.dateToString, and the final 1 fills @stus and marks this user
            // current.
            db.execSQL(sql, new Object[]{
                    getId(),//id
                    getApiSE(),//apise
                    getUName(),//uname
                    getUType(),//utype
                    getNickName(),//nick
                    getRealName(),//real
                    getSex().ordinal(),//bog
                    getACode(),//acode
                    getArea(),//area
                    getAddress(),//addr
                    getMobile(),//mobi
                    mValidMobi ? 1 : 0,//cmob
                    getEmail(),//email
                    mValidMail ? 1 : 0,//ceml
                    getQQ(),//qq
                    getMsn(),//msn
                    getFace(),//face
                    getSign(),//sign
                    getIntro(),//intro
                    BusUtils.dateToString(getBirthday()),//birth
                    1
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Fields are set in order, so an exception leaves the user partly updated: fields before the
     * failing key hold new values and the rest keep old ones. A Sex number outside PersonSex's
     * range throws ArrayIndexOutOfBoundsException, which is not declared. ApiSE, UType and Msn are
     * not read here, and Change is set to the current time.
     */
    public void valueFromJSON(JSONObject jsonObject)
            throws JSONException, ParseException {
        setId(jsonObject.getInt("ID"));
        setUName(jsonObject.getString("UserName"));
        setRealName(jsonObject.getString("RealName"));
        setNickName(jsonObject.getString("NickName"));
        setFace(jsonObject.getString("Face"));
        setSex(PersonSex.values()[jsonObject.getInt("Sex")]);
        setSign(jsonObject.getString("Sign"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Server dates put a T between date and time, so replacing it makes yyyy-MM-ddTHH:mm:ss
        // fit the pattern. DateFormat.parse ignores any text after the match, such as fractional
        // seconds.
        setBirthday(sdf.parse(jsonObject.getString("Birthday").replace('T', ' ')));
        setMobile(jsonObject.getString("Mobile"));
        setEmail(jsonObject.getString("Email"));
        setQQ(jsonObject.getString("QQ"));
        setAddress(jsonObject.getString("Address"));
        setACode(jsonObject.getString("AreaCode"));
        setArea(jsonObject.getString("AreaName"));
        setIntro(jsonObject.getString("Intro"));
        setChange(new Date());
        setIntime(sdf.parse(jsonObject.getString("Intime").replace('T', ' ')));
    }

    /**
     * Returns null when no row is marked, when any column read or date parse throws, or when the
     * stored apise is empty.
     */
    public static User getCurrentUser() {
        User result = null;
        SQLiteDatabase db = BusConfig.getDataConn();
        Cursor cr = null;

        try {
            // No ordering is given, so if several rows carry stus=1, SQLite decides which comes
            // first.
            cr = db.query("user", null, "stus=1", null, null, null, null);
            if (cr.moveToFirst()) {
                result = new User();
                result.setId(cr.getInt(cr.getColumnIndex("id")));
                result.setApiSE(cr.getString(cr.getColumnIndex("apise")));
                // The public value is set as soon as apise is read, before the later columns. It
                // stays set even if a later read fails and null is returned.
                NetAPIQuery.setPubAPISE(result.getApiSE());
                result.setUName(cr.getString(cr.getColumnIndex("uname")));
                result.setUType(cr.getInt(cr.getColumnIndex("utype")));
                result.setNickName(cr.getString(cr.getColumnIndex("nick")));
                result.setRealName(cr.getString(cr.getColumnIndex("real")));
                // The bog column holds the ordinal written by insert. An out-of-range number
                // throws, and the catch then returns null.
                result.setSex(PersonSex.values()[cr.getInt(cr.getColumnIndex("bog"))]);
                result.setACode(cr.getString(cr.getColumnIndex("acode")));
                result.setArea(cr.getString(cr.getColumnIndex("area")));
                result.setAddress(cr.getString(cr.getColumnIndex("addr")));
                result.setMobile(cr.getString(cr.getColumnIndex("mobi")));
                result.setEmail(cr.getString(cr.getColumnIndex("email")));
                result.setQQ(cr.getString(cr.getColumnIndex("qq")));
                result.setMsn(cr.getString(cr.getColumnIndex("msn")));
                result.setFace(cr.getString(cr.getColumnIndex("face")));
                result.setSign(cr.getString(cr.getColumnIndex("sign")));
                result.setIntro(cr.getString(cr.getColumnIndex("intro")));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                result.setBirthday(sdf.parse(cr.getString(cr.getColumnIndex("birth"))));
                // The change column comes from datetime('now','localtime'), whose text form
                // yyyy-MM-dd HH:mm:ss matches this pattern. A null date column makes parse throw,
                // so that row yields null.
                result.setChange(sdf.parse(cr.getString(cr.getColumnIndex("change"))));
                result.setIntime(sdf.parse(cr.getString(cr.getColumnIndex("intime"))));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // a partly read user is not returned
            result = null;
        } finally {
            if (cr != null) cr.close();
            // The connection is closed on every path, including when the query throws and cr stays
            // null.
            db.close();
        }
        // An empty apise counts as no current user, even though the marked row exists.
        if (result != null && result.getApiSE().equals("")) {
            result = null;
        }
        return result;
    }
}
