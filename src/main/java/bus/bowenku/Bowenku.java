/*
 * Builds the class circle screen. It reads every saved circle row from the local circle table,
 * newest ID first, and turns each row into a CircleInfo. The list goes to MyListAdapter, which
 * turns the circles back into maps for CircleAdapter to show.
 */
package bus.bowenku;

import android.os.Bundle;
import android.widget.ListView;

import bus.dat.CircleTabler;
import bus.ent.BusConfig;
import bus.ent.CircleInfo;
import bus.host.BusActionBarActivity;
import bus.host.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 班级圈：列出本地保存的圈子，新的在前
 */
public class Bowenku extends BusActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bowenku);
		setTitle(R.string.tab_mblog);
		((ListView) findViewById(R.id.list_bowenku)).setAdapter(new MyListAdapter(this, loadCircles()));
	}

	// 表里的行转成CircleInfo，Images列读出来是JSON数组文本的字节
	private ArrayList<CircleInfo> loadCircles() {
		// The table is closed as soon as the rows are fetched, and nothing later in this method
		// reads from it.
		CircleTabler ctab = new CircleTabler(BusConfig.getDataConn());
		ArrayList<Map<String, Object>> rows = ctab.getDatas(null, null, null, null, null, "ID desc");
		ctab.close();
		ArrayList<CircleInfo> result = new ArrayList<CircleInfo>(rows.size());
		for (Map<String, Object> row : rows) {
			CircleInfo ci = new CircleInfo();
			ci.setID((Integer) row.get("ID"));
			ci.setChildName((String) row.get("ChildName"));
			ci.setBlog((String) row.get("Blog"));
			ci.setIntime((String) row.get("Intime"));
			ci.setGood((Integer) row.get("Good"));
			try {
				// Images holds JSON array text stored as bytes, decoded with the platform default
				// charset. A parse failure is only logged, so that circle is still added, with its
				// images left unset.
				JSONArray imgs = new JSONArray(new String((byte[]) row.get("Images")));
				String[] images = new String[imgs.length()];
				for (int i = 0; i < images.length; i++) {
					images[i] = imgs.getString(i);
				}
				ci.setImages(images);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result.add(ci);
		}
		return result;
	}
}
