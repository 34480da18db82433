/*
 * Sends class messages and keeps a local copy of them in SQLite. send checks the class SMS quota
 * through the "Msg" network API, posts the message with comma-joined receiver lists and, on
 * success, inserts a row for the current user into the msg table. syncMsg pulls messages newer
 * than getLastSync into the same table through MessageTabler, and getMsgList reads them back by a
 * type bit mask. The static lastSync is shared by the static methods and saved in the "sp_msg"
 * preferences.
 */
package bus.ent;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import bus.dat.MessageTabler;
import bus.dat.NetAPIQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgInfo {
    /**
     * In-memory copy of the last sync time, shared by every caller. The epoch value 0 means it has
     * not been loaded yet, so getLastSync reads it from preferences on first use.
     */
    static Date lastSync = new Date(0);
    private int id = 0;
    private int type = 0;
    private int senderId = 0;
    private int stus = 0;
    private String title = "";
    private String body = "";
    private String senderName = "";
    private String senderNick = "";
    private String senderAccount = "";
    private boolean isSms = false;
    private Date sendTime = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getStus() {
        return stus;
    }

    public void setStus(int stus) {
        this.stus = stus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderNick() {
        return senderNick;
    }

    public void setSenderNick(String senderNick) {
        this.senderNick = senderNick;
    }

    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public boolean isSms() {
        return isSms;
    }

    public void setSms(boolean isSms) {
        this.isSms = isSms;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Returns the Data value the server gives back, which is positive for a new message id. The
     * quota checks run before the try block, so their exceptions reach the caller without being
     * printed. Errors from the send itself are printed and rethrown. receivers must not be null;
     * an empty array sends empty id and name lists and costs no SMS.
     */
    public int send(final ContactInfo[] receivers) throws Exception {
        NetAPIQuery apiQuery = new NetAPIQuery("Msg");
        JSONObject jres = apiQuery.get("ClassSmsBlance", new HashMap<String, Object>(1){{put("claid", BusConfig.getClassInfo().getClassid());}});
        if (jres.getInt("Status") != 1) throw new Exception("获取短信余额失败");
        jres = jres.getJSONObject("Data");
        // For an SMS each receiver is charged one SMS per started 60 characters. For example, a
        // 130-character body to 4 receivers is ceil(130/60) = 3, and 3 * 4 = 12 SMS. An empty body
        // or a plain message costs 0.
        int smsNum = isSms() ? (int)Math.ceil(getBody().length() / 60.0) * receivers.length : 0;
        // Both the monthly and the class allowance must cover the cost. For example, MonthMax 100
        // with MonthSent 95 leaves 5, which is less than 12, so the send is refused before
        // anything is posted.
        if (jres.getInt("MonthMax") - jres.getInt("MonthSent") < smsNum)
            throw new Exception(String.format("本月配额已不足发送%1$d条短信", smsNum));
        if (jres.getInt("MaxSms") - jres.getInt("SentSms") < smsNum)
            throw new Exception(String.format("班级配额已不足发送%1$d条短信", smsNum));

        // The three lists are built in the same receiver order, with commas only between items, so
        // the n-th id, name and student id belong to the same contact. Three receivers with ids 1,
        // 2 and 3 give "1,2,3".
        final StringBuilder usrIds = new StringBuilder();
        final StringBuilder usrNames = new StringBuilder();
        final StringBuilder stuIds = new StringBuilder();
        for(int i = 0; i < receivers.length; i++) {
            ContactInfo ci = receivers[i];
            if(i > 0) {
                usrIds.append(',');
                usrNames.append(',');
                stuIds.append(',');
            }
            usrIds.append(ci.getId());
            usrNames.append(ci.getDisName());
            stuIds.append(ci.getStuId());
        }

        try {
            jres = apiQuery.get("Send", new HashMap<String, Object>(8){
                {
                    put("schid", BusConfig.getClassInfo().getSchId());
                    put("claid", BusConfig.getClassInfo().getClassid());
                    put("type", getType());
                    put("title", getTitle());
                    put("text", getBody());
                    put("sms", isSms() ? 1 : 0);
                    put("stuids", stuIds.toString());
                    put("users", usrIds.toString());
                    put("sendToNames", usrNames.toString());
                }
            });
            if(jres.getInt("Status") != 1) throw new Exception("消息发送失败");
            // Only a positive Data value is saved locally, but any value is returned to the
            // caller.
            int result = jres.getInt("Data");
            if(result > 0) {
                SQLiteDatabase db = BusConfig.getDataConn();
                try {
                    // SQLite binds the ten array values to the @ placeholders by position: the
                    // server id, the fixed type 2048, title, body, the SMS flag, the current
                    // user's id, real name, nick name and account, and the user id again. The
                    // status column is written as 1 and the send time comes from the local clock.
                    // A failed insert is only printed, so the message still counts as sent.
                    db.execSQL("INSERT INTO msg " +
                            "([id],[type],[title],[body],[sms]," +
                            "[sendid],[sendnm],[sendnk],[sendac]," +
                            "[stus],[userid],[sendtime]) " +
                            "VALUES (@id,@type,@title,@body,@sms," +
                            "@sendid,@sendnm,@sendnk,@sendac," +
                            "1,@userid,datetime('now', 'localtime'));",
                            new Object[]{result,
                                    2048, getTitle(), getBody(), isSms() ? 1 : 0,
                                    BusConfig.getUser().getId(),
                                    BusConfig.getUser().getRealName(), BusConfig.getUser().getNickName(),
                                    BusConfig.getUser().getUName(),
                                    BusConfig.getUser().getId()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /* 获取本地消息列表 */
    public static MsgInfo[] getMsgList(int typeFlag) {
        MsgInfo[] result = null;
        MessageTabler mtab = new MessageTabler(BusConfig.getDataConn());
        try {
            // The type column is tested as a bit mask: a row matches when it shares any bit with
            // typeFlag. For example, typeFlag 3 matches types 1, 2 and 3 but not 4. Only the
            // current user's rows are read, newest first.
            List<Map<String, Object>> datas = mtab.getDatas(null, "([type]&?)!=0 AND userid=?",
                    new String[]{String.valueOf(typeFlag), String.valueOf(BusConfig.getUser().getId())},
                    null, null, "sendtime DESC");
            // When there are no rows the result stays null, which is also what any exception
            // returns.
            if(datas != null && datas.size() > 0) {
                result = new MsgInfo[datas.size()];
                MsgInfo msg;
                Map<String, Object> row;
                for(int i = 0; i < result.length; i++) {
                    msg = new MsgInfo();
                    row = datas.get(i);
                    // The casts need the table reader to return Integer, String and Date objects
                    // for these columns. Any other type throws ClassCastException, which is caught
                    // and turns the whole result into null.
                    msg.setId((Integer)row.get("id"));
                    msg.setTitle((String)row.get("title"));
                    msg.setBody((String)row.get("body"));
                    msg.setType((Integer)row.get("type"));
                    msg.setSms(1 == (Integer)row.get("sms"));
                    msg.setSenderId((Integer)row.get("sendid"));
                    msg.setSenderName((String)row.get("sendnm"));
                    msg.setSenderNick((String)row.get("sendnk"));
                    msg.setSenderAccount((String)row.get("sendac"));
                    msg.setStus((Integer)row.get("stus"));
                    msg.setSendTime((Date)row.get("sendtime"));
                    result[i] = msg;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            mtab.close();
        }
        return result;
    }

    /* 同步消息到本地 */
    public static int syncMsg() {
        // Returns how many messages the server sent back, or 0 when the request fails.
        int result = 0;
        MessageTabler mtab = new MessageTabler(BusConfig.getDataConn());
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The server receives the last sync time as text in the same pattern used for storage,
            // so a stored value and the preference default both round-trip through sdf.
            final String strTime = sdf.format(getLastSync());
            NetAPIQuery netMsg = new NetAPIQuery("Msg");
            JSONObject jres = netMsg.get("List", new HashMap<String, Object>(1){{put("last", strTime);}});
            JSONArray d = jres.getJSONArray("Data");
            if(d != null) {
                result = d.length();
                if(result > 0) mtab.writeDatas(d);
            }
            //set last sync time as now
            lastSync = new Date();
            SharedPreferences sp = BusConfig.getSharedPreferences("sp_msg", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("last_sync", sdf.format(lastSync));
            editor.commit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            mtab.close();
        }
        return result;
    }

    /* 获取上次同步时间 */
    public static Date getLastSync() {
        // A parse failure leaves lastSync at 0. The epoch is returned meanwhile, and the next call
        // reads the preferences again.
        if(lastSync.getTime() == 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SharedPreferences sp = BusConfig.getSharedPreferences("sp_msg", Context.MODE_PRIVATE);
                String strTime = sp.getString("last_sync", "2000-01-01 00:00:00");
                lastSync = sdf.parse(strTime);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return lastSync;
    }
}
