/*
 * Runs the two-step teacher sign-in. The first panel takes a 20-character activation code and
 * sends it to the server on a worker thread. On success, the local code and class tables are
 * rebuilt and the second panel appears, with a class spinner and a password box. The second step
 * logs in for the chosen class, fetches the user's info and stores it as the current session
 * before opening the main screen. Each worker thread reports to a Handler built on the UI thread,
 * and "sp_login" preferences carry the last code and class choice between runs.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import bus.dat.ClassTabler;
import bus.dat.JsonTabler;
import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.ClassInfo;
import bus.ent.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTeachActivity extends Activity {
    /**
     * Filled by loadClasses after a successful activation and null before that. btnTLogin_OnClick
     * indexes it with mSelectedIndex, so if it is still null the worker's exception is caught and
     * its message is shown as a toast.
     */
    ClassInfo[] mClasses = null;
    /**
     * Kept in step with the spinner by its listener, and used as an index into mClasses.
     */
    int         mSelectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_login_teach);
        try
        {
            // Prefills whichever panels the layout shows at start with the values saved by earlier
            // runs.
            readActCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadClasses() {
        // Reads back the classes that the activation step stored through ClassInfo.writeClasses.
        // Names are added in the same order, so a spinner position is also an index into mClasses.
        mClasses = ClassInfo.getClasses();
        Spinner spn = (Spinner) findViewById(R.id.spn_selectClass);
        // The double-brace ArrayList runs its loop while it is being built and reads the field, so
        // mClasses must be assigned on the line before.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, new ArrayList<String>(mClasses.length) {{
            for(ClassInfo cla : mClasses)
                add(cla.getName());
        }});
        spn.setAdapter(adapter);
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the index falls back to the first class.
                mSelectedIndex =0;
            }
        });
    }

    public void btnTLNextStep1_OnClick(View view) throws UnsupportedEncodingException {
        EditText editText = (EditText) findViewById(R.id.txtAcitveCode);
        final String code = editText.getText().toString();
        // Exactly 20 characters are required: with 19 or 21 characters, only the toast is shown
        // and no request is made.
        if (code == null || code.length() != 20) {
            Toast.makeText(this, "请输入20位长度的激活码", Toast.LENGTH_SHORT).show();
        } else {
            final NetAPIQuery netQuery = new NetAPIQuery("User");
            // One-element arrays let the worker thread and the handler, both anonymous classes,
            // share results that they set, while the captured variables stay final.
            final JSONObject[] json = new JSONObject[1];
            json[0] = null;
            final ProgressDialog dialog = ProgressDialog.show(this, "正在激活", "请稍后……");
            final String[] errMsg = {""};
            final Activity activity = this;
            // Created on the UI thread, so handleMessage runs there and can touch views. A message
            // of 0 means activated, 1 means no reply, and any other value shows errMsg[0].
            final Handler hShowLogin = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    switch (msg.what) {
                        case 0: {
                            // The order matters: saveActCode runs while step one is still visible,
                            // so it records the entered code. After the panels swap, readActCode
                            // sees only step two and restores the saved class position.
                            loadClasses();
                            saveActCode();
                            findViewById(R.id.lineTeachLoginStep1).setVisibility(View.GONE);
                            findViewById(R.id.lineTeachLoginStep2).setVisibility(View.VISIBLE);
                            readActCode();   /// 选择上一次选中项
                        }
                        break;
                        case 1:
                            Toast.makeText(activity, "激活失败", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(activity, errMsg[0], Toast.LENGTH_SHORT).show();
                    }
                }
            };

            new Thread() {
                @Override
                public void run() {
                    try {
                        // A blocking network call, which is why this whole block runs off the UI
                        // thread.
                        json[0] = netQuery.get("TeacherActiveByCode", new HashMap<String, Object>(1) {{
                            put("code", code);
                        }});
                        try
                        {
                            if (json[0] == null)
                                hShowLogin.sendEmptyMessage(1);
                            else if (json[0].getInt("Status") != 1) {
                                errMsg[0] = "激活失败";
                                hShowLogin.sendEmptyMessage(-1);
                            } else {
                                // A non-empty Data field is read as an array; if it is not an
                                // array, getJSONArray throws and the catch below reports it. An
                                // empty Data field leads to the invalid-code message instead.
                                if(json[0].getString("Data").length()>=1) {
                                JSONArray arr = json[0].getJSONArray("Data");
                                if (arr != null) {
                                    JsonTabler jtab = new JsonTabler(BusConfig.getDataConn());
                                    // Both tables are reset before writing, so only this code and
                                    // the classes it returned remain. The code is stored as a
                                    // small JSON text with one field.
                                    jtab.resetData();
                                    jtab.writeData("activecode", 0, "", "{code:\"" + code + "\"}");
                                    jtab.close();
                                    ClassTabler ctab = new ClassTabler(BusConfig.getDataConn());
                                    ctab.resetData();
                                    ctab.close();
                                    ClassInfo.writeClasses(arr);
                                }
                                hShowLogin.sendEmptyMessage(0);
                            }
                            else
                            {
                                errMsg[0] = "无效的激活码";
                                hShowLogin.sendEmptyMessage(-1);
                            }
                            }
                        }
                        catch(Exception ex)
                        {
                            // Any failure while reading the reply, such as a missing "Status"
                            // field, becomes the toast text.
                            errMsg[0] = ex.getLocalizedMessage();
                            hShowLogin.sendEmptyMessage(-1);
                            ex.printStackTrace();
                        }
                    } catch (UnsupportedEncodingException e) {
                        // An UnsupportedEncodingException from the request itself is only logged;
                        // no message is posted, so the dialog simply closes.
                        e.printStackTrace();
                    } finally {
                        // Closes the dialog on every path through the worker.
                        dialog.dismiss();
                    }
                }
            }.start();
            dialog.show();
        }
    }

    public void btnTLogin_OnClick(View view) {

        EditText editText = (EditText) findViewById(R.id.login_upwd);
        final String upwd = editText.getText().toString();
        // Any non-empty password is sent; the class comes from the spinner position held in
        // mSelectedIndex.
        if (upwd == null || upwd.length() < 1) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            final String[] errMsg = {""};
            final Activity activity = this;
            // On 0, saveActCode stores the choice before MainActivity starts, and finish() removes
            // this screen from the back stack; other codes show errMsg[0].
            final Handler hLogin = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    switch (msg.what) {
                        case 0: {
                            saveActCode();
                            startActivity(new Intent(activity, MainActivity.class));
                            finish();
                        }
                        break;
                        default:
                            Toast.makeText(activity, errMsg[0], Toast.LENGTH_SHORT).show();
                    }
                }
            };

            final JSONObject[] jlogin = {null};
            final ProgressDialog dialog = ProgressDialog.show(this, "正在登录", "请稍后……");
            final NetAPIQuery netQuery = new NetAPIQuery("User");
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The double-brace map is built inside the worker, and getWindowManager()
                        // there is the activity's. For "oinfo", widthPixels 720, heightPixels 1280
                        // and density 2.0 give "<model> : 1440.000000 x 2560.000000".
                        jlogin[0] = netQuery.get("TeacherLogin", new HashMap<String, Object>(6) {{
                            put("claid", mClasses[mSelectedIndex].getClassid());
                            put("pwd", upwd);
                            put("client", 5);
                            put("ver", BusConfig.getVersion());
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            put("oinfo", String.format("%1$s : %2$f x %3$f", Build.MODEL, dm.widthPixels * dm.density, dm.heightPixels * dm.density));
                        }});
                        if (jlogin[0] != null) {
                            if (jlogin[0].getInt("Status") == 1) {
                                // A successful login returns the session string in Data. It is set
                                // on this query first, so the GetInfo call carries it, and it is
                                // also set publicly through setPubAPISE.
                                String se = jlogin[0].getString("Data");
                                netQuery.setAPISE(se);
                                JSONObject juinfo = netQuery.get("GetInfo");
                                if (juinfo != null && juinfo.getInt("Status") == 1) {
                                    User user = new User();
                                    user.valueFromJSON(juinfo.getJSONObject("Data"));
                                    user.setApiSE(se);
                                    NetAPIQuery.setPubAPISE(se);
                                    // Type 2 is written both globally and on the user before
                                    // insert; the user-name login uses 1.
                                    BusConfig.LoginType = 2;
                                    user.setUType(2);
                                    user.insert();
                                    BusConfig.setUser(user);
                                    // The chosen class becomes the current class, which
                                    // saveActCode then writes out as schid, claid and termid.
                                    BusConfig.setClassInfo(mClasses[mSelectedIndex]);
                                    ChildInfo.syncChildrenInfo();
                                    hLogin.sendEmptyMessage(0);
                                } else {
                                    // The error text comes from the reply's Data field when there
                                    // is a reply, otherwise from the fixed message.
                                    errMsg[0] = juinfo != null ? juinfo.getString("Data") : "登录失败";
                                    hLogin.sendEmptyMessage(-1);
                                }
                            }
                            else {
                                    errMsg[0] = jlogin[0].getString("Data");
                                    hLogin.sendEmptyMessage(-1);
                            }
                        } else {
                            errMsg[0] = "登录失败";
                            hLogin.sendEmptyMessage(-1);
                        }
                    }catch (Exception ex){
                        errMsg[0] = ex.getMessage();
                        hLogin.sendEmptyMessage(-1);
                        ex.printStackTrace();
                    }finally {
                        dialog.dismiss();
                    }
                }
            }.start();
            dialog.show();
        }
    }


    /// <summary>
    /// 登录成功保存数据
    /// </summary>
    private void saveActCode() {
        // Saves only the fields of panels that are visible at the moment of the call; commit()
        // writes synchronously.
        SharedPreferences sp = getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if( findViewById(R.id.lineTeachLoginStep1).getVisibility() == View.VISIBLE ){
            EditText txtCode = (EditText) findViewById(R.id.txtAcitveCode);
            editor.putString("actcode", txtCode.getText().toString());
        }
        if( findViewById(R.id.lineTeachLoginStep2).getVisibility() == View.VISIBLE ){
            Spinner spn = (Spinner)findViewById(R.id.spn_selectClass);
            editor.putInt("scla", spn.getSelectedItemPosition());
            // The password is not kept; remove() also clears one saved before.
            editor.remove("tpwd");
        }
        // Class ids are saved only once a current class exists in BusConfig.
        if(BusConfig.getClassInfo()!=null)
        {
            editor.putInt("schid", BusConfig.getClassInfo().getSchId());
            editor.putInt("claid", BusConfig.getClassInfo().getClassid());
            editor.putInt("termid", BusConfig.getClassInfo().getTermId());
        }
        editor.commit();
    }

    private void readActCode() {
        // Mirror of saveActCode: it fills only the panels that are visible now. Each setText
        // replaces the one before, so the code field ends with the saved code or empty.
        SharedPreferences sp = getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        if (findViewById(R.id.lineTeachLoginStep1).getVisibility() == View.VISIBLE) {
            EditText txtCode = (EditText) findViewById(R.id.txtAcitveCode);
            txtCode.setText(sp.getString("actcode", ""));
            txtCode.setText(sp.getString("actcode", "ACTIVATION_CODE_PLACEHOLDER"));
            txtCode.setText(sp.getString("actcode", ""));
        }
        if (findViewById(R.id.lineTeachLoginStep2).getVisibility() == View.VISIBLE) {
            Spinner spn = (Spinner) findViewById(R.id.spn_selectClass);
            // The selection is restored only if the saved position fits the current list; for
            // example, with 3 classes and a saved position of 3, it is skipped.
            if(spn.getCount()>sp.getInt("scla",0)) {
                EditText txtPwd = (EditText) findViewById(R.id.login_upwd);
                spn.setSelection(sp.getInt("scla", 0));
                txtPwd.setText(sp.getString("tpwd", "PASSWORD_PLACEHOLDER"));
                // The field ends with the saved "tpwd" or empty. Because saveActCode removes that
                // key, it is empty after any step-two save.
                txtPwd.setText(sp.getString("tpwd", ""));
            }
        }
    }
}
