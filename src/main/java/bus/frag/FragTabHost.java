/*
 * Builds a four-tab screen on a TabHost and turns two of its tabs into icon grids that open other
 * activities by cell position. Each tab's title string also serves as its tag, so the change
 * listener tells tabs apart by comparing against the same localized strings, reloads that tab's
 * content and saves the selected index in mCurTab. onResume uses that index to restore the
 * selection. A handler takes numbered messages: 1 shows a toast and 3 runs MyTask, which reads
 * circle rows from the local database, reshapes them into JSON, parses that with Gson and binds
 * the result to listView.
 */
package bus.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import bus.bowenku.Bowenku;
import bus.bowenku.MyListAdapter;
import bus.bowenku.MyMessage;
import bus.dat.CircleTabler;
import bus.ent.BusConfig;
import bus.host.BrowserActivity;
import bus.host.CheckingInActivity;
import bus.host.HomeCInboxActivity;
import bus.host.HomeSchoolSwitchActivity;
import bus.host.IssueActivity;
import bus.host.MainActivity;
import bus.host.ParentingKitsActivity;
import bus.host.PhotosActivity;
import bus.host.R;
import bus.host.RecordActivity;
import bus.host.SendMessageActivity;
import bus.host.SentBoxActivity;
import bus.host.StudentsActivity;
import bus.host.VideosActivity;
import bus.uiass.BusHandler;
import bus.uiass.CircleAdapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragTabHost extends Fragment{
	/**
	 * Selected tab index: -1 until a tab change or setmCurTab sets it, and onResume only restores
	 * the selection when it is zero or more.
	 */
	int mCurTab = -1;
	String tag = "FragTabHost";
	View mview = null;
	CircleAdapter sda = null;
	
	public FragTabHost(){
		
	}
	
	
	//用于处理Toast
	BusHandler toastHandler=new BusHandler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				Toast.makeText(getActivity(),this.getArgString(),Toast.LENGTH_SHORT).show();
				break;
			case 2:
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
					}
				}).start();
				break;
			case 3:
				new MyTask().execute();
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_tabhost, container, false);
		createTabSpec(v);
		
		return v;
	}
	
	/**
	 * Records a tab to select on the next onResume, for example when the host wants to reopen a
	 * particular tab.
	 */
	public void setmCurTab(int tabID)
	{
		this.mCurTab = tabID;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		((MainActivity)activity).setMainTitle(getString(R.string.app_name));
		((MainActivity)activity).restoreActionBar();
	}
	
	@Override
	public void onResume() {
		if(mCurTab>=0)
		{
			// Looks the TabHost up through the activity rather than through a stored view, so the
			// fragment's view must already be part of the activity's layout.
			TabHost host = (TabHost)getActivity().findViewById(R.id.tabHost);
			host.setCurrentTab(mCurTab);
		}
		super.onResume();
	}

	private void createTabSpec(final View view){
		final TabHost host = (TabHost)view.findViewById(R.id.tabHost);
		// setup() must run before any tab is added, because a TabHost found by id needs it to bind
		// its tab widget and content.
		host.setup();
		addTab(view,getString(R.string.tab_home), R.drawable.tab_icon_home, R.id.tab_home);
		addTab(view,getString(R.string.tab_message), R.drawable.tab_icon_msg, R.id.tab_msg);
		addTab(view,getString(R.string.tab_mblog), R.drawable.tab_icon_blog, R.id.tab_blog);
		addTab(view,getString(R.string.tab_hotrc), R.drawable.tab_icon_hot, R.id.tab_hotc);
		// The home tab is shown first, so its grid is filled here; the listener only fires on
		// later changes.
		loadHomeGrid(view);
		host.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tab) {
				// Compared by text because addTab uses each title as the tab tag. The hot tab has
				// no content loader and falls through to the last branch, which only clears the
				// background.
				if(tab.equals(getString(R.string.tab_mblog)))
				{loadBlogGrid(view);
				view.setBackgroundResource(R.drawable.new_function);
				
				}
				else if(tab.equals(getString(R.string.tab_home)))
				{
					loadHomeGrid(view);
					view.setBackgroundResource(0);
				}
				else if(tab.equals(getString(R.string.tab_message)))
				{
					loadMsgGrid(view);
					view.setBackgroundResource(0);
				}else
				{
					view.setBackgroundResource(0);
				}
				
				// Stored after the content swap so that onResume can bring back whichever tab the
				// user chose last.
				mCurTab = host.getCurrentTab();
			}
		});
	}
	
	private void addTab(View v,String tag,int icon,int contentId){
		TabHost host = (TabHost)v.findViewById(R.id.tabHost);
		// The tag passed in is also the indicator's visible title, so the tag and the label always
		// match.
		TabSpec spec = host.newTabSpec(tag);
		View tab_view = LayoutInflater.from(getActivity())
			.inflate(R.layout.unit_tab_indicator,host.getTabWidget(),false);
		TextView tv_title = (TextView)tab_view.findViewById(R.id.title);
		tv_title.setText(tag);
		
		ImageView iv_icon = (ImageView)tab_view.findViewById(R.id.icon);
		
		
		
		mview = v;
		
		if(tag.equals(getString(R.string.tab_message)))
		{
			 // Only the message tab triggers message 2 on the handler.
			 toastHandler.sendEmptyMessage(2);
		}
		
		
		iv_icon.setImageResource(icon);
		// With LoginType 1 every tab indicator gets the alternate background; for other login
		// types the inflated default is kept.
		if(BusConfig.LoginType == 1){
			tab_view.setBackgroundResource(R.drawable.tab_btn_userbg);
		}
		spec.setIndicator(tab_view);
		// contentId names a child view already in the frag_tabhost layout, so each tab shows and
		// hides that view instead of building new content.
		spec.setContent(contentId);
		host.addTab(spec);
	}
	
	
	private void loadHomeGrid(View v){
		// The cell layout fills the "icon" and "title" keys of each map from getGridData into
		// R.id.icon and R.id.title.
		GridView grid = (GridView)v.findViewById(R.id.grid_home_nav);
		SimpleAdapter sda = new SimpleAdapter(
			v.getContext(),
			getGridData(),
			R.layout.unit_navlist_iconitem,
			new String[]{"icon","title"},
			new int[]{R.id.icon,R.id.title}
		);
		grid.setAdapter(sda);
		
		grid.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				
				// Positions follow the order of getGridData: 0 record, 1 photo, 2 video, 3
				// parenting, 4 students, 5 check-in, 6 teaching program.
				switch(position){
					case 0:
						startActivity(new Intent(v.getContext(),RecordActivity.class));
						break;
					case 1:
						// For LoginType 1, the photo cell opens the home-school switch screen with
						// type 0. For LoginType 2 it opens the photo list with the login type as
						// owner. Any other login type opens nothing.
						if(BusConfig.LoginType == 1)
							startActivity(new Intent(v.getContext(),HomeSchoolSwitchActivity.class){{
								putExtra("type", 0);
							}});
						else if(BusConfig.LoginType == 2)
							startActivity(new Intent(v.getContext(),PhotosActivity.class){{
								putExtra("owner", BusConfig.LoginType);
							}});
						break;
					case 2:
						startActivity(new Intent(v.getContext(),VideosActivity.class){{
							putExtra("owner", BusConfig.LoginType);
						}});
						break;
					case 3:
						startActivity(new Intent(v.getContext(),ParentingKitsActivity.class));
						break;
					case 4:
						startActivity(new Intent(v.getContext(),StudentsActivity.class));
						break;
					case 5:
						startActivity(new Intent(v.getContext(),CheckingInActivity.class));						
						break;
					case 6:
						startActivity(new Intent(v.getContext(),BrowserActivity.class){{
							putExtra("type",1);
						}});
						break;
					default:
						startActivity(new Intent(v.getContext(),Bowenku.class));
				}
			}
		});
	}
	
	private List<Map<String, Object>> getGridData(){
		// Seven maps are added, one per grid cell. Their order must stay in step with the position
		// switch in loadHomeGrid.
		List<Map<String,Object>> list = 
				new ArrayList<Map<String,Object>>(6);
		
		Map<String,Object> m = new HashMap<String, Object>();
		m.put("icon",R.drawable.sy_ico1);
		m.put("title", getString(R.string.title_record));
		list.add(m);
		
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.sy_ico2);
		m.put("title", getString(R.string.title_photo));
		list.add(m);
		
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.sy_ico3);
		m.put("title", getString(R.string.title_video));
		list.add(m);
		
		
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.sy_ico5);
		m.put("title", getString(R.string.title_parenting));
		list.add(m);
		
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.sy_ico6);
		m.put("title", getString(R.string.title_students));
		list.add(m);
		
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.sy_ico4);
		m.put("title", getString(R.string.title_checkin));
		list.add(m);
		
		m = new HashMap<String, Object>();
		// The check-in cell and the teaching-program cell share the same icon.
		m.put("icon", R.drawable.sy_ico4);
		m.put("title", getString(R.string.title_teaching_program));
		list.add(m);
		return list;
	}
	
	private void loadMsgGrid(View v){
		GridView grid = (GridView)v.findViewById(R.id.grid_message_nav);
		SimpleAdapter sda = new SimpleAdapter(
				v.getContext(),
				new ArrayList<HashMap<String,Object>>(3){{
					HashMap<String,Object> m = new HashMap<String, Object>();
					m.put("icon",R.drawable.homec_ico1);
					m.put("title", getString(R.string.title_inbox));
					this.add(m);
					
					m = new HashMap<String, Object>();
					m.put("icon", R.drawable.homec_ico2);
					m.put("title", getString(R.string.title_sentbox));
					this.add(m);
					
					m = new HashMap<String, Object>();
					m.put("icon", R.drawable.homec_ico3);
					m.put("title", getString(R.string.title_sendmemo));
					
					this.add(m);

				}},
				R.layout.unit_navlist_iconitem,
				new String[]{"icon","title"},
				new int[]{R.id.icon,R.id.title});
		
		grid.setAdapter(sda);
		
		grid.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				switch(pos){
					case 0:
						startActivity(new Intent(v.getContext(),HomeCInboxActivity.class));//收件箱
						break;
					case 1:
						startActivity(new Intent(v.getContext(),SentBoxActivity.class));//发件箱
						break;
					case 2:
						startActivity(new Intent(v.getContext(),SendMessageActivity.class){{
							// The compose screen is opened with the "sms" flag set to false.
							putExtra("sms", false);
						}});
						break;
				}
			}
		});
		
	}
	
	
	/**
	 * Set by loadBlogGrid; MyTask.onPostExecute binds its adapter here, so loadBlogGrid must have
	 * run before a load finishes.
	 */
	ListView listView;
	
	private MyListAdapter mAdapter;
	
	private void loadBlogGrid(View v){
		listView = (ListView) v.findViewById(R.id.mylist);  
		Button CircleButton = (Button) v.findViewById(R.id.CircleButton);
		
		CircleButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Request code 0 is the code onActivityResult checks when a posting screen
				// returns.
				startActivityForResult(new Intent(getActivity(),IssueActivity.class), 0);
			}
		});
		
		// The blog tab hides both the list and the post button and shows only the empty view.
		listView.setVisibility(View.GONE);
		CircleButton.setVisibility(View.GONE);
		v.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		
		v.setBackgroundResource(R.drawable.new_function);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == 0 && requestCode == Activity.RESULT_OK) {
			Log.d(this.getTag(), "更新列表");
			sda.notifyDataSetChanged();
		}
	}
	
	
	
	
	/**
	 * Rows come back ordered by "ID desc". Each column becomes a key of the same name in one JSON
	 * object per row, and the array keeps that row order.
	 */
	private JSONArray getData(){
		JSONArray jsonArray = new JSONArray();
		CircleTabler circle = new CircleTabler(BusConfig.getDataConn());
		ArrayList<Map<String, Object>> lMaps = circle.getDatas(null,
			null, null, null, null, "ID desc");
		for(Map<String, Object> map : lMaps){
			JSONObject mJSONObject = new JSONObject();
			Set<Entry<String, Object>> sets = map.entrySet();
			Iterator<Entry<String, Object>> iter = sets.iterator();
			while(iter.hasNext()){
				try {
					Entry<String, Object> entry =  iter.next();
					// "Images" is stored as the bytes of a JSON array string
					if(entry.getKey().equals("Images")){
						// The bytes are turned into text with the platform default charset before
						// they are parsed.
						mJSONObject.put(entry.getKey(), new JSONArray(new String((byte[])entry.getValue())));
						continue;
					}
					mJSONObject.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {}
			}
			jsonArray.put(mJSONObject);
		}
		return jsonArray;
	}
	
	class MyTask extends AsyncTask<Void, Void, MyMessage>{

		@Override
		protected MyMessage doInBackground(Void... params) {
			JSONObject mJsonObjMain = new JSONObject();
			try {
				// The rows are wrapped under "list" so that Gson fills the list field of
				// MyMessage, which onPostExecute then reads.
				mJsonObjMain.put("list", getData());
			} catch (JSONException e) {
				Log.e(this.getClass().getName(), "format JSONObject failed！");
			}
			
			Log.d("asdfasdfasdfasdfasdf", mJsonObjMain.toString());
			
			Gson gson = new Gson();
			
			// Gson matches JSON keys to MyMessage's field names, so the database column names must
			// match the fields of the list items.
			return gson.fromJson(mJsonObjMain.toString(),
					MyMessage.class);
		}
		
		@Override
		protected void onPostExecute(MyMessage result) {
			// Each load creates a new adapter on the application-wide context from BusConfig,
			// replacing whatever listView showed before.
			mAdapter = new MyListAdapter(BusConfig.getMainContext(), result.list);
			listView.setAdapter(mAdapter);
		}
		
	}
	
}
