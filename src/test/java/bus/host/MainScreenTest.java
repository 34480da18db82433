/*
 * Tests of MainActivity and what it leads to. drawer taps the navigation drawer entry at a
 * position (0 profile, 1 password, 2 feedback, 3 logout) and returns the fragment then in the
 * container. leaveBeforeReply submits a page and moves to the profile before the reply arrives, to
 * check that the result toast still appears. Other tests cover the new-message notification, the
 * tabs and grids, and the contact centre.
 */
package bus.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.User;

/** Main screen, its drawer (profile, password, feedback, logout) and the contact centre. */
public class MainScreenTest extends AppTestBase {

	/** Taps a drawer entry and returns what the container then shows (at once, before pending replies). */
	static Object drawer(MainActivity main, int pos) {
		// The drawer fragment's root view is the AdapterView that holds the entries.
		tapItem((AdapterView<?>) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), pos);
		// The fragment swap is committed synchronously and the main looper is idled, but network
		// replies may still be pending when this returns.
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void toast(String text) {
		waitFor(text, () -> text.equals(lastToast()));
	}

	/** Submits the page shown and opens the profile before the reply comes back. */
	static void leaveBeforeReply(MainActivity main, String text) {
		// The toast count is taken before submitting, so the wait catches a new toast even if its
		// text matches an earlier one.
		int shown = ShadowToast.shownToastCount();
		click(main, R.id.btn_ok);
		drawer(main, 0);
		// The page has already been replaced by the profile when this toast appears.
		waitFor(text, () -> ShadowToast.shownToastCount() > shown);
		assertEquals(text, lastToast());
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// This consumes the queued intent and returns null when nothing was started.
		return i == null ? null : i.getComponent().getClassName();
	}

	JsonObject serverUser(int id) throws Exception {
		// state("users") is the server's live user list. This is a linear search by ID that
		// returns null if nothing matches.
		for (JsonObject u : this.<List<JsonObject>>state("users"))
			if (u.get("ID").getAsInt() == id) return u;
		return null;
	}

	@Test
	public void tabsGridsAndNewMessageNotification() throws Exception {
		// 另一用户（小一班老师）先给张三发一条消息
		Map<String, Object> a = new HashMap<>();
		a.put("claid", 11);
		a.put("pwd", "wang1234");
		// A teacher login with no key returns, in Data, the key used for Send.
		String key = new NetAPIQuery("User", null).get("TeacherLogin", a).getString("Data");
		a.put("schid", 1);
		a.put("type", 1);
		a.put("title", "通知");
		a.put("text", "明天春游");
		a.put("sms", 0);
		// users=11 addresses the parent that loginParent logs in, the same ID that serverUser(11)
		// reads later.
		a.put("users", 11);
		assertEquals(1, new NetAPIQuery("Msg", key).get("Send", a).getInt("Status"));

		MainActivity main = loginParent();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message sync posts the notification in the background, and its title starts with the
		// count of 1.
		waitFor("notification", () -> shadowOf(nm).size() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("收到1条"));

		TabHost host = (TabHost) main.findViewById(R.id.tabHost);
		// Each tab's tag is the text of its string resource.
		for (int t : new int[] {R.string.tab_home, R.string.tab_message, R.string.tab_mblog, R.string.tab_hotrc})
			assertNotNull(shadowOf(host).getSpecByTag(main.getString(t)));
		tapItem((AdapterView<?>) main.findViewById(R.id.grid_home_nav), 0);
		assertEquals(RecordActivity.class.getName(), started(main));
		// Switching to tab 1 brings the message grid forward before it is tapped.
		host.setCurrentTab(1);
		tapItem((AdapterView<?>) main.findViewById(R.id.grid_message_nav), 0);
		assertEquals(HomeCInboxActivity.class.getName(), started(main));
	}

	@Test
	public void profileSaved() throws Exception {
		MainActivity main = loginParent();
		assertTrue(drawer(main, 0) instanceof bus.frag.FragProfile);
		// An empty real name is refused locally, and the nickname field keeps the stored value.
		type(main, R.id.txt_real, "");
		click(main, R.id.btn_save);
		assertEquals("姓名不能为空", lastToast());
		assertEquals("小明爸爸", ((TextView) main.findViewById(R.id.txt_nick)).getText().toString());
		type(main, R.id.txt_real, "张三丰");
		type(main, R.id.txt_nick, "明明爸爸");
		click(main, R.id.btn_save);
		toast("保存成功");
		// Both the server's GetInfo and the cached current User must show the new names.
		assertEquals("明明爸爸", new NetAPIQuery("User").get("GetInfo").getJSONObject("Data").getString("NickName"));
		User u = User.getCurrentUser();
		assertEquals("明明爸爸", u.getNickName());
		assertEquals("张三丰", u.getRealName());
	}

	@Test
	public void passwordChanged() throws Exception {
		MainActivity main = loginParent();
		drawer(main, 1);
		type(main, R.id.txt_oldpwd, "123456");
		type(main, R.id.txt_newpwd, "654321");
		type(main, R.id.txt_renewpwd, "654320");
		click(main, R.id.btn_ok);
		// A mismatched repeat is caught locally. A wrong old password is refused by the server, so
		// that toast is awaited.
		assertEquals("两次输入新密码不相同", lastToast());
		type(main, R.id.txt_oldpwd, "111111");
		type(main, R.id.txt_renewpwd, "654321");
		click(main, R.id.btn_ok);
		toast("原密码不正确");
		type(main, R.id.txt_oldpwd, "123456");
		click(main, R.id.btn_ok);
		toast("修改成功");
		// The server's user record now holds the new password.
		assertEquals("654321", serverUser(11).get("Pwd").getAsString());
		// 请求还没回来就换到别的页面：照样提示
		type(main, R.id.txt_oldpwd, "654321");
		type(main, R.id.txt_newpwd, "123456");
		type(main, R.id.txt_renewpwd, "123456");
		// This second change sets the password back to 123456 while leaving the page before the
		// reply.
		leaveBeforeReply(main, "修改成功");
		assertEquals("123456", serverUser(11).get("Pwd").getAsString());
	}

	@Test
	public void feedbackSent() throws Exception {
		MainActivity main = loginParent();
		drawer(main, 2);
		type(main, R.id.txt_feedback, "很好");
		click(main, R.id.btn_ok);
		// The two-character text is refused locally as too short, while the six-character one is
		// accepted.
		assertEquals("请多写点内容吧", lastToast());
		type(main, R.id.txt_feedback, "希望多发照片");
		click(main, R.id.btn_ok);
		toast("提交成功");
		List<JsonObject> fb = state("feedbacks");
		assertEquals("希望多发照片", fb.get(0).get("Text").getAsString());
		// 请求还没回来就换到别的页面：照样提示
		type(main, R.id.txt_feedback, "再发一条意见");
		leaveBeforeReply(main, "提交成功");
		// The feedback sent just before leaving the page is recorded too, making two.
		assertEquals(2, fb.size());
	}

	@Test
	public void logoutShowsLoginChoicesOnNextStart() throws Exception {
		MainActivity main = loginParent();
		drawer(main, 3);
		// Logout finishes MainActivity and blanks the stored apise. On the next start
		// WelcomeActivity therefore shows the login choices and stays open.
		assertTrue(main.isFinishing());
		try (Cursor c = BusConfig.getDataConn().rawQuery("SELECT apise FROM user WHERE id=11", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("", c.getString(0));
		}
		clearStatics();
		WelcomeActivity w = start(WelcomeActivity.class);
		assertNotNull(withText(w.getWindow().getDecorView(), "家长登录"));
		assertFalse(w.isFinishing());
	}

	@Test
	public void contactCentreGridOpensBoxes() {
		loginParent();
		HomeContactActivity hc = start(HomeContactActivity.class);
		AdapterView<?> grid = (AdapterView<?>) hc.findViewById(R.id.grid_homecontact_nav);
		String[] screens = {HomeCInboxActivity.class.getName(), SentBoxActivity.class.getName(), SendMessageActivity.class.getName()};
		for (int i = 0; i < 3; i++) {
			tapItem(grid, i);
			Intent next = shadowOf(hc).getNextStartedActivity();
			assertEquals(screens[i], next.getComponent().getClassName());
			// Only the third entry, send message, is checked for an sms extra of false.
			if (i == 2) assertFalse(next.getBooleanExtra("sms", true));
		}
	}
}
