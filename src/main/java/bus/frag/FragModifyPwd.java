/*
 * Lets the signed-in user change a password through the User API's ModifyPassword call. The OK
 * button runs onSureModifyPassword, which validates the three fields on the UI thread. If they
 * pass, it starts a thread that sends the old and new password and reports back through a
 * BusHandler. resetText empties all three fields. It runs on every resume and after a successful
 * change, so typed passwords do not survive leaving the screen and coming back. Attaching requires
 * a MainActivity host, whose title it sets.
 */
package bus.frag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import bus.dat.NetAPIQuery;
import bus.host.MainActivity;
import bus.host.R;
import bus.uiass.BusHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class FragModifyPwd extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_modify_password, container, false);
        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSureModifyPassword(view);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is already set here because onCreateView runs before onResume, so resetText
        // can find the three fields.
        resetText();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setMainTitle(getString(R.string.nav_modipwd));
    }

    /**
     * Precondition: the fragment's view must exist, since every lookup goes through getView().
     */
    private void resetText() {
        ((EditText) getView().findViewById(R.id.txt_oldpwd)).setText("");
        ((EditText) getView().findViewById(R.id.txt_newpwd)).setText("");
        ((EditText) getView().findViewById(R.id.txt_renewpwd)).setText("");
    }

    /**
     * 点击确定按钮
     */
    private void onSureModifyPassword(final View view) {
        EditText txtOld = (EditText) getView().findViewById(R.id.txt_oldpwd);
        EditText txtNew = (EditText) getView().findViewById(R.id.txt_newpwd);
        EditText txtReNew = (EditText) getView().findViewById(R.id.txt_renewpwd);

        final String oldPwd = txtOld.getText().toString(),
                newPwd = txtNew.getText().toString(),
                renewPwd = txtReNew.getText().toString();

        String tip = null;
        // Each failed check breaks out of the do/while(false), so only the first problem is
        // reported. With all fields empty, the user sees just the old-password message.
        do {
            if (oldPwd.length() < 1) {
                tip = "旧密码不能为空";
                break;
            }
            if (newPwd.length() < 1) {
                tip = "新密码不能为空";
                break;
            }
            if (renewPwd.length() < 1) {
                tip = "请重复确认新密码";
                break;
            }
            // Compared with equals, so case and spaces matter: "abc" against "abc " fails, and no
            // request is sent.
            if (!newPwd.equals(renewPwd)) {
                tip = "两次输入新密码不相同";
                break;
            }
        } while (false);
        if (tip != null) {
            Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
        } else {
            BusHandler handler = new BusHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // Fields are cleared only after a successful change. A failed attempt leaves
                    // the input in place. The screen may have been left meanwhile, so the toast
                    // takes the button's context.
                    if (msg.what == 1 && getView() != null) {
                        resetText();
                    }
                    Toast.makeText(view.getContext(), getArgString(), Toast.LENGTH_SHORT).show();
                }
            };
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "修改密码", "正在提交请求……");
            new Thread() {
                @Override
                public void run() {
                    NetAPIQuery apiQuery = new NetAPIQuery("User");
                    try {
                        // Only the old and new passwords go into the request. The repeated one is
                        // checked locally above and is not put in the map.
                        JSONObject jres = apiQuery.get("ModifyPassword", new HashMap<String, Object>(2) {
                            {
                                put("oldpwd", oldPwd);
                                put("newpwd", newPwd);
                            }
                        });
                        // Status 1 means the server accepted the change. Otherwise its Data text
                        // becomes the message the handler toasts.
                        if (jres.getInt("Status") == 1) {
                            handler.sendAndPassString(1, "修改成功");
                        } else {
                            handler.sendAndPassString(0, jres.getString("Data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendAndPassString(0, e.getMessage());
                    }
                    // Runs after both branches and after the catch, so the dialog closes on
                    // success, refusal or exception alike.
                    progressDialog.dismiss();
                }
            }.start();
            progressDialog.show();
        }
    }
}
