/*
 * Shows the message inbox as a list and keeps it fresh. When the last sync is stale, onStart runs
 * MsgInfo.syncMsg on a worker thread behind a progress dialog, and a main-thread Handler then
 * fills the list or shows the error; otherwise it fills the list at once. The list is backed by an
 * inner adapter that copies MsgInfo.getMsgList into its own ArrayList, and onStop drops that
 * adapter so the next start rebuilds it. A tapped row is kept in a static field, and
 * getSelectedMessage returns it after MessageViewActivity is started with the extra from=inbox.
 */
package bus.host;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.ent.MsgInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 网讯
 */
public class HomeCInboxActivity extends BusActionBarActivity {
    /**
     * Set by the list's item click just before MessageViewActivity starts. Being static, it
     * outlives this instance and stays null until the first tap.
     */
    static MsgInfo currentMessage = null;
    /**
     * Null until loadMsgList creates it and null again after onStop, which is how a restart knows
     * to reload the data.
     */
    MessageAdapter msgAdapter = null;

    /**
     * 获取当前选择的消息
     */
    public static MsgInfo getSelectedMessage() {
        return currentMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homec_list);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Date now = new Date();
        // Resyncs only when the last sync is more than 10 minutes old. Dividing by MINUTE_IN_MILLIS
        // gives whole minutes, so 10 min 59 s counts as 10 and skips the sync, while 11 min
        // triggers it.
        if ((now.getTime() - MsgInfo.getLastSync().getTime()) / DateUtils.MINUTE_IN_MILLIS > 10) {
            // One-element array so the worker thread can hand the exception text to the Handler;
            // it is written before message -1 is sent.
            final String[] errMsg = {null };
            final HomeCInboxActivity activity = this;
            // Created in onStart on the main thread, so handleMessage runs there and may touch
            // views. A what of 0 loads the list, and any other value toasts errMsg[0].
            final Handler hSync = new Handler() {               // 同步消息操作完成
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            loadMsgList();
                            break;
                        default:
                            Toast.makeText(activity, errMsg[0], Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };

            final ProgressDialog dialog = ProgressDialog.show(this, null, "正在刷新……");
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The adapter is only rebuilt when syncMsg returns more than zero and an
                        // adapter already exists; with no adapter, loadMsgList builds one
                        // afterwards anyway.
                        if (MsgInfo.syncMsg() > 0
                                && msgAdapter != null) {
                            msgAdapter.dismiss();
                            msgAdapter.initList();
                        }

                        // 同步完成
                        hSync.sendEmptyMessage(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errMsg[0] = ex.getMessage();
                        hSync.sendEmptyMessage(-1);
                    } finally {
                        dialog.dismiss();
                    }
                }
            }.start();

            dialog.show();
        } else
            loadMsgList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing and nulling the adapter here makes the next loadMsgList build a new one and
        // reread the messages.
        if (msgAdapter != null)
        {
            msgAdapter.dismiss();
            msgAdapter = null;
        }
    }

    /**
     * 显示信箱数据列表
     */
    private void loadMsgList() {
        ListView list = (ListView)findViewById(R.id.homec_list_msg);
        // An existing adapter is reused with the data it already holds, as happens after a sync
        // that found nothing new.
        if (msgAdapter == null) {
            msgAdapter = new MessageAdapter(this);
            msgAdapter.initList();
        }

        list.setAdapter(msgAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row object is stored before the viewer starts, so getSelectedMessage returns
                // it while that screen is open.
                currentMessage = (MsgInfo)msgAdapter.getItem(position);
                HomeCInboxActivity.this.startActivity(new Intent(view.getContext(),
                        MessageViewActivity.class){{this.putExtra("from", "inbox");/*来源：收件箱*/}});
            }
        });
    }

    /**
     * 信箱适配器
     */
    private class MessageAdapter extends BaseAdapter {
        List<MsgInfo> list = null;
        Activity context = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public MessageAdapter(Activity activity) {
            context = activity;
        }

        /**
         * When getMsgList returns null the list field is left as it was, so after dismiss it stays
         * null and getCount reports 0 rows.
         */
        public void initList() {
            MsgInfo[] msgs = MsgInfo.getMsgList(66045);
            if (msgs != null) {
                this.list = new ArrayList<MsgInfo>(msgs.length);
                Collections.addAll(this.list, msgs);
            }
        }

        /**
         * Empties and drops the list; getCount then returns 0 until initList runs again.
         */
        public void dismiss() {
            if (list != null) {
                this.list.clear();
                this.list = null;
            }
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions themselves, not message ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A position at or past the list end yields a null view.
            if (position < list.size()) {
                MsgInfo msg = list.get(position);
                if (convertView == null)
                    convertView = LayoutInflater.from(context).inflate(R.layout.unit_inbox_listitem, null);

                TextView titleView = (TextView)convertView.findViewById(R.id.title);
                TextView contView = (TextView)convertView.findViewById(R.id.content);
                TextView timeView= (TextView)convertView.findViewById(R.id.datetext);

                // If any setter throws, the rest of the row keeps whatever a recycled convertView
                // showed before.
                try {
                    titleView.setText(msg.getTitle());
                    // The body goes through BusUtils.emptyHtmlTag, then BusUtils.htmlDecode, and
                    // every whitespace run, newlines included, becomes one space, so "a\n\n  b"
                    // shows as "a b".
                    contView.setText(BusUtils.htmlDecode(BusUtils.emptyHtmlTag(msg.getBody())).replaceAll("\\s+", " "));
                    timeView.setText(dateFormat.format(msg.getSendTime()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // 未阅消息
                if ((msg.getStus() & 0x00000001) == 1) {
                    // The low status bit picks the colours. A stus of 3 gives 3 & 1 = 1, which
                    // means black title and body with a grey time; a stus of 2 gives 0, which puts
                    // all three in light grey 0xFFEEEEEE.
                    titleView.setTextColor(Color.BLACK);
                    contView.setTextColor(Color.BLACK);
                    timeView.setTextColor(0xFF999999);
                } else {
                    titleView.setTextColor(0xFFEEEEEE);
                    contView.setTextColor(0xFFEEEEEE);
                    timeView.setTextColor(0xFFEEEEEE);
                }

                view = convertView;
            }

            return view;
        }
    }
}
