/*
 * Signs a user in with a user name and password. If the "User" preferences hold a positive id, the
 * screen goes straight to the main activity; otherwise it shows the form, prefilled from
 * "sp_login". A login runs on a worker thread: it gets a session string, loads the user's info and
 * replaces the local children table. When children are known, it also replaces the class table for
 * the first child's school. It then saves the entered credentials and signals a UI-thread Handler,
 * which opens the main screen or shows the error text.
 */
package bus.host;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bus.dat.ChildsTabler;
import bus.dat.ClassTabler;
import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.ClassInfo;
import bus.ent.User;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginUserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences spUser = getSharedPreferences("User", Context.MODE_PRIVATE);
        // A positive stored id skips the form. Calling finish() inside onCreate means onStart does
        // not run, so readAccount never runs without a layout.
        if( spUser.getInt("id", 0) > 0 ){
           startActivity(new Intent(this, MainActivity.class));
           finish();
        }
        else
        {
            super.setContentView(R.layout.activity_login_user);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refills the fields each time the screen becomes visible.
        readAccount();
    }

    public void onLoginClick(View view) {
        TextView txtUid = (TextView) findViewById(R.id.login_uname);
        TextView txtPwd = (TextView) findViewById(R.id.login_upwd);
        // The name is checked before the password, so only one toast shows at a time.
        if (txtUid.length() < 1) {
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (txtPwd.length() < 1) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                final String  uid = txtUid.getText().toString(),
                              pwd = txtPwd.getText().toString();

                final String[] errMsg = {""};
                final Activity activity = this;
                // Runs on the UI thread: 0 opens the main screen, and any other value shows
                // errMsg[0].
                final Handler hLogin = new Handler() {
                    @Override
                    public void handleMessage(final Message msg) {
                        switch (msg.what) {
                            case 0: {
                                startActivity(new Intent(activity, MainActivity.class));
                                finish();
                            }
                            break;
                            default:
                                Toast.makeText(activity, errMsg[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                };


                // A one-element array, so the worker, an anonymous class, can store the reply.
                final JSONObject[] jse = {null};
                final ProgressDialog dialog = ProgressDialog.show(this, "正在登录", "请稍后……");
                final NetAPIQuery netQuery = new NetAPIQuery("User");
                new Thread() {
                         @Override
                         public void run() {
                             try {

                                 // Sends the same client id and device info string as the teacher
                                 // login.
                                 jse[0] = netQuery.get("UserLogin", new HashMap<String, Object>(6) {{
                                     put("uname", uid);
                                     put("pwd", pwd);
                                     put("client", 5);
                                     put("ver", BusConfig.getVersion());
                                     DisplayMetrics dm = new DisplayMetrics();
                                     getWindowManager().getDefaultDisplay().getMetrics(dm);
                                     put("oinfo", String.format("%1$s : %2$f x %3$f", Build.MODEL, dm.widthPixels * dm.density, dm.heightPixels * dm.density));
                                 }});
                                 if (jse[0] != null) {
                                     if (jse[0].getInt("Status") == 1) {
                                         // The Data field of a successful login is the session
                                         // string, set on this query before GetInfo and also set
                                         // publicly.
                                         String se = jse[0].getString("Data");
                                         netQuery.setAPISE(se);
                                         JSONObject juinfo = netQuery.get("GetInfo");
                                         if (juinfo != null && juinfo.getInt("Status") == 1) {
                                             User user = new User();
                                             user.valueFromJSON(juinfo.getJSONObject("Data"));
                                             user.setApiSE(se);
                                             NetAPIQuery.setPubAPISE(se);
                                             // Type 1 marks this kind of login; the teacher screen
                                             // uses 2.
                                             BusConfig.LoginType = 1;
                                             user.setUType(1);
                                             user.insert();

                                             // The same query object is switched to the Student
                                             // group and still carries the session string. If the
                                             // reply is null, the next line throws and the catch
                                             // reports it.
                                             netQuery.changeGroup("Student");
                                             JSONObject jstuData = netQuery.get("GetList");

                                             // The children table is replaced only when Status is
                                             // 1; otherwise its previous rows stay.
                                             if (jstuData.getInt("Status") == 1) {
                                                 ChildsTabler cdt = new ChildsTabler(BusConfig.getDataConn());
                                                 cdt.resetData();
                                                 cdt.writeDatas(jstuData.getJSONArray("Data"));
                                                 cdt.close();
                                             }

                                             // Classes are fetched only when BusConfig reports at
                                             // least one child. The first child's school id
                                             // selects the class list, and its term id builds the
                                             // current ClassInfo.
                                             if(BusConfig.getChilds() != null && BusConfig.getChilds().length > 0)
                                             {
                                                 netQuery.changeGroup("Class");
                                                 JSONObject jcdata = netQuery.get("GetList", new HashMap<String, Object>(1) {{
                                                     put("schid", BusConfig.getChilds()[0].getSchId());
                                                 }});

                                                 if (jcdata.getInt("Status") == 1) {
                                                     ClassTabler ctab = new ClassTabler(BusConfig.getDataConn());
                                                     ctab.resetData();
                                                     ctab.writeDatas(jcdata.getJSONArray("Data"));
                                                     ctab.close();

                                                     BusConfig.setClassInfo(new ClassInfo(BusConfig.getChilds()[0].getTermId()));
                                                 }
                                             }
                                             // Set after the tables are written, just before
                                             // saving and signalling success.
                                             BusConfig.setUser(user);
                                             // Reads the text fields here on the worker thread and
                                             // stores them, plus the class ids when a current
                                             // class was set above.
                                             saveAccount();
                                             hLogin.sendEmptyMessage(0);
                                         } else {
                                             errMsg[0] = juinfo != null ? juinfo.getString("Data") : "登录失败";
                                             hLogin.sendEmptyMessage(-1);
                                         }
                                     }
                                     else
                                     {
                                         errMsg[0] = jse[0].getString("Data");
                                         hLogin.sendEmptyMessage(-1);
                                     }
                                 } else {
                                     errMsg[0] = "登录失败";
                                     hLogin.sendEmptyMessage(-1);
                                 }
                             } catch (Exception er) {
                                 // The exception's message becomes the toast text for any failure
                                 // in the sequence above.
                                 errMsg[0] = er.getMessage();
                                 hLogin.sendEmptyMessage(-1);
                                 er.printStackTrace();
                             } finally {
                                 // Closes the dialog on every path through the worker.
                                 dialog.dismiss();
                             }
                         }
                     }.start();
                dialog.show();
           }
        }
    }

    public void onCloseClick(View view) {
        finish();
    }

    ///  <summary>
    ///  登录成功保存数据
    ///  </summary>
    private void saveAccount() {
        // Stores the entered name and password under "sp_login". The school, class and term ids
        // are added only when BusConfig has a current class.
        SharedPreferences sp = getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        TextView txtUid = (TextView) findViewById(R.id.login_uname);
        TextView txtPwd = (TextView) findViewById(R.id.login_upwd);
        editor.putString("uname", txtUid.getText().toString());
        editor.putString("upwd", txtPwd.getText().toString());
        if(BusConfig.getClassInfo()!=null)
        {
            editor.putInt("schid", BusConfig.getClassInfo().getSchId());
            editor.putInt("claid", BusConfig.getClassInfo().getClassid());
            editor.putInt("termid", BusConfig.getClassInfo().getTermId());
        }
        editor.commit();
    }

    private void readAccount(){
        // Reads back what saveAccount stored; both fields are left empty when nothing was saved.
        SharedPreferences sp = getSharedPreferences("sp_login", Context.MODE_PRIVATE);

        TextView txtUid = (TextView) findViewById(R.id.login_uname);
        TextView txtPwd = (TextView) findViewById(R.id.login_upwd);

        txtUid.setText(sp.getString("uname", ""));
        txtPwd.setText(sp.getString("upwd", ""));
    }
}
