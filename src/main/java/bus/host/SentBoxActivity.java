/*
 * Lists sent messages and opens the tapped one in MessageViewActivity. The adapter is loaded from
 * MsgInfo.getMsgList(2048) in onStart and dropped in onStop, so each return to the screen reloads
 * the list. A click stores the message in the static currentMessage, read back through
 * getSelectedMessage, and starts the viewer with "from" set to "sent". The create menu item opens
 * SendMessageActivity in normal message mode.
 */
package bus.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bus.ent.MsgInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SentBoxActivity extends BusActionBarActivity {
	
	/**
	 * Returns the message last clicked in any instance, or null before the first click.
	 */
	public static MsgInfo getSelectedMessage(){
		return currentMessage;
	}
	
	static MsgInfo currentMessage=null;
	SentMessageAdapter msgAdapter=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homec_list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_create, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.action_create){
			Intent intent=new Intent(this, SendMessageActivity.class);
			intent.putExtra("sms", false);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadMsgList();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears and drops the adapter so the next onStart builds and loads a fresh one.
		if(msgAdapter!=null){
			msgAdapter.dismiss();
			msgAdapter=null;
		}
	}
	
	private void loadMsgList(){
		final ListView list=(ListView)findViewById(R.id.homec_list_msg);
		// msgAdapter is null on the first start and after every onStop, so initList runs on each
		// start.
		if(msgAdapter==null){
			msgAdapter=new SentMessageAdapter(this);
			msgAdapter.initList();
		}
		list.setAdapter(msgAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored before the viewer starts, so the viewer finds it through
				// getSelectedMessage.
				currentMessage=(MsgInfo)msgAdapter.getItem(position);
				Intent intent=new Intent(list.getContext(),MessageViewActivity.class);
				intent.putExtra("from", "sent");
				startActivity(intent);
			}
		});
	}
	
	private class SentMessageAdapter extends BaseAdapter{

		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<MsgInfo> list=null;
		Activity context=null;
		public SentMessageAdapter(Activity activity) {
			context=activity;
		}
		
		public void initList(){
			MsgInfo[] msgs=MsgInfo.getMsgList(2048);
			// A null result becomes an empty list, so getCount returns 0 instead of failing.
			if(msgs!=null){
				list=new ArrayList<MsgInfo>(msgs.length);
				Collections.addAll(list, msgs);
			}else{
				list=new ArrayList<MsgInfo>(0);
			}
		}
		
		public void dismiss(){
			if(list!=null){
				list.clear();
				list=null;
			}
		}
		
		/**
		 * Reloads by clearing the list and then calling initList again.
		 */
		public void refresh(){
			dismiss();
			initList();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			// A position past the end gives null instead of an index error.
			return position<list.size()?list.get(position):null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if(pos>=list.size()) return null;
			MsgInfo msg=list.get(pos);
			// A recycled row is reused; a new one is inflated only when none is given.
			if(convertView==null)
			convertView=LayoutInflater.from(context).inflate(R.layout.unit_inbox_listitem, null);
			TextView titleView=(TextView)convertView.findViewById(R.id.title);
			TextView contView=(TextView)convertView.findViewById(R.id.content);
			TextView timeView=(TextView)convertView.findViewById(R.id.datetext);
			// An error while filling the row is printed, and the row is returned with whatever
			// fields were already set.
			try {
				titleView.setText(msg.getTitle());
				contView.setText(msg.getBody());
				timeView.setText(dateFormat.format(msg.getSendTime()));
			} catch (Exception e) {
				e.printStackTrace();
			}		
			return convertView;
		}
		
	}

}
