/*
 * Lists parenting-kit rows read from the local database through ParentingKitsTabler, highest ID
 * first. The list is built at once from stored rows and rebuilt on the UI thread after a
 * background sync through ParentingKitsInfo finishes. Tapping a row opens BrowserActivity with
 * type 0 and that row's "Url".
 */
package bus.host;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import bus.dat.ParentingKitsTabler;
import bus.ent.BusConfig;
import bus.ent.ParentingKitsInfo;

import java.util.List;
import java.util.Map;

public class ParentingKitsActivity extends BusActionBarActivity {

	ListView parentKitsListView;
	/**
	 * Replaced by every getData call, which is the same list the current adapter was built from.
	 */
	private List<Map<String, Object>> parentingKits = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parenting_kits);
		parentKitsListView=(ListView)findViewById(R.id.parentingKitsList);
		// 后台同步育儿锦囊数据
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ParentingKitsInfo.syncParentingKitsInfo();
				// The rebuild touches the ListView, so it is posted back to the UI thread once
				// sync returns.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dataAdapter();
					}
				});
			}
		}).start();
		// Shows what is already stored right away, without waiting for the sync thread.
		dataAdapter();
		parentKitsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position,
					long id) {
				startActivity(new Intent(view.getContext(),BrowserActivity.class)
				{
					{
						putExtra("type", 0);
						// position indexes parentingKits, which matches the adapter rows because
						// dataAdapter builds both from one getData call.
						putExtra("url", (String)parentingKits.get(position).get("Url"));						
					}
				}
				);
			}
		});
	}
	
	private void dataAdapter()
	{
		// Keys "Title", "Intime" and "Biref" bind in order to the title, time and brief views of
		// each row.
		SimpleAdapter sda = new SimpleAdapter(parentKitsListView.getContext(),
				getData(), R.layout.parenting_kits_item, new String[] { "Title",
						"Intime","Biref" }, new int[] { R.id.parentKitsTitle,
						R.id.parentKitsTime ,R.id.parentKitsBiref});
		parentKitsListView.setAdapter(sda);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parenting_kits, menu);
		return true;
	}
	
	private List<Map<String, Object>> getData() {

		ParentingKitsTabler pt = new ParentingKitsTabler(BusConfig.getDataConn());
		// "ID desc" orders rows by ID descending, so the highest IDs appear at the top.
		parentingKits = pt.getDatas(null, null, null,null, null, "ID desc");
		return parentingKits;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
