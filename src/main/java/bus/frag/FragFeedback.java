/*
 * Collects free-text feedback and sends it to the server's User API under "FeedBack". Tapping the
 * OK button runs onSubmitClick. That method checks the length on the UI thread, shows a progress
 * dialog, then makes the request on a new thread. The thread reports the outcome to a BusHandler
 * as a code and a message. The handler clears the text box on success and toasts the message
 * either way. The host activity must be a MainActivity, because attaching sets its title.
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
 * 用户反馈界面
 */
public class FragFeedback extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_feedback, container, false);
        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick(view);
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails with a ClassCastException if the fragment is attached to any other kind
        // of activity.
        super.onAttach(activity);
        ((MainActivity)activity).setMainTitle(getString(R.string.nav_feedback));
    }

    private void onSubmitClick(final View view){
        EditText txt = (EditText) getView().findViewById(R.id.txt_feedback);
        final String feed = txt.getText().toString();
        // Length counts Java chars, including spaces, so four characters are rejected and five are
        // accepted with no request made.
        if(feed.length()<5){
            Toast.makeText(getActivity(),"请多写点内容吧",Toast.LENGTH_SHORT).show();
            return;
        }
        // 提交信息
        BusHandler handler = new BusHandler(){
            @Override
            public void handleMessage(Message msg) {
                // Only a success message carries what == 1. On failure the text is kept so the
                // user can resubmit without retyping. The screen may have been left meanwhile, so
                // the toast takes the button's context.
                if(msg.what==1 && getView()!=null){
                    EditText txt = (EditText) getView().findViewById(R.id.txt_feedback);
                    txt.setText("");
                }
                Toast.makeText(view.getContext(),getArgString(),Toast.LENGTH_SHORT).show();
            }
        };
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "用户反馈", "正在提交反馈……");

        new Thread(){
            @Override
            public void run() {
                // The request blocks, so it runs on this worker thread rather than the UI thread,
                // and its outcome reaches the screen through the handler.
                NetAPIQuery apiQuery = new NetAPIQuery("User");
                try {
                    JSONObject jres = apiQuery.get("FeedBack",new HashMap<String,Object>(3){
                        { put("client",5);
                            put("title","[安卓用户反馈]");
                            put("text",feed);
                    } });
                    // A Status of 1 means the server accepted the feedback. Any other value makes
                    // the server's Data text the message shown to the user.
                    if(jres.getInt("Status")==1) {
                        handler.sendAndPassString(1,"提交成功");
                    }else {
                        handler.sendAndPassString(0,jres.getString("Data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendAndPassString(0,e.getMessage());
                }
                // Placed after the try/catch, so the dialog closes whether the request succeeded,
                // was refused or threw.
                progressDialog.dismiss();
            }
        }.start();
        progressDialog.show();
    }
}
