/*
 * Edits one child from BusConfig.getChilds(), chosen by the "which" extra, using text fields and a
 * sex spinner. Edits set isChanged. The save button copies every field into the ChildInfo, then
 * calls its update on a background thread under a progress dialog; on success it returns result
 * code 1 and finishes. When isChanged is false, save only toasts that nothing changed. Toasts go
 * through toastHandler's sendAndPassString, including those from the save thread.
 */
package bus.host;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.PersonSex;
import bus.uiass.BusHandler;

import java.util.ArrayList;
import java.util.Collections;

public class EditStudentActivity extends BusActionBarActivity {
	private ChildInfo child;
	private Intent intent;
	/**
	 * Set by any text edit and by the spinner listener; read only when save is pressed.
	 */
	private Boolean isChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_student);
		intent = this.getIntent();
		// Index 0 is used when the extra is missing.
		int childIndex = intent.getIntExtra("which", 0);
		child = BusConfig.getChilds()[childIndex];
		initInof(child);
		
		findViewById(R.id.st_btn_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSaveClick(v);
			}
		});
	}

	private void initInof(ChildInfo mchild) {
		final EditText name = ((EditText) findViewById(R.id.st_txt_name));
		// Each field is filled before its watcher is added, so the initial text does not set
		// isChanged.
		name.setText(mchild.getName());
		name.addTextChangedListener(getOnTextChangedLinistener());
		
		final EditText address = ((EditText) findViewById(R.id.st_txt_addr));
		address.setText(mchild.getAddress());
		address.addTextChangedListener(getOnTextChangedLinistener());
		
		final EditText mobile = ((EditText) findViewById(R.id.st_txt_mobile));
		mobile.setText(mchild.getGMobile());
		mobile.addTextChangedListener(getOnTextChangedLinistener());
		
		final EditText stuNumber = ((EditText) findViewById(R.id.st_txt_num));
		stuNumber.setText(mchild.getStuNumber());
		stuNumber.addTextChangedListener(getOnTextChangedLinistener());
		
		ArrayList<String> arrayList = new ArrayList<String>(3);
		Collections.addAll(arrayList, getResources().getStringArray(R.array.sa_bogs));
		Spinner bog = (Spinner) findViewById(R.id.st_spn_bog);
		bog.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayList));
		// The stored sex name is mapped to its PersonSex ordinal, which is used as the spinner
		// position, so R.array.sa_bogs must list its items in enum order.
		final int sex = PersonSex.valueOf(mchild.getSex().toString()).ordinal();
		bog.setSelection(sex);
		bog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Compares with the child's original sex; choosing that value again sets isChanged
				// back to false.
				if (sex != position) {
					isChanged = true;
				}else{
					isChanged = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private TextWatcher getOnTextChangedLinistener(){
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Fires on every edit, even one that restores the original text.
				isChanged = true;
			}
		};
	}

	BusHandler toastHandler = new BusHandler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the string passed with sendAndPassString.
			case 0:
				Toast.makeText(EditStudentActivity.this, getArgString(), Toast.LENGTH_LONG).show();;
				break;

			default:
				break;
			}
		}
	};
	private void onSaveClick(View v){
		if(isChanged){
			//修改以后要保存
			child.setAddress(((EditText)findViewById(R.id.st_txt_addr)).getText().toString());
			child.setName(((EditText) findViewById(R.id.st_txt_name)).getText().toString());
			child.setGMobile(((EditText)findViewById(R.id.st_txt_mobile)).getText().toString());
			child.setStuNumber(((EditText)findViewById(R.id.st_txt_num)).getText().toString());
			final Spinner spn = (Spinner) findViewById(R.id.st_spn_bog);
			int sex = spn.getSelectedItemPosition();
			// The spinner position maps straight back to the enum constant with that ordinal.
			child.setSex(PersonSex.values()[sex]);
			final ProgressDialog prodialog = ProgressDialog.show(EditStudentActivity.this, "修改学生资料", "正在提交学生数据……");
			new Thread(){

				@Override
				public void run() {
					// update runs off the UI thread; its result decides between finishing and
					// staying with a failure toast.
					boolean isSussess = child.update();   //更新完成
					prodialog.dismiss();
					if (isSussess) {
						toastHandler.sendAndPassString(0, "修改成功");
						// Returns the same intent that started the activity, with result code 1.
						setResult(1, intent);
						finish();
					}else {
						toastHandler.sendAndPassString(0, "修改学生信息失败");
					}
				}
				
			}.start();
			prodialog.show();
		}else{
			toastHandler.sendAndPassString(0, "没有做任何更改");
			return ;
		}
	}
}
