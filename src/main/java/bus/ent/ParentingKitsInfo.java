/*
 * Holds one parenting article and keeps a local table of them up to date. syncParentingKitsInfo
 * asks the "Parenting" GetList API for up to 50 items after getLastTime and writes them through
 * ParentingKitsTabler. getLastTime reads the whole table through getParentingKitsInfo and takes
 * the first ten characters of the last row's Intime.
 */
package bus.ent;

import bus.dat.NetAPIQuery;
import bus.dat.ParentingKitsTabler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ParentingKitsInfo {
	private int id = 0;
	private String Biref;
	private String Img;
	private String Intime;
	private String Title;
	private String Url;

	public ParentingKitsInfo() {
	}

	public ParentingKitsInfo(int id) {
		this.id = id;
	}

	public void setBiref(String Biref) {
		this.Biref = Biref;
	}

	public void setImg(String Img) {
		this.Img = Img;
	}

	public void setTitle(String Title) {
		this.Title = Title;
	}

	public void setId(int ID) {
		this.id = ID;
	}

	public void setIntime(String Intime) {
		this.Intime = Intime;
	}

	public void setUrl(String Url) {
		this.Url = Url;
	}

	public int getId() {
		return id;
	}

	public String getBiref() {
		return Biref;
	}

	public String getImg() {
		return Img;
	}

	public String getIntime() {
		return Intime;
	}

	public String getTitle() {
		return Title;
	}

	public String getUrl() {
		return Url;
	}

	public static void syncParentingKitsInfo() {
		try {
			NetAPIQuery netQuery = new NetAPIQuery("Parenting");
			JSONObject jres = netQuery.get("GetList", new HashMap<String, Object>(1) {
				{
					put("top", 50);
					put("lastTime", ParentingKitsInfo.getLastTime());
				}
			});
			// Rows are written only when Status is 1. Any error, including a missing Status field,
			// is printed and ignored.
			if (jres.getInt("Status") == 1) {
				ParentingKitsTabler cdt = new ParentingKitsTabler(BusConfig.getDataConn());
				cdt.writeDatas(jres.getJSONArray("Data"));
				cdt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getLastTime() {
		ParentingKitsInfo[] info = getParentingKitsInfo();
		String str;
		if (info != null && info.length > 0)
			str = info[info.length-1].getIntime().substring(0, 10);
		else
			str = "";
		return str;
	}

	public static ParentingKitsInfo[] getParentingKitsInfo() {
		ParentingKitsInfo[] result = null;
		ParentingKitsTabler cdtab = new ParentingKitsTabler(BusConfig.getDataConn());
		// Reads all columns with no filter, ordered by ID ascending so that getLastTime can use
		// the final element.
		List<Map<String, Object>> rows = cdtab.getDatas(null, null, null, null, null, "ID asc");
		cdtab.close();
		// Returns null rather than an empty array when the table has no rows.
		if (rows != null && rows.size() > 0) {
			int size = rows.size();
			result = new ParentingKitsInfo[size];
			for (int i = 0; i < size; i++) {
				Map<String, Object> row = rows.get(i);
				ParentingKitsInfo cd = new ParentingKitsInfo();
				cd.setId((Integer) row.get("ID"));
				cd.setTitle((String) row.get("Title"));
				cd.setBiref((String) row.get("Biref"));
				cd.setImg((String) row.get("Img"));
				cd.setUrl((String) row.get("Url"));
				cd.setIntime((String) row.get("Intime"));
				result[i] = cd;
			}
		}
		return result;
	}
}
