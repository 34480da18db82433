/*
 * Hosts the main screen, where a navigation drawer picks which fragment fills the container and a
 * tab-host fragment is the home content shown on start and again on Back. mFragNum records which
 * fragment is showing and gates both drawer selections and Back handling. When the network is
 * connected at creation, message 0 goes to msgHandler. The handler starts a worker thread that
 * syncs messages through MsgInfo and posts a system notification when the count is positive.
 * Fragments are built lazily by their getters and reused, and drawer item 3 logs out by clearing
 * session data and finishing.
 */
package bus.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.MsgInfo;
import bus.frag.FragFeedback;
import bus.frag.FragModifyPwd;
import bus.frag.FragProfile;
import bus.frag.FragRecord;
import bus.frag.FragTabHost;
import bus.uiass.BusHandler;

public class MainActivity extends BusActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	// 左侧菜单
	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Result of the latest MsgInfo.syncMsg call, written from the sync worker thread rather than
	 * the UI thread.
	 */
	private int msgCount = 0;
	NotificationManager nm;
	/**
	 * Fixed id handed to nm.notify, so each new message notification replaces the one already
	 * shown instead of adding another.
	 */
	int notification_id = 19870306; // 消息栏ID

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer); // 左侧菜单
		mTitle = getTitle(); // 左侧菜单用来储存标题

		// 初始化消息对象
		this.nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// 设置左侧菜单内容
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
		//首次加载FragTabHost
		getSupportFragmentManager().beginTransaction().replace(R.id.container, getFragTabHost()).commit();
		// Until this line mFragNum is still -1, so any drawer selection reported earlier, such as
		// during setUp above, is ignored by onNavigationDrawerItemSelected.
		mFragNum=0;
		
		Intent msgIntent=new Intent(this,MainActivity.class);
		startService(msgIntent);
		// With no connection no message is sent and no sync happens for this creation.
		if(BusConfig.isNetConnect(getApplicationContext()))
		{
			msgHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Only message code 0 does anything: it starts a one-shot sync thread, and every other code is
	 * ignored.
	 */
	BusHandler msgHandler = new BusHandler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 启动子线程同步消息
				new Thread()
				{
					public void run() {
						super.run();
						// Runs on the worker thread, and a returned count of 0 or less posts no
						// notification.
						msgCount=MsgInfo.syncMsg();
						if(msgCount>0)
						{
							//收到X条来自LeleBus的消息
							showNotification(R.drawable.ic_launcher,"收到了来自LeleBus的消息","收到"+msgCount+"条来自LeleBus的消息","请点击查看详情");
						}
					};
				}.start();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Stays -1 until onCreate shows the home fragment, then is 0 for home and 1, 2 or 3 for
	 * profile, password and feedback.
	 */
	int mFragNum=-1;
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		if (mFragNum >= 0) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			switch (position) {
			case 0:
				fragmentManager.beginTransaction()
						.replace(R.id.container, getFragProfile()).commit();
				mFragNum=1;
				break;
			case 1:
				fragmentManager.beginTransaction()
						.replace(R.id.container, getFragModifyPwd()).commit();
				mFragNum=2;
				break;
			case 2:
				fragmentManager.beginTransaction()
				.replace(R.id.container, getFragFeedback()).commit();
				mFragNum=3;
				break;
			// Logout blanks the stored user's API session before calling insert(), so what insert
			// writes carries the empty value. It then drops the in-memory user, resets login type
			// and the public API session, clears the "sp_child" preferences and finishes the
			// activity.
			case 3:
				if(BusConfig.getUser()!=null)
				{
					BusConfig.getUser().setApiSE("");
					BusConfig.getUser().insert();
					BusConfig.setUser(null);
				}
				BusConfig.LoginType=0;
				NetAPIQuery.setPubAPISE("");
				SharedPreferences sp = BusConfig.getSharedPreferences("sp_child", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.clear();
				editor.commit();
				finish();
				break;
			
			}
		}
	}
	public void setMainTitle(CharSequence mTitle)
	{
		this.mTitle = mTitle;
	}

	/**
	 * Uses the same positions 0 to 3 as the drawer selection, mapping each to its title string;
	 * any other number leaves mTitle as it was.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case 0:
			mTitle = getString(R.string.nav_profile);
			break;
		case 1:
			mTitle = getString(R.string.nav_modipwd);
			break;
		case 2:
			mTitle = getString(R.string.nav_feedback);
			break;
		case 3:
			mTitle = getString(R.string.nav_logout);
			break;
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD); // 原始状态/导航模式/TAB模式
		actionBar.setDisplayShowTitleEnabled(true); // 显示图标/显示标题/显示自定义
		actionBar.setTitle(mTitle); // setTitle
	}

	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the drawer closed, the current title is restored and true is returned without
		// calling super; with it open, super decides.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	// 菜单按钮响应
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed but triggers nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 首页
	FragTabHost mFragTabHost;

	/**
	 * Reused instance, so every return to home replaces the container with the same fragment
	 * object.
	 */
	private FragTabHost getFragTabHost() {
		if (mFragTabHost == null) {
			mFragTabHost = new FragTabHost();
		}
		return mFragTabHost;
	}

	// 修改密码
	FragModifyPwd mFragModifyPwd;

	private FragModifyPwd getFragModifyPwd() {
		if (mFragModifyPwd == null) {
			mFragModifyPwd = new FragModifyPwd();
		}
		return mFragModifyPwd;
	}

	// 个人资料
	FragProfile mFragProfile;

	private FragProfile getFragProfile() {
		if (mFragProfile == null) {
			mFragProfile = new FragProfile();
		}
		return mFragProfile;
	}

	// 意见反馈
	FragFeedback mFragFeedback;

	private FragFeedback getFragFeedback() {
		if (mFragFeedback == null) {
			mFragFeedback = new FragFeedback();
		}
		return mFragFeedback;
	}

	FragRecord mFragRecord;

	/**
	 * Menu toggles the drawer, and Back while a drawer fragment is showing swaps home back in and
	 * consumes the key. Back on home (mFragNum 0) and all other keys go to super, which for Back
	 * lets the default handling run.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rlt = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (!drawerLayout.isDrawerOpen(mNavigationDrawerFragment.getView())) {
				drawerLayout.openDrawer(mNavigationDrawerFragment.getView());
			} else {
				drawerLayout.closeDrawer(mNavigationDrawerFragment.getView());
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mFragNum != 0) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.container, getFragTabHost())
					.commit();
			mFragNum=0;
		} else {
			rlt = super.onKeyUp(keyCode, event);
		}
		return rlt;
	}


	/**
	 * 显示通知
	 * 
	 * @param icon
	 * @param tickertext
	 * @param title
	 * @param content
	 */
	public void showNotification(int icon,String tickertext, String title, String content)
	{
		// 创建Notification(通知项)对象
		Notification notification = new Notification();
		// 设置图标
		notification.icon = icon;
		// 设置指定的文本在导航栏显示的滚动文字
		notification.tickerText = tickertext;

		// 设置通知时间
		notification.when = System.currentTimeMillis();
		// 使用系统默认的声音、震动和灯光
		notification.defaults = Notification.DEFAULT_ALL;
		 
		// Tapping the notification removes it from the status bar.
		notification.flags = Notification.FLAG_AUTO_CANCEL;


		// 点击通知时打开的界面
		Intent i = new Intent(MainActivity.this, MainActivity.class);// 创建Intent对象

		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent,
		// updating it rather than creating another.
		PendingIntent pt = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// 定义notification所显示的内容
		notification.setLatestEventInfo(this,title,content,pt);

		// 启动notification
		nm.notify(notification_id, notification);
	}

}
