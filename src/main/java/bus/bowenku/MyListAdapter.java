/*
 * Adapts a list of CircleInfo objects for CircleAdapter, which reads rows as maps keyed by the
 * same column names that Bowenku reads from the table.
 */
package bus.bowenku;

import android.content.Context;

import bus.ent.CircleInfo;
import bus.uiass.CircleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 班级圈列表：把CircleInfo转成CircleAdapter读取的行，显示和点赞都由CircleAdapter完成
 */
public class MyListAdapter extends CircleAdapter {

	public MyListAdapter(Context context, ArrayList<CircleInfo> list) {
		super(context, toRows(list));
	}

	/**
	 * This runs before the superclass constructor, so it must be static. It builds one map per
	 * circle in input order, so a newest-first list stays newest-first.
	 */
	private static List<Map<String, Object>> toRows(ArrayList<CircleInfo> list) {
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(list.size());
		for (CircleInfo ci : list) {
			HashMap<String, Object> row = new HashMap<String, Object>(6);
			row.put("ID", ci.getID());
			row.put("ChildName", ci.getChildName());
			row.put("Blog", ci.getBlog());
			row.put("Intime", ci.getIntime());
			row.put("Good", ci.getGood());
			// Images要JSON数组文本，如 ["http:\/\/host\/a.jpg"]
			String[] imgs = ci.getImages() == null ? new String[0] : ci.getImages();
			row.put("Images", new JSONArray(Arrays.asList(imgs)).toString());
			rows.add(row);
		}
		return rows;
	}
}
