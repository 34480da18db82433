/*
 * Models a child record and keeps the local child table in step with the Student network API.
 * Reads go through ChildsTabler: one row by id in the constructor, or every row ordered by snum in
 * getChilds. syncChildrenInfo replaces the table with the list for the current class term. update
 * sends this object's fields to the Edit endpoint and then writes a fresh term list back. A
 * per-user timestamp in the sp_child preferences records when a child sync last ran.
 */
package bus.ent;

import android.content.Context;
import android.content.SharedPreferences;

import bus.dat.BusUtils;
import bus.dat.ChildsTabler;
import bus.dat.NetAPIQuery;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小孩信息
 * */
public class ChildInfo
{
	/**默认构造方法*/
	private ChildInfo() {}
	/**构造方法
	 * @param childId 小孩的id
	 */
	public ChildInfo(int childId){
		//准备读取小孩数据表
		ChildsTabler cdtab = new ChildsTabler(BusConfig.getDataConn());
		// Only the first matching row is used. With no match, the fields keep their defaults: id
		// 0, empty strings, sex None and the construction time for both dates.
		List<Map<String,Object>> lres = cdtab.getDatas(null, "id=?", new String[]{String.valueOf(childId)},null, null, null);
		if(lres!=null && lres.size()>0){
			//取第一个
			Map<String,Object> first = lres.get(0);

			// Columns are cast straight to their types, so a null or differently typed column
			// throws ClassCastException or NullPointerException. readCell already parses the
			// datetime columns into Date.
			setId((Integer)first.get("id"));
			setGMobile((String)first.get("mobile"));
			setStuNumber((String)first.get("snum"));
			setName((String)first.get("cname"));
			// bog is used as an index into PersonSex.values(), so a stored 0 maps to the first
			// constant and an out-of-range value throws ArrayIndexOutOfBoundsException.
			setSex(PersonSex.values()[(Integer)first.get("bog")]);
			// Stored timestamps use 'T' between date and time; readCell parses either separator, and
			// update sends 'T' back.
			setBirthDay((Date)first.get("birth"));
			setNickName((String)first.get("nick"));
			setSchId((Integer)first.get("schid"));
			setClassId((Integer)first.get("classid"));
			setTermId((Integer)first.get("termid"));
			setStus((Integer)first.get("stus"));
			setIntime((Date)first.get("intime"));
		}
		//保存并释放数据表
		cdtab.close();
	}
	/**小孩id*/
	private int id=0;
	public int getId(){return id;}
	public void setId(int value){id = value;}
	/**学校id*/
	private int schId=0;
	public int getSchId(){return schId;}
	public void setSchId(int value){schId = value;}
	/**班级id*/
	private int classId=0;
	public int getClassId(){return classId;}
	public void setClassId(int value){classId = value;}
	/**班级阶段id*/
	private int termId=0;
	public int getTermId(){return termId;}
	public void setTermId(int value){termId = value;}
	/**学号*/
	private String stuNumber = "";
	public String getStuNumber(){return stuNumber;}
	public void setStuNumber(String value){stuNumber = value;}
	/**家长电话*/
	private String gMobile = "";
	public String getGMobile(){return gMobile;}
	public void setGMobile(String value){gMobile = value;}
	/**姓名*/
	private String name = "";
	public String getName(){return name;}
	public void setName(String value){name = value;}
	/**昵称*/
	private String nickName = "";
	public String getNickName(){return nickName;}
	public void setNickName(String value){nickName = value;}
	/**地址*/
	private String address = "";
	/**
	 * Neither read path fills address and update does not send it, so it stays empty unless a
	 * caller sets it.
	 */
	public String getAddress(){return address;}
	public void setAddress(String value){address = value;}
	/**性别*/
	private PersonSex sex = PersonSex.None;
	public PersonSex getSex(){return sex;}
	public void setSex(PersonSex value){sex = value;}
	/**生日*/
	private Date birthDay= new Date();
	public Date getBirthDay(){return birthDay;}
	public void setBirthDay(Date value){birthDay = value;}
	/**状态*/
	private int stus = 0;
	public int getStus(){return stus;}
	public void setStus(int value){stus = value;}
	/**加入时间*/
	private Date intime = new Date();
	public Date getIntime(){return intime;}
	public void setIntime(Date value){intime = value;}
	/**
	 * 获取本地保存的所有小孩
	 */
	public static ChildInfo[] getChilds() {
		// Starts as an empty array, so callers get length 0 rather than null when the table has no
		// rows. BusConfig.getChilds and CheckingInfo both test that length.
		ChildInfo result [] = {};
		//准备读取小孩数据表
		ChildsTabler cdtab = new ChildsTabler(BusConfig.getDataConn());
		List<Map<String,Object>> lres = cdtab.getDatas(null, null, null, null,null, "snum asc");
		//保存并释放数据表
		cdtab.close();
		if(lres!=null && lres.size()>0){
			int iCount = lres.size();
			result = new ChildInfo[iCount];
			for(int i=0;i<iCount;i++){
				Map<String,Object> iEnt = lres.get(i);
				ChildInfo cd = new ChildInfo();
				cd.setId((Integer)iEnt.get("id"));
				cd.setGMobile((String)iEnt.get("mobile"));
				cd.setStuNumber((String)iEnt.get("snum"));	
				cd.setName((String)iEnt.get("cname"));
				// Uses the same column mappings as the constructor, including the index lookup for
				// bog.
				cd.setSex(PersonSex.values()[(Integer)iEnt.get("bog")]);
				// readCell returns birth and intime as Date, as in the constructor.
				cd.setBirthDay((Date)iEnt.get("birth"));
				cd.setNickName((String)iEnt.get("nick"));
				cd.setSchId((Integer)iEnt.get("schid"));
				cd.setClassId((Integer)iEnt.get("classid"));
				cd.setTermId((Integer)iEnt.get("termid"));
				cd.setStus((Integer)iEnt.get("stus"));
				cd.setIntime((Date)iEnt.get("intime"));
				result[i]=cd;
			}
		}
		return result;
	}
	/**
	 * 保存上次更新孩子信息的时间，防止短时间内重复请求
	 */
	private static String c_spUserKey="lastsync_u";
	public static Date getLastSync(int userid){
		SharedPreferences sp = BusConfig.getSharedPreferences("sp_child", Context.MODE_PRIVATE);
		// Returns the epoch when no sync has been recorded for this user.
		return new Date(sp.getLong(c_spUserKey+userid, 0));
	}
	public static void setLastSyncNow(int userid){
		SharedPreferences sp = BusConfig.getSharedPreferences("sp_child", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed=sp.edit();
		ed.putLong(c_spUserKey+userid, new Date().getTime());
		ed.commit();
	}
	/**
	 * 从网络上同步孩子数据
	 */
	public static void syncChildrenInfo(){
		try{
			NetAPIQuery netQuery = new NetAPIQuery("Student");
			JSONObject jstuData = netQuery.get("GetList", new HashMap<String,Object>(){
				{put("termid", BusConfig.getClassInfo().getTermId());}
			});
			// Only a Status of 1 clears the table with resetData and rewrites it from Data. Any
			// other status leaves the old rows in place.
			if(jstuData.getInt("Status")==1){
				ChildsTabler cdt = new ChildsTabler(BusConfig.getDataConn());
				cdt.resetData();
				cdt.writeDatas(jstuData.getJSONArray("Data"));
				cdt.close();
			}
			// The timestamp is stored whenever the requests return without throwing, even if
			// Status was not 1. An exception skips it.
			ChildInfo.setLastSyncNow(BusConfig.getUser().getId());
		}catch(Exception ee){ee.printStackTrace(); }		
	}
	
	/**
	 * Sends every field except address to the Edit endpoint. When Edit reports Status 1, it
	 * fetches the term's list and writes it into the local table. Returns true only if both calls
	 * report Status 1. JSON and encoding exceptions are swallowed and give false.
	 */
	public boolean update(){
		boolean result = false;
		try{
			//获取网络接口数据
			NetAPIQuery netQuery = new NetAPIQuery("Student");			
			final ChildInfo info = this;
			//准备编辑的数据
			JSONObject jres = netQuery.get("Edit", new HashMap<String,Object>(){
				{
					put("id",info.getId());
					put("mobile",info.getGMobile());
					put("snum",info.getStuNumber());
					put("cname",info.getName());
					// Sex is sent as its enum ordinal, the same index the read paths use to map
					// bog back to PersonSex.
					put("bog",PersonSex.valueOf(info.getSex().toString()).ordinal());
					put("birth",BusUtils.dateToString(info.getBirthDay()).replace(" ", "T"));
					put("nick",info.getNickName());
					put("schid",info.getSchId());
					put("classid",info.getClassId());
					put("termid",info.getTermId());
					put("stus",info.getStus());
				}
			});
			if(jres!=null && jres.getInt("Status")==1){
				//成功修改 - 把服务端的数据写入本地数据库
				ChildsTabler childsTabler = new ChildsTabler(BusConfig.getDataConn());
				// Unlike syncChildrenInfo, this path writes the fetched list without calling
				// resetData first.
				JSONObject jres1 = netQuery.get("GetList", new HashMap<String,Object>(){
					{
						put("termid",info.getTermId());
					}
				});
				if(jres1.getInt("Status")==1){
					JSONArray jsonarray = (JSONArray)jres1.get("Data");								
					childsTabler.writeDatas(jsonarray);
					childsTabler.close();
					result = true;
				}
			}
		}catch(JSONException e){ 
		}catch (UnsupportedEncodingException e) {
		}
		return result;
	}
}
