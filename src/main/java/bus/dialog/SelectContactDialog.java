/*
 * Shows a checkable contact list in a dialog and hands the ticked contacts back to the caller. On
 * start it either builds the list from the static contact cache or fetches contacts on a worker
 * thread. The worker posts back to a main-thread Handler, which builds the list or shows a toast.
 * getDatas turns each contact into a row map after a leading select-all row of id 0. Checkbox
 * listeners write check state into those maps and getSelects reads it back; OK reports result 1 to
 * the listener, and cancelling reports 0 through its onCancel.
 */
package bus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.ContactInfo;
import bus.host.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectContactDialog extends Dialog {
	OnDialogResultListener resultListener;
	/**
	 * Shared by every instance, so contacts are fetched once and reused until clearCache sets this
	 * back to null.
	 */
	static ContactInfo[] mContacts;
	/**
	 * Row maps bound to the list and rebuilt by getDatas; index 0 is the select-all row and the
	 * rest follow mContacts order.
	 */
	List<Map<String, Object>> mBindlist;

	public static void clearCache() {
		mContacts = null;
	}

	/**
	 * The listener is also registered as the cancel listener, so cancelling the dialog calls
	 * onResult with 0 while OK calls it with 1.
	 */
	public SelectContactDialog(Context context, boolean cancelable,
			OnDialogResultListener cancelListener) {
		super(context, cancelable, cancelListener);
		resultListener = null;
		this.setContentView(R.layout.dialog_selectcontacts);
		resultListener = cancelListener;
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// With no cache, the list stays hidden behind the syncing label until the worker thread
		// posts back.
		if (mContacts == null) {
			// A one-element array lets the worker thread hand its error text to the handler, since
			// a captured local must be final.
			final String[] errMsg = new String[] { null };
			final Context context = getContext();
			// Created here on the UI thread, so handleMessage, and with it loadContacts and the
			// toast, runs on that thread rather than the worker. A what of 0 loads the list; any
			// other value shows errMsg.
			final Handler hSync = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						loadContacts();
						break;
					default:
						Toast.makeText(context, errMsg[0], Toast.LENGTH_SHORT)
								.show();
						break;
					}
				}
			};

			new Thread() {
				@Override
				public void run() {
					try {
						JSONObject res = new NetAPIQuery("User")
								.get("GetContacts");
						// Any status other than 1 counts as failure, with Data holding the message
						// text.
						if (res.getInt("Status") == 1) {
							JSONArray array = res.getJSONArray("Data");
							int size = array.length();
							// Cached only once every entry is read, so a failed fetch is tried again.
							ContactInfo[] contacts = new ContactInfo[size];
							for (int i = 0; i < size; ++i) {
								contacts[i] = new ContactInfo(array.getJSONObject(i));
							}
							mContacts = contacts;
							hSync.sendEmptyMessage(0);
						} else {
							errMsg[0] = res.getString("Data");
							hSync.sendEmptyMessage(-1);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						errMsg[0] = ex.getMessage();
						hSync.sendEmptyMessage(-1);
					}
				}
			}.start();
		} else
			loadContacts();
		
		this.setTitle("选择联系人");
	}

	private void loadContacts() {
		final ListView list = (ListView) findViewById(R.id.list_contacts);
		// Keys name, subname, num and chk are bound in that order to the row's three text views
		// and its checkbox; SimpleAdapter checks a Checkable view from a Boolean value.
		SimpleAdapter adapter = new SimpleAdapter(getContext(), getDatas(),
				R.layout.unit_contact_item, new String[] { "name", "subname",
						"num", "chk" }, new int[] { R.id.contact_name,
						R.id.contact_subname, R.id.contact_num, R.id.chk_selected }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk_selected);
				final View view_ = view;
				// A reused view keeps its tag, so the listener is attached only the first time a
				// checkbox is seen; later calls just retag it with the current row.
				if (checkBox.getTag() == null) {
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
							Map<String, Object> row = (Map<String, Object>) checkBox.getTag();
							int pos = SelectContactDialog.this.mBindlist.indexOf(row);
							if (isChecked) {
								view_.setBackgroundColor(0x99ecfaeb);
							} else {
								view_.setBackgroundColor(0x66ffffff);
							}
							TextView vName = (TextView) view_.findViewById(R.id.contact_name);
							TextView vNum = (TextView) view_.findViewById(R.id.contact_num);
							// While super.getView rebinds a reused view, it sets the checkbox
							// after the texts, firing this listener while the tag still points at
							// the old row. The texts then match the new row rather than the tagged
							// one, so the write is skipped and the old row's chk stays intact.
							if (vName.getText().equals(row.get("name").toString()) &&
									vNum.getText().equals(row.get("num").toString())) {
								row.put("chk", isChecked);
								//全选规则
								if (pos == 0) {
									// Row 0 is select-all: its state is copied to every contact
									// row, then the adapter is detached and reattached so visible
									// rows rebind from the maps. Example: with three contacts,
									// ticking row 0 sets chk true on rows 1 to 3.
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
				// Tagged after the bind above, so later checkbox changes update this row's map.
				checkBox.setTag(SelectContactDialog.this.mBindlist.get(position));
				// The background mirrors the bound check state, since a reused view may carry the
				// previous row's colour.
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
		// Tapping anywhere on a row toggles its checkbox, which runs the same listener.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CheckBox chk = (CheckBox) view
						.findViewById(R.id.chk_selected);
				chk.setChecked(!chk.isChecked());
			}
		});
		// The OK button appears only once the list is loaded, so getSelects is not reached through
		// it before mBindlist exists.
		Button btn = (Button) findViewById(R.id.btn_ok);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOK(v);
			}
		});
	}
	
	/**
	 * Builds a fresh row list from mContacts and replaces mBindlist, so every row starts unticked
	 * each time the list loads.
	 */
	private List<Map<String, Object>> getDatas() {
		mBindlist = new ArrayList<Map<String, Object>>(mContacts.length);
		Map<String, Object> map_all = new HashMap<String, Object>(4) {{
			put("name", " 全 选");
			put("subname", "");
			put("num", "");
			put("chk", false);
			put("id", 0);
		}};
		mBindlist.add(map_all);
		for (ContactInfo ci : mContacts) {
			Map<String, Object> map = new HashMap<String, Object>(4);
			String name = ci.getDisName();
			String subName = String.format("(学生：%s)", ci.getStuName());
			String num = ci.getMobile() == null ? "" : ci.getMobile();
			// Types 1 and 2 get a fixed role label in place of the student name; for type 2, a
			// name exactly 32 characters long is replaced by the class name from BusConfig.
			switch (ci.getType()) {
			case 1:
				subName = "(园长)";
				break;
			case 2:
				if (name.length() == 32)
					name = BusConfig.getClassInfo().getName();
				subName = "(老师)";
				break;
			default:
				break;
			}
			// A mobile that is null, empty or the text null is shown as a placeholder.
			if (num.equals("null") || num.equals(""))
				num = "(未填写联系电话)";
			map.put("name", name);
			map.put("subname", subName);
			map.put("num", num);
			map.put("chk", false);
			// id links the row back to its ContactInfo in getSelects.
			map.put("id", ci.getId());
			mBindlist.add(map);
		}
		return mBindlist;
	}
	
	/**
	 * Collects ticked rows in list order, skipping the select-all row by its id of 0, and maps
	 * each id back to a contact. Needs loadContacts to have run, since mBindlist is set there.
	 * Example: with rows 0 and 2 ticked, the result holds one contact, the second in mContacts.
	 */
	public ContactInfo[] getSelects() {
		ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>(mContacts.length);
		Map<String, Object> map;
		int id;
		for (Iterator<Map<String, Object>> it = mBindlist.iterator(); it.hasNext();) {
			map = it.next();
			id = (Integer) map.get("id");
			if ((Boolean) map.get("chk") && id > 0)
				contactList.add(getContactById(id));
		}
		ContactInfo[] result = new ContactInfo[contactList.size()];
		int i = 0;
		for (Iterator<ContactInfo> it = contactList.iterator(); it.hasNext(); ++i)
			result[i] = it.next();
		return result;
	}
	
	/**
	 * Linear search by id; returns null when no cached contact has that id, and getSelects adds
	 * that null as is.
	 */
	private ContactInfo getContactById(int id) {
		for (ContactInfo ci : mContacts) {
			if (ci.getId() == id)
				return ci;
		}
		return null;
	}

	/**
	 * Reports 1 before dismissing.
	 */
	private void onClickOK(View view) {
		resultListener.onResult(this, 1);
		dismiss();
	}
}
