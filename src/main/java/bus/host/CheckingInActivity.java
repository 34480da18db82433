/*
 * Lists attendance entry and leave times with a footer of totals. Under LoginType 2 there is one
 * row per child for a day; otherwise there is one row per stored record, labelled by its date.
 * Each time the list is built, getCheckingInfo shows the stored records and starts a background
 * sync for that date. When the sync ends, the list is rebuilt once more from the stored records
 * with the synced flag set, so no further sync starts. Under LoginType 2 a menu item opens a date
 * picker, and the chosen date rebuilds the list.
 */
package bus.host;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bus.ent.BusConfig;
import bus.ent.CheckingInfo;
import bus.ent.ChildInfo;
import bus.uiass.BusHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckingInActivity extends BusActionBarActivity {
	private Calendar calendar = Calendar.getInstance();
	private int mYear = calendar.get(Calendar.YEAR);
	private int mMonth = calendar.get(Calendar.MONTH);
	private int mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
	/**
	 * dateFormat also assigns thisDay; Calendar.MONTH is zero-based, hence the +1.
	 */
	private String thisDay = dateFormat(mYear, mMonth + 1, mDayOfMonth);
	private int childrenCount = 0;
	/**
	 * Count of rows with a non-empty entry time, reset in dataAdapter and raised in getData.
	 */
	private int sd = 0;
	// True while the list is built again after a sync, from the stored clocks alone.
	private boolean synced = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checking_in);

		// 实时同步，获取当日考勤信息
		final ProgressDialog progressDialog = ProgressDialog.show(this,
				"考勤信息实时同步", "请稍后……");
		// This sync runs alongside the one that getCheckingInfo starts for the same day.
		new Thread(new Runnable() {
			public void run() {
				CheckingInfo.syncCheckingInfo(thisDay);
				progressDialog.dismiss();
			}
		}).start();
		// The handler's sendAndPassString is overridden to build the list at once on this thread
		// rather than posting a message.
		mHandler.sendAndPassString(0, thisDay);
		progressDialog.show();
	}

	BusHandler mHandler = new BusHandler() {
		// Codes 0 and 1 rebuild the list for the passed date string; any other code only shows a
		// toast.
		public void sendAndPassString(int what, String str) {
			switch (what) {
			case 0:
			case 1:
				dataAdapter(str);
				break;
			default:
				Toast.makeText(CheckingInActivity.this,
						"what(" + what + ") and str(" + str + ") is missing",
						Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	private void dataAdapter(final String selection) {
		final ListView checkingListView = ((ListView) findViewById(R.id.checking_in));
		// Reset before getData counts, so the footer shows this build's total rather than a sum
		// over builds.
		sd = 0;
		final SimpleAdapter sda = new SimpleAdapter(
				checkingListView.getContext(), getData(selection),
				R.layout.checking_in_item, new String[] { "name", "snum",
						"Enter", "Leave" }, new int[] { R.id.name, R.id.snum,
						R.id.Enter, R.id.Leave });
		// Runs after getData has set childrenCount and sd.
		footView();
		((ListView) findViewById(R.id.checking_in)).setAdapter(sda);
	}

	private void footView() {
		TextView YD = (TextView) findViewById(R.id.checking_YD);
		TextView SD = (TextView) findViewById(R.id.checking_SD);
		TextView QX = (TextView) findViewById(R.id.checking_QX);
		if (BusConfig.LoginType == 2) {
			YD.setText(childrenCount + "人");
			SD.setText(sd + "人");
			// Absent is rows minus rows with an entry time, e.g. 30 children with 26 entries shows
			// 4.
			QX.setText((childrenCount - sd) + "人");
		} else {
			YD.setText(childrenCount + "天");
			SD.setText(sd + "天");
			QX.setText((childrenCount - sd) + "天");
		}
	}

	private ArrayList<CheckingInfo> getCheckingInfo(final String selection) {
		final ArrayList<CheckingInfo> checkingInfos = CheckingInfo
				.getCheckingInfo(selection);
		// During the rebuild that follows a sync, no new sync is started; without this check each
		// rebuild would start another sync.
		if (synced)
			return checkingInfos;
		final ProgressDialog progressDialog = ProgressDialog.show(this, "考勤信息同步",
				"同步" + selection + ",请稍后……");
		new Thread(new Runnable() {
			public void run() {
				CheckingInfo.syncCheckingInfo(selection);
				// 同步结束后回到界面线程，用已保存的考勤重建列表
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						// synced is true only around this synchronous rebuild on the UI thread and
						// is cleared right after it.
						synced = true;
						dataAdapter(selection);
						synced = false;
					}
				});
			}
		}).start();
		progressDialog.show();
		// The stored clocks show until the sync ends.
		return checkingInfos;
	}

	/**
	 * List里面包含许多Map
	 */
	private List<Map<String, Object>> getData(final String selection) {
		final ChildInfo[] children = BusConfig.getChilds();
		final ArrayList<CheckingInfo> checkingInfos = getCheckingInfo(selection);

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// One row per child: each child takes the first record whose student id, parsed as an
		// integer, equals its id, and a child with no record gets the placeholder for both times.
		if (BusConfig.LoginType == 2) {
			childrenCount = children.length;
			for (ChildInfo childInfo : children) {
				CheckingInfo minfo = null;
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("name", childInfo.getName());
				map.put("snum", childInfo.getStuNumber());
				for (CheckingInfo info : checkingInfos) {
					// A student id that is not numeric makes Integer.valueOf throw.
					if (childInfo.getId() != Integer.valueOf(info
							.getStudentID()))
						continue;
					else {
						map.put("Leave",
								(info.getLeave() != null && !info.getLeave()
										.equals("")) ? info.getLeave() : "暂无数据");
						map.put("Enter",
								(info.getEnter() != null && !info.getEnter()
										.equals("")) ? info.getEnter() : "暂无数据");
						minfo = info;
						if (info.getEnter() != null
								&& !info.getEnter().equals(""))
							sd++;
						break;
					}
				}
				if (minfo != null)
					checkingInfos.remove(minfo);
				else {
					map.put("Leave", "暂无数据");
					map.put("Enter", "暂无数据");
				}
				result.add(map);
			}
		} else {
			// The total is the number of records, one row each.
			childrenCount = checkingInfos.size();
			for (CheckingInfo info : checkingInfos) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", info.getDate());
				map.put("Leave",
						(info.getLeave() != null && !info.getLeave().equals("")) ? info
								.getLeave() : "暂无数据");
				map.put("Enter",
						(info.getEnter() != null && !info.getEnter().equals("")) ? info
								.getEnter() : "暂无数据");
				if (info.getEnter() != null && !info.getEnter().equals(""))
					sd++;
				result.add(map);
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (BusConfig.LoginType == 2)
			getMenuInflater().inflate(R.menu.checking_in, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean result = false;
		switch (item.getItemId()) {
		// Falls through to default, which does nothing more; the method returns false in every
		// case.
		case R.id.checking_filter:
			showDatePickerDialog();
		default:
			break;
		}
		return result;
	}

	private String dateFormat(int y, int m, int d) {
		// Pads each part below 10 with a zero, so month 3 and day 12 give "-03-12"; the result is
		// also stored in thisDay.
		return thisDay = new StringBuilder().append(y < 10 ? "0" + y : y)
				.append("-").append(m < 10 ? "0" + m : m).append("-")
				.append(d < 10 ? "0" + d : d).toString();
	}

	private void showDatePickerDialog() {
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month,
					int dayOfMonth) {
				mYear = year;
				mMonth = month;
				mDayOfMonth = dayOfMonth;
				// The picker's month is zero-based, so 1 is added for the string, while mMonth
				// keeps the zero-based value the dialog reopens with.
				thisDay = dateFormat(year, month + 1, dayOfMonth);
				Toast.makeText(CheckingInActivity.this, thisDay,
						Toast.LENGTH_LONG).show();
				// Code 1 rebuilds the list for the picked day, which also starts a sync for it.
				mHandler.sendAndPassString(1, thisDay);
			}
		};
		final DatePickerDialog dialog = new DatePickerDialog(
				CheckingInActivity.this, dateListener, mYear, mMonth,
				mDayOfMonth);
		dialog.setTitle("请选择要查询的日期");
		dialog.show();
	}

}
