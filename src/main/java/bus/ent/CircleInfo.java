/*
 * Models a class-circle post and syncs posts from the MBlog API into the local table behind
 * CircleTabler. syncCircleInfo asks for up to 50 posts after a point given by getLastTime.
 * getLastTime reads every stored post through getCircleInfo and takes the date part of the last
 * one's Intime. Results are written only when Status is 1, and exceptions during sync are printed
 * and swallowed.
 */
package bus.ent;

import bus.dat.CircleTabler;
import bus.dat.NetAPIQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CircleInfo{
	
	private String UserID;
	private int ID;
	private String ChildName;
	private String SchID;
	private String SchName;
	private String ClassID;
	private String ClassName;
	private String Blog;
	private int Good;
	private String[] Images;
	private String Intime;
		
	public static void syncCircleInfo(){
		try{
			NetAPIQuery netQuery = new NetAPIQuery("MBlog");
			JSONObject jres = netQuery.get("GetList", new HashMap<String,Object>(){{
				put("top", 50);
				// With no stored posts, lastTime is sent as an empty string.
				put("lastTime", getLastTime());
			}});
			if(jres.getInt("Status")==1){
				CircleTabler cdt = new CircleTabler(BusConfig.getDataConn());
				cdt.writeDatas(jres.getJSONArray("Data"));
				cdt.close();
			}
		}catch(Exception ee){ee.printStackTrace(); }		
	}
	
	public static String getLastTime(){
		String lastTime="";
		CircleInfo[] info = getCircleInfo();
		if(info!=null && info.length>0){
			// Rows come back ordered by ID ascending, so the post with the highest ID supplies the
			// time. substring(0, 10) keeps the first ten characters, for example the yyyy-MM-dd
			// part of a timestamp in that form.
			lastTime=info[info.length-1].getIntime().substring(0, 10);
		}
		return lastTime;
	}
	
	public static CircleInfo[] getCircleInfo(){
		// Returns null rather than an empty array when the table has no rows, and getLastTime
		// checks for that.
		CircleInfo result[] = null;
		//准备读取班级圈数据表
		CircleTabler cdtab = new CircleTabler(BusConfig.getDataConn());
		List<Map<String,Object>> lres = cdtab.getDatas(null, null, null, null,null, "ID asc");
		//保存并释放数据表
		cdtab.close();
		if(lres!=null && lres.size()>0){
			int iCount = lres.size();
			result= new CircleInfo[iCount];
			for(int i=0;i<iCount;i++){
				Map<String,Object> iEnt = lres.get(i);
				// Good and Images are not read from the table, so they stay 0 and null in these
				// records.
				CircleInfo cd = new CircleInfo();				
				cd.setID((Integer)iEnt.get("ID"));	
				cd.setUserID((String)iEnt.get("UserID"));
				cd.setChildName((String)iEnt.get("ChildName"));
				cd.setSchID((String)iEnt.get("SchID"));	
				cd.setSchName((String)iEnt.get("SchName"));
				cd.setClassID((String)iEnt.get("ClassID"));
				cd.setClassName((String)iEnt.get("ClassName"));
				cd.setBlog((String)iEnt.get("Blog"));
				cd.setIntime((String)iEnt.get("Intime"));
				result[i] = cd;
			}
		}		
		return result;
	}
	
	public String getUserID() {
		return UserID;
	}
	public void setUserID(String userID) {
		UserID = userID;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getChildName() {
		return ChildName;
	}
	public void setChildName(String childName) {
		ChildName = childName;
	}
	public String getSchID() {
		return SchID;
	}
	public void setSchID(String schID) {
		SchID = schID;
	}
	public String getSchName() {
		return SchName;
	}
	public void setSchName(String schName) {
		SchName = schName;
	}
	public String getClassID() {
		return ClassID;
	}
	public void setClassID(String classID) {
		ClassID = classID;
	}
	public String getClassName() {
		return ClassName;
	}
	public void setClassName(String className) {
		ClassName = className;
	}
	public String getBlog() {
		return Blog;
	}
	public void setBlog(String blog) {
		Blog = blog;
	}
	public int getGood() {
		return Good;
	}
	public void setGood(int good) {
		Good = good;
	}
	public String[] getImages() {
		return Images;
	}
	public void setImages(String[] images) {
		Images = images;
	}
	public String getIntime() {
		return Intime;
	}
	public void setIntime(String intime) {
		Intime = intime;
	}
}
