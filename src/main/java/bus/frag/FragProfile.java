/*
 * Shows and edits the signed-in user's profile, taken from BusConfig.getUser(). onStart fills the
 * form and the sex spinner from that User each time the fragment starts, so unsaved edits are
 * replaced by the stored values. The Save button runs onSaveClick, which requires a nickname and a
 * real name. It then sends every profile field to the User API's Edit call on a new thread. Only
 * when the server answers with Status 1 are the edited values copied into the same User object and
 * insert called on it; a BusHandler then toasts the result.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.PersonSex;
import bus.ent.User;
import bus.host.MainActivity;
import bus.host.R;
import bus.uiass.BusHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 个性信息
 */
public class FragProfile extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_profile, container, false);
        v.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick(view);
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 初始化性别下拉
        Spinner spn = (Spinner) getV(R.id.spn_bog);
        ArrayList<String> arrayList = new ArrayList<>(3);
        // Spinner positions follow the order of the sa_bogs array. The same position is used as a
        // PersonSex ordinal here and on save, so the array and the enum must list the sexes in the
        // same order.
        Collections.addAll(arrayList, getResources().getStringArray(R.array.sa_bogs));
        spn.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrayList));
        // 获取现有用户信息
        User user = BusConfig.getUser();
        EditText txtNick = (EditText) getV(R.id.txt_nick);
        txtNick.setText(user.getNickName());
        EditText txtReal = (EditText) getV(R.id.txt_real);
        txtReal.setText(user.getRealName());
        EditText txtSign = (EditText) getV(R.id.txt_sign);
        txtSign.setText(user.getSign());
        EditText txtAddr = (EditText) getV(R.id.txt_addr);
        txtAddr.setText(user.getAddress());
        EditText txtMobi = (EditText) getV(R.id.txt_mobile);
        txtMobi.setText(user.getMobile());
        EditText txtMail = (EditText) getV(R.id.txt_email);
        txtMail.setText(user.getEmail());
        EditText txtQQ = (EditText) getV(R.id.txt_qq);
        txtQQ.setText(user.getQQ());
        EditText txtMsn = (EditText) getV(R.id.txt_msn);
        txtMsn.setText(user.getMsn());
        EditText txtIntro = (EditText) getV(R.id.txt_intro);
        txtIntro.setText(user.getIntro());
        // Selects by ordinal: a user whose sex is the enum's second constant gets the spinner's
        // second entry, position 1.
        spn.setSelection(user.getSex().ordinal());
    }

    /**
     * Unchecked generic cast: the caller's target type picks V, so a mismatched id or type fails
     * with a ClassCastException at the caller's cast, not inside this method.
     */
    private <V extends View> V getV(int id) {
        return (V) getView().findViewById(id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setMainTitle(getString(R.string.nav_profile));
    }

    /**
     * 点击保存按钮
     */
    private void onSaveClick(View view) {
        // The User is read here on the UI thread and captured by the worker thread. That thread
        // both reads the User's unedited fields and writes the saved ones back to it.
        final User user = BusConfig.getUser();
        EditText txtNick = (EditText) getV(R.id.txt_nick);
        final String nick = txtNick.getText().toString();
        EditText txtReal = (EditText) getV(R.id.txt_real);
        final String real = txtReal.getText().toString();
        EditText txtSign = (EditText) getV(R.id.txt_sign);
        final String sign = txtSign.getText().toString();
        EditText txtAddr = (EditText) getV(R.id.txt_addr);
        final String addr = txtAddr.getText().toString();
        EditText txtMobi = (EditText) getV(R.id.txt_mobile);
        final String mobi = txtMobi.getText().toString();
        EditText txtMail = (EditText) getV(R.id.txt_email);
        final String mail = txtMail.getText().toString();
        EditText txtQQ = (EditText) getV(R.id.txt_qq);
        final String qq = txtQQ.getText().toString();
        EditText txtMsn = (EditText) getV(R.id.txt_msn);
        final String msn = txtMsn.getText().toString();
        EditText txtIntro = (EditText) getV(R.id.txt_intro);
        final String intro = txtIntro.getText().toString();
        Spinner spn = (Spinner) getV(R.id.spn_bog);
        // The position indexes the sa_bogs entries and is sent unchanged as the "bog" value, so
        // position 1 sends 1.
        final int sex = spn.getSelectedItemPosition();

        String tipText = null;
        // Only the nickname and real name are required, and only the first failing check sets
        // tipText. The other fields may be empty and are then sent as empty strings.
        do {
            if (nick.length() < 1) {
                tipText = "昵称不能为空";
                break;
            }
            if (real.length() < 1) {
                tipText = "姓名不能为空";
                break;
            }
        } while (false);

        if (tipText != null) {
            Toast.makeText(getActivity(), tipText, Toast.LENGTH_SHORT).show();
        } else {
            BusHandler handler = new BusHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // Shows the message for success and failure alike. The form keeps the entered
                    // values either way.
                    Toast.makeText(getActivity(), getArgString(), Toast.LENGTH_SHORT).show();
                }
            };
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "个人信息", "正在保存修改……");

            new Thread() {
                @Override
                public void run() {
                    NetAPIQuery apiQuery = new NetAPIQuery("User");
                    try {
                        // Area code, area name, face and birthday cannot be edited on this screen,
                        // so the stored User's current values are sent back unchanged. The
                        // birthday is formatted by BusUtils.dateToString.
                        JSONObject jres = apiQuery.get("Edit", new HashMap<String, Object>(14) {
                            {
                                put("nickname", nick);
                                put("realname", real);
                                put("bog", sex);
                                put("areacode", user.getACode());
                                put("areaname", user.getArea());
                                put("address", addr);
                                put("mobile", mobi);
                                put("email", mail);
                                put("qq", qq);
                                put("msn", msn);
                                put("face", user.getFace());
                                put("sign", sign);
                                put("intro", intro);
                                put("birth", BusUtils.dateToString(user.getBirthday()));
                            }
                        });
                        // Local data changes only after the server reports Status 1. A refused
                        // save runs none of the setters below, so the stored User keeps its
                        // previous values.
                        if (jres.getInt("Status") == 1) {
                            user.setNickName(nick);
                            user.setRealName(real);
                            // Maps the spinner position back to the enum, the inverse of the
                            // ordinal used in onStart: position 1 becomes PersonSex.values()[1].
                            user.setSex(PersonSex.values()[sex]);
                            user.setAddress(addr);
                            user.setMobile(mobi);
                            user.setEmail(mail);
                            user.setQQ(qq);
                            user.setMsn(msn);
                            user.setSign(sign);
                            user.setIntro(intro);
                            // The time is set to now before insert is called, so the User carries
                            // the moment of this save when it is inserted.
                            user.setIntime(new Date());
                            user.insert();

                            handler.sendAndPassString(1, "保存成功");
                        } else {
                            handler.sendAndPassString(0, jres.getString("Data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendAndPassString(0, e.getMessage());
                    }
                    // Closes the dialog after every outcome, including an exception thrown by
                    // insert or a setter.
                    progressDialog.dismiss();
                }
            }.start();
            progressDialog.show();
        }
    }
}
