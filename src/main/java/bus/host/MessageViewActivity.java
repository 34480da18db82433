/*
 * Shows one message picked on another screen. The "from" extra decides whether it comes from
 * HomeCInboxActivity or SentBoxActivity, and later chooses the action-bar menu. Title, HTML body
 * and formatted send time fill three text views.
 */
package bus.host;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.widget.TextView;

import bus.dat.BusUtils;
import bus.ent.MsgInfo;

public class MessageViewActivity extends BusActionBarActivity {
	String from = "";

	/**查看信箱内容
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messageview);
		Intent intent=getIntent();
		if(intent!=null)
		{
			from=intent.getStringExtra("from");
			MsgInfo msgInfo=null;
			// Any value other than "inbox" reads the sent-box selection.
			if(from.equals("inbox"))
			{
				msgInfo=HomeCInboxActivity.getSelectedMessage();
			}else
			{
				msgInfo=SentBoxActivity.getSelectedMessage();
			}
			// With no selected message the three views keep their layout defaults.
			if(msgInfo!=null)
			{
				TextView title=(TextView) findViewById(R.id.title);
				TextView content=(TextView) findViewById(R.id.content);
				TextView datetext=(TextView) findViewById(R.id.datetext);
				
				title.setText(msgInfo.getTitle());
				title.setTextColor(0xFF24B1CB);
				// The body is parsed as HTML, so its tags render as formatting instead of showing
				// as text.
				content.setText(Html.fromHtml((msgInfo.getBody())));
				datetext.setText(BusUtils.dateToString(msgInfo.getSendTime(), "yyyy-MM-dd HH:mm:ss"));
				datetext.setTextColor(0xFF999999);
			}
		}
	}

	/**
	 * from is set in onCreate, which runs before the menu is built: "inbox" gives the reply menu,
	 * anything else the send menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if("inbox".equals(from))
		{
			getMenuInflater().inflate(R.menu.action_replay, menu);
		}
		else
		{
			getMenuInflater().inflate(R.menu.action_send, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

}
