/*
 * Shows the class's students in a checkable dialog list and hands the ticked ones back to the
 * caller. Each onStart reloads the students from BusConfig and builds the list at once, with no
 * network fetch. getDatas turns each student into a row map after a leading whole-class row of id
 * 0. Checkbox listeners write check state into those maps and getSelects reads it back. OK reports
 * result 1 to the listener, and cancelling reports 0 through its onCancel.
 */
package bus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.host.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectStudentDialog extends Dialog {
	OnDialogResultListener resultListener;
	/**
	 * Static, but overwritten on every onStart, so the list is built from BusConfig's current
	 * data.
	 */
	static ChildInfo[] mStudents;
	List<Map<String, Object>> mBindlist;

	/**
	 * The listener doubles as the cancel listener, so cancelling yields onResult with 0.
	 */
	public SelectStudentDialog(Context context, boolean cancelable,
			OnDialogResultListener cancelListener) {
		super(context, cancelable, cancelListener);
		resultListener = null;
		this.setContentView(R.layout.dialog_selectcontacts);
		resultListener = cancelListener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Must come before loadStudents, whose getDatas sizes and fills the rows from this array.
		mStudents = BusConfig.getChilds();
		loadStudents();
		this.setTitle("选择学生");
	}

	private void loadStudents() {
		final ListView list = (ListView) findViewById(R.id.list_contacts);
		SimpleAdapter adapter = new SimpleAdapter(getContext(), getDatas(),
				R.layout.unit_contact_item, new String[] { "name", "subname",
						"num", "chk" }, new int[] { R.id.contact_name,
						R.id.contact_subname, R.id.contact_num, R.id.chk_selected }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_selected);
				final View view_ = view;
				// The listener is attached once per checkbox; a reused view is only retagged.
				if (checkBox.getTag() == null) {
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
							Map<String, Object> row = (Map<String, Object>) checkBox.getTag();
							int pos = SelectStudentDialog.this.mBindlist.indexOf(row);
							if (isChecked) {
								view_.setBackgroundColor(0x99ecfaeb);
							} else {
								view_.setBackgroundColor(0x66ffffff);
							}
							TextView vName = (TextView) view_.findViewById(R.id.contact_name);
							TextView vNum = (TextView) view_.findViewById(R.id.contact_num);
							// Reused views fire this listener while SimpleAdapter rebinds them,
							// before the tag moves to the new row. The text check then fails, and
							// the previous row's map keeps its state.
							if (vName.getText().equals(row.get("name").toString()) &&
									vNum.getText().equals(row.get("num").toString())) {
								row.put("chk", isChecked);
								//全选规则
								if (pos == 0) {
									// Row 0 is the whole-class row: its state is copied to every
									// student row and the adapter is reset so visible rows rebind.
									// Example: with 30 students, clearing row 0 sets chk false on
									// rows 1 to 30.
									for(int i = 1; i<mBindlist.size(); ++i) {
										row = mBindlist.get(i);
										row.put("chk", isChecked);
									}
									ListAdapter adapter = list.getAdapter();
									list.setAdapter(null);
									list.setAdapter(adapter);
								}
							}
                        }
					});
				}
				// Tagging after the bind keeps later clicks aimed at this row's map.
				checkBox.setTag(SelectStudentDialog.this.mBindlist.get(position));
				// The colour follows the bound check state, so a reused view does not keep another
				// row's highlight.
				boolean checked = checkBox.isChecked();
				if (checked)
					view.setBackgroundColor(0x99ecfaeb);
				else
					view.setBackgroundColor(0x66ffffff);
				return view;
			}
		};
		list.setAdapter(adapter);
		findViewById(R.id.lab_syncing).setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		// A tap on the row flips the checkbox and so runs its listener.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CheckBox chk = (CheckBox) view
						.findViewById(R.id.chk_selected);
				chk.setChecked(!chk.isChecked());
			}
		});
		Button btn = (Button) findViewById(R.id.btn_ok);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOK(v);
			}
		});
	}
	
	private List<Map<String, Object>> getDatas() {
		// Rebuilt on each load, so every row starts unticked.
		mBindlist = new ArrayList<Map<String, Object>>(mStudents.length);
		Map<String, Object> map_all = new HashMap<String, Object>(4) {{
			put("name", " 全 班");
			put("subname", "");
			put("num", "");
			put("chk", false);
			put("id", 0);
		}};
		mBindlist.add(map_all);
		for (ChildInfo ci : mStudents) {
			Map<String, Object> map = new HashMap<String, Object>(4);
			String name = ci.getName();
			String subName = String.format("(学号：%s)", ci.getStuNumber());
			// A getGMobile value that is null, empty or the text null is shown as a placeholder.
			String num = ci.getGMobile() == null ? "" : ci.getGMobile();
			if (num.equals("null") || num.equals(""))
				num = "(未填写家长电话)";
			
			map.put("name", name);
			map.put("subname", subName);
			map.put("num", num);
			map.put("chk", false);
			map.put("id", ci.getId());
			mBindlist.add(map);
		}
		return mBindlist;
	}
	
	/**
	 * Returns ticked students in list order, skipping row 0 by its id of 0; requires loadStudents
	 * to have set mBindlist.
	 */
	public ChildInfo[] getSelects() {
		ArrayList<ChildInfo> studentList = new ArrayList<ChildInfo>(mStudents.length);
		Map<String, Object> map;
		int id;
		for (Iterator<Map<String, Object>> it = mBindlist.iterator(); it.hasNext();) {
			map = it.next();
			id = (Integer) map.get("id");
			if ((Boolean) map.get("chk") && id > 0)
				studentList.add(getChildById(id));
		}
		ChildInfo[] result = new ChildInfo[studentList.size()];
		int i = 0;
		for (Iterator<ChildInfo> it = studentList.iterator(); it.hasNext(); ++i)
			result[i] = it.next();
		return result;
	}
	
	/**
	 * Returns null when no student has the id, and getSelects keeps that null in its result.
	 */
	private ChildInfo getChildById(int id) {
		for (ChildInfo ci : mStudents) {
			if (ci.getId() == id)
				return ci;
		}
		return null;
	}

	/**
	 * Result 1 is reported before the dialog closes.
	 */
	private void onClickOK(View view) {
		resultListener.onResult(this, 1);
		dismiss();
	}
}
