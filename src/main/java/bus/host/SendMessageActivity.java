/*
 * Composes a message or SMS to contacts picked in a dialog and sends it on a worker thread. Grey
 * text acts as a placeholder: textFocusListener swaps between the placeholder and real input on
 * focus, and the send path and the SMS toggle both treat a field whose colour is textColorTip as
 * empty. The sms flag starts from the intent and then follows the checkbox. It decides whether the
 * title is hidden and fixed to an SMS marker. mSelectContacts is filled from SelectContactDialog,
 * shown by setGridData, and loses an entry when that grid item is tapped.
 */
package bus.host;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.dialog.OnDialogResultListener;
import bus.dialog.SelectContactDialog;
import bus.ent.BusConfig;
import bus.ent.ContactInfo;
import bus.ent.MsgInfo;

import java.util.ArrayList;

public class SendMessageActivity extends BusActionBarActivity {

	boolean sms=false;
	/**
	 * The placeholder that textFocusListener restores in an empty memo field; it switches with SMS
	 * mode.
	 */
	String memoTipText="请输入消息内容";
	/**
	 * Positions here match grid positions, because setGridData rebuilds the adapter from this list
	 * in order.
	 */
	ArrayList<ContactInfo> mSelectContacts=new ArrayList<ContactInfo>(30); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendmessage);
		Intent intent=getIntent();
		if(intent!=null){
			sms=intent.getBooleanExtra("sms", false);
		}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		final EditText txtTitle=(EditText)findViewById(R.id.txt_send_title);
		final EditText txtMemo=(EditText)findViewById(R.id.txt_send_memo);
		txtTitle.setOnFocusChangeListener(textFocusListener);
		txtMemo.setOnFocusChangeListener(textFocusListener);
		
		final GridView grid=(GridView)findViewById(R.id.grid_contacts);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Removes the tapped contact by its position and redraws the grid from the
				// shortened list.
				mSelectContacts.remove(position);
				setGridData();
			}
		});
		
		final CheckBox chkSms=(CheckBox)findViewById(R.id.chk_sms);
		chkSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// In SMS mode the title holds a fixed marker and is hidden, so the send path sends
				// it as real text.
				sms=chkSms.isChecked();
				if(sms){
					txtTitle.setText("[短信消息]");
					txtTitle.setVisibility(View.GONE);
					memoTipText="请输入短信内容";
				}else{
					txtTitle.setText("");
					txtTitle.setVisibility(View.VISIBLE);
					memoTipText="请输入消息内容";
					txtTitle.requestFocus();
				}
				// The memo placeholder is swapped only while the field still shows grey text, so
				// typed content is kept.
				if(txtMemo.getCurrentTextColor()==textColorTip)
				txtMemo.setText(memoTipText);
			}
		});
		// The listener is already set, so checking an unchecked box here sets up the title and
		// memo the same way a tap would.
		if(sms) chkSms.setChecked(true);
		// Only teachers (login type 2) may send SMS or notify everyone
		if(BusConfig.LoginType!=2){
			CheckBox mChk;
			// Unchecking fires the listener, which sets sms back to false and restores the title
			// before the box is hidden.
			if(chkSms.isChecked()) chkSms.setChecked(false);
			mChk=(CheckBox)findViewById(R.id.chk_notify_all);
			mChk.setChecked(false);
			mChk.setVisibility(View.GONE);
			chkSms.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_send, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.action_send){
			final EditText txtTitle=(EditText)findViewById(R.id.txt_send_title);
			final EditText txtMemo=(EditText)findViewById(R.id.txt_send_memo);
			final MsgInfo msg=new MsgInfo();
			// A field that shows its grey placeholder is empty; the hidden SMS title is real text.
			msg.setTitle(txtTitle.getCurrentTextColor()==textColorTip && !sms ? "" : txtTitle.getText().toString());
			msg.setBody(txtMemo.getCurrentTextColor()==textColorTip ? "" : txtMemo.getText().toString());
			// Sets the message type to 16 when the login type is 2, otherwise to 32.
			msg.setType(BusConfig.LoginType==2 ? 16:32);
			msg.setSms(sms);
			// A one-element array lets the worker thread pass the exception text to the handler,
			// since the anonymous classes capture only final locals.
			final String[] errMsg={null};
			final Context activity=this;
			// Created on the UI thread, so handleMessage runs there and may touch the text fields.
			final Handler handler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// 0 means sent; the fields are cleared, but for the hidden SMS title. Any other
					// value shows errMsg.
					case 0:
						Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
						if(!sms) txtTitle.setText("");
						txtMemo.setText("");
						// The memo is focused first, then the title when not in SMS mode; focus
						// ends on the title for normal messages and on the memo for SMS.
						txtMemo.requestFocus();
						if(!sms){
							txtTitle.requestFocus();
						}
						break;
					default:
						Toast.makeText(activity, errMsg[0], Toast.LENGTH_LONG).show();
						break;
					}
				}
			};
			final ProgressDialog progressDialog=ProgressDialog.show(this, "消息","正在发送中……");
			Thread thread = new Thread(){
				@Override
				public void run() {
					try {
						// toArray returns Object[], so the contacts are copied into a typed array.
						// With no selection, send gets a zero-length array.
						ContactInfo[] contactInfos=new ContactInfo[mSelectContacts.size()];
						BusUtils.arrayCopy(mSelectContacts.toArray(), contactInfos , 0);
						msg.send(contactInfos);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
						errMsg[0]=e.getMessage();
						handler.sendEmptyMessage(-1);
					}
					// Reached after either outcome, so the progress dialog closes on success and
					// on any caught exception.
					progressDialog.dismiss();
				}
			};
			thread.start();
			progressDialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClickSelecContacts(View view){
		OnDialogResultListener listener=new OnDialogResultListener() {
			@Override
			public void onResult(DialogInterface dialog, int resultId) {
				// Only result 1 applies the selection, and clearing first makes the dialog's
				// choice replace the list rather than add to it.
				if(resultId==1){
					mSelectContacts.clear();
					SelectContactDialog sdia=(SelectContactDialog)dialog;
					ContactInfo[] selects=sdia.getSelects();
					for(ContactInfo ci:selects) mSelectContacts.add(ci);
					setGridData();
				}
			}
		};
		SelectContactDialog sdialog=new SelectContactDialog(this,true, listener);
		sdialog.show();
	}
	
	private void setGridData(){
		GridView grid=(GridView)findViewById(R.id.grid_contacts);
		String[] array=new String[mSelectContacts.size()];
		for(int i=0;i<array.length;i++){
			ContactInfo ci=mSelectContacts.get(i);
			String name=ci.getDisName();
			// A teacher contact whose display name is a 32-char id is shown by class name
			if(name.length()==32 && ci.getType()==2){
				name=BusConfig.getClassInfo().getName()+"老师";
			}
			array[i]=name;
		}
		grid.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1
				, android.R.id.text1, array));
	}
	
	/**
	 * Placeholder state is recognised by this colour rather than by text, so typed text equal to a
	 * placeholder still counts as input.
	 */
	final int textColorTip=Color.LTGRAY;
	final View.OnFocusChangeListener textFocusListener=new View.OnFocusChangeListener(){

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText txt=(EditText)v;
			String text=txt.getText().toString();
			// Gaining focus over grey text clears it and turns the text black. Losing focus while
			// empty brings back the grey title hint or the current memoTipText.
			if(hasFocus && txt.getCurrentTextColor()==textColorTip){
				txt.setTextColor(Color.BLACK);
				txt.setText("");
			}else if(!hasFocus && text.length()<1){
				txt.setTextColor(textColorTip);
				txt.setText(txt.getId()==R.id.txt_send_title?"请输入标题":memoTipText);
			}
		}};
		
}
