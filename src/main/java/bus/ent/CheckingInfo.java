/*
 * Models one card-swipe record (student id, date, enter and leave values) and moves such records
 * between the local table behind CheckingTabler and the Student network API. syncCheckingInfo
 * downloads records and writes them into the table, and getCheckingInfo then queries it. Both
 * choose their filters by BusConfig.LoginType: 2 means one day for the whole class, and any other
 * value means a week-long window for the first linked child. Both need a database connection from
 * BusConfig, and the non-2 paths read BusConfig.getChilds().
 */
package bus.ent;

import android.database.DatabaseUtils;

import bus.dat.CheckingTabler;
import bus.dat.NetAPIQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 刷卡信息实体
 * */
public class CheckingInfo
{ 
	/**
	 * 默认构造方法
	 */
	private CheckingInfo() {}
	
	/**
	 * 构造方法
	 * @param childId 小孩的id
	 */
	public CheckingInfo(int childId){
		//准备读取刷卡记录数据表
		CheckingTabler cdtab = new CheckingTabler(BusConfig.getDataConn());
		// Reads the first row stored for this child.
		List<Map<String,Object>> lres = cdtab.getDatas(null, "StudentID=?", new String[]{String.valueOf(childId)},null, null, null);
		// When no row matches, the fields keep their empty-string defaults. The id and change
		// fields are never read from the table.
		if(lres!=null && lres.size()>0){
			//取第一个
			Map<String,Object> first = lres.get(0);
			setStudentID((String)first.get("StudentID"));
			setDate((String)first.get("Date"));
			setEnter((String)first.get("Enter"));
			setLeave((String)first.get("Leave"));
		}
		//保存并释放数据表
		cdtab.close();
	}
	/**
	 * 刷卡id
	 */
	private int id=0;
	public int getId(){return id;}
	public void setId(int value){id = value;}
	/**
	 * 小孩id
	 */
	private String StudentID="";
	public String getStudentID(){return StudentID;}
	public void setStudentID(String value){StudentID = value;}
	/**
	 * 刷卡日期
	 */
	private String Date="";
	public String getDate(){return Date;}
	public void setDate(String value){Date = value;}
	/**
	 * 进校
	 */
	private String Enter="";
	public String getEnter(){return Enter;}
	public void setEnter(String value){Enter = value;}
	/**
	 * 离园
	 */
	private String Leave="";
	public String getLeave(){return Leave;}
	public void setLeave(String value){Leave = value;}
	/**
	 * 数据变更时间
	 */
	private Date change=new Date();
	public Date getChange(){return change;}
	public void setChange(Date value){change = value;}
	/**
	 * 获取切刷卡记录列表
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<CheckingInfo> getCheckingInfo(String date){
		ArrayList<CheckingInfo> result = new ArrayList<CheckingInfo>();
		//准备读取刷卡记录数据表
		CheckingTabler cdtab = new CheckingTabler(BusConfig.getDataConn());
		//设置查询条件
		String selections = null;
		String orderBy = null;
		// Dates are built as yyyy-MM-dd strings and compared with the Date column using SQL
		// between.
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
		if(BusConfig.LoginType==2){//班级APP查询年月日的
			if(date!=null && date.length()>0){
				//指定了显示日期
				String dateLiteral = DatabaseUtils.sqlEscapeString(date);
				// Using the same escaped literal at both ends turns between into an exact match on
				// that day. sqlEscapeString wraps the input in quotes so it stays a single
				// literal.
				selections = "Date between "+dateLiteral+" and "+dateLiteral; 
			}else{
				//未指定显示日期，显示今天天起的签到
				selections = "Date between '"+dft.format(new Date())+"' and '"+dft.format(new Date())+"'"; 
			}
			orderBy = "StudentID asc";
		}else{
			// A parent with no children has no clocks to list.
			if(BusConfig.getChilds().length==0) return result;
			//获取第一个孩子信息
			ChildInfo first = BusConfig.getChilds()[0];
			Calendar cal=Calendar.getInstance();
			java.util.Date maxdate=null;
			// If the date cannot be parsed, today is used to compute the window start, while the
			// upper bound still uses the escaped date string as given.
			if(date!=null) try { maxdate = dft.parse(date); } catch (ParseException e) {e.printStackTrace(); maxdate=new java.util.Date();}
			if(date!=null && date.length()>0){
				//指定了最大日期
				cal.setTime(maxdate);
				// The lenient Calendar normalises a day below 1. For day 3 the value -4 rolls back
				// into the previous month, so the window runs from seven days before through the
				// end date.
				cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 7);
				selections = "Date between '"+dft.format(cal.getTime())+"' and "+DatabaseUtils.sqlEscapeString(date)+" and StudentID='"+first.getId()+"'"; 
			}else{
				//未指定最大日期
				cal.setTime(new java.util.Date());
				cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 7);
				selections = "Date between '"+dft.format(cal.getTime())+"' and '"+dft.format(new Date())+"' and StudentID='"+first.getId()+"'"; 
			}
			//排序
			orderBy = "Date asc";
		}
		// The returned records carry only the four text columns, so id stays 0 and change holds
		// the creation time.
		List<Map<String,Object>> lres = cdtab.getDatas(null, selections, null, null, null, orderBy);
		//保存并释放数据表
		cdtab.close();
		if(lres!=null && lres.size()>0){
			int iCount = lres.size();			
			for(int i=0;i<iCount;i++){
				Map<String,Object> iEnt = lres.get(i);
				CheckingInfo cd = new CheckingInfo();
				cd.setStudentID((String)iEnt.get("StudentID"));
				cd.setDate((String)iEnt.get("Date"));
				cd.setEnter((String)iEnt.get("Enter"));
				cd.setLeave((String)iEnt.get("Leave"));
				result.add(cd);
			}
		}
		return result;
	}
	/**
	 * 从网络上同步数据
	 */
	public static void syncCheckingInfo(final String SelectDate){
		// Any exception, such as missing class info or an empty child array, is printed and
		// swallowed, so callers get no signal that the sync failed.
		try{
			JSONObject jstuData=null;
			//获取我的学生
			if(BusConfig.LoginType==2){
				//班级手机APP登陆中
				NetAPIQuery netQuery = new NetAPIQuery("Student");
				// Class mode asks TermClocks for the current class's term and the selected date.
				jstuData = netQuery.get("TermClocks", new HashMap<String,Object>(){
					{put("termid",BusConfig.getClassInfo().getTermId());put("date",SelectDate);}
				});
				// Records are written only when the response Status is 1.
				if(jstuData!=null && jstuData.getInt("Status")==1){
					CheckingTabler cdt = new CheckingTabler(BusConfig.getDataConn());
					cdt.writeDatas(jstuData.getJSONArray("Data"));
					cdt.close();
				}
			}else{
				//家长APP登陆中
				NetAPIQuery netQuery = new NetAPIQuery("Student");
				// Parent mode asks ChildClocks for the first child only, and SelectDate is not
				// sent.
				jstuData = netQuery.get("ChildClocks", new HashMap<String,Object>(){
					{put("stuid",BusConfig.getChilds()[0].getId());}
				});
				if(jstuData!=null && jstuData.getInt("Status")==1){
					CheckingTabler cdt = new CheckingTabler(BusConfig.getDataConn());
					cdt.writeDatas(jstuData.getJSONArray("Data"));
					cdt.close();
				}
			}
		}catch(Exception ee){ee.printStackTrace(); }		
	}
}
