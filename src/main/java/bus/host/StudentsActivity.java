/*
 * Lists the class's children from BusConfig with name, student number and parent mobile. A tapped
 * row opens EditStudentActivity with its position as "which". When the editor returns result code
 * 1, showChildren reloads and rebuilds the list.
 */
package bus.host;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.uiass.BusHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class StudentsActivity extends BusActionBarActivity {
	
	ChildInfo[] mChilds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_students);
		
		showChildren();
	}
	
	public void showChildren(){
		mChilds=BusConfig.getChilds();
		// With no children the list gets no adapter and no click handler.
		if(mChilds!=null){
			final ListView list=(ListView)findViewById(R.id.list_students);
			ArrayList<HashMap<String,String>> rows
			=new ArrayList<HashMap<String,String>>(mChilds.length);
			for(ChildInfo cd:mChilds){
				HashMap<String,String> row=new HashMap<String,String>(3);
				row.put("name", cd.getName());
				row.put("snum", String.format(" (学号 : %1$s)", cd.getStuNumber()));
				row.put("mobi", String.format("家长手机 : %1$s", cd.getGMobile()));
				rows.add(row);
			}
			// The keys name, snum and mobi map in order onto the three label views of each row.
			list.setAdapter(new SimpleAdapter(this, rows
					, R.layout.unit_student_item, new String[]{"name","snum","mobi"}
					, new int[]{R.id.lab_stu_name,R.id.lab_snum,R.id.lab_mobile}));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Request code 1; onActivityResult checks only the result code, not this
					// request code.
					startActivityForResult(new Intent(StudentsActivity.this
							, EditStudentActivity.class){{ putExtra("which",position); }}, 1);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==1){
			showChildren();
		}
	}
	
	/**
	 * Shows the passed string as a toast for what 0 and ignores every other code.
	 */
	BusHandler toastHandler=new BusHandler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(StudentsActivity.this, getArgString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
}
