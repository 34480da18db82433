/*
 * Tests of the messages tab, reached through openMessages(main, index): 0 inbox, 1 sent box, 2
 * compose. Messages from others are created with raw get calls using a key taken from a login
 * reply by key(). Sending from the app goes through chooseContacts, write and send, and send waits
 * for a new toast.
 */
package bus.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages tab: inbox, sent box, send message. */
public class MessagesTest extends ScreenTestBase {
	String key(String login) throws Exception {
		// The login reply's Data field is the API key used by later calls.
		return new JSONObject(get(login)).getString("Data");
	}

	static String enc(String s) {
		// Titles and bodies contain Chinese text and HTML, so they are URL-encoded as UTF-8 for
		// the query string.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Ticks one row of the contact dialog (row 0 selects all) and confirms. */
	static void chooseContacts(SendMessageActivity send, int row) {
		// The contact dialog loads its list asynchronously, and its adapter is null until then.
		send.onClickSelecContacts(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list_contacts);
		waitFor("contacts", () -> list.getAdapter() != null);
		tapItem(list, row);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/** Taps the field, which clears its grey placeholder, and types. */
	static void write(Activity a, int id, String text) {
		// Focusing the field first clears its placeholder, as a tap would.
		a.findViewById(id).requestFocus();
		type(a, id, text);
	}

	static void send(Activity send, String toast) {
		// The toast count is taken before sending, so the wait catches the next toast even if its
		// text repeats.
		int shown = ShadowToast.shownToastCount();
		shadowOf(send).clickMenuItem(R.id.action_send);
		waitFor("send", () -> ShadowToast.shownToastCount() > shown);
		assertEquals(toast, lastToast());
	}

	@Test
	public void inboxListsReceivedMessagesAndOpensOne() throws Exception {
		// the class teacher's two messages to zhangsan go straight to the stand-in
		String teacher = key("User/TeacherLogin?claid=11&pwd=wang1234");
		for (String title : new String[] {"春游通知", "体检通知"})
			get("Msg/Send?APISE=" + teacher + "&claid=11&type=16&sms=0&users=11&title=" + enc(title) + "&text=" + enc("<b>" + title + "</b>内容"));
		get("Msg/Send?APISE=" + teacher + "&claid=11&type=16&sms=0&users=12&title=" + enc("家长会") + "&text=" + enc("周五开家长会"));
		Thread.sleep(1100); // 张三同步的时间晚于给李四的消息
		MainActivity main = loginParent();
		Activity inbox = openMessages(main, 0);
		ListView list = list(inbox, R.id.homec_list_msg);
		waitFor("inbox synced", () -> list.getAdapter() != null && list.getCount() == 2);
		// The two rows are compared as a set because their order is not fixed.
		assertEquals(Set.of("春游通知", "体检通知"), Set.of(cell(list, 0, R.id.title), cell(list, 1, R.id.title)));
		tapItem(list, 1);
		Activity view = follow(inbox);
		assertEquals(cell(list, 1, R.id.title), text(view, R.id.title));
		assertEquals(cell(list, 1, R.id.title) + "内容", text(view, R.id.content));

		// 同一部手机上张三退出，李四登录：他的消息照样同步下来
		MainScreenTest.drawer(main, 3);
		ListView his = list(openMessages(loginParent("lisi"), 0), R.id.homec_list_msg);
		// The second parent's inbox holds only the one message addressed to him.
		waitFor("second account's inbox", () -> his.getAdapter() != null && his.getCount() == 1);
		assertEquals("家长会", cell(his, 0, R.id.title));
	}

	@Test
	public void sentBoxListsWhatWasSentAndItsMenuComposes() throws Exception {
		// 中二班本月的短信配额已用完：普通留言不算短信，照样发出
		String teacher = key("User/TeacherLogin?claid=12&pwd=zhao1234");
		get("Msg/Send?APISE=" + teacher + "&claid=12&type=16&sms=1&users=13&title=" + enc("通知") + "&text=" + enc("通知".repeat(1500)));
		MainActivity main = loginParent("wangwu");
		Activity box = openMessages(main, 1);
		// This parent has sent nothing yet, so the sent box starts empty.
		assertEquals(0, list(box, R.id.homec_list_msg).getCount());
		shadowOf(box).clickMenuItem(R.id.action_create);
		SendMessageActivity send = (SendMessageActivity) follow(box);
		// Row 1 ticks a single contact instead of all.
		chooseContacts(send, 1);
		for (String title : new String[] {"请假", "感谢"}) {
			write(send, R.id.txt_send_title, title);
			write(send, R.id.txt_send_memo, title + "：小明爸爸");
			send(send, "发送成功");
		}
		ListView list = list(openMessages(main, 1), R.id.homec_list_msg);
		assertEquals(2, list.getCount());
		tapItem(list, 0);
		Activity view = follow((Activity) list.getContext());
		// The opened message shows the body, which is the row's title plus the suffix that was
		// typed.
		assertEquals(cell(list, 0, R.id.title) + "：小明爸爸", text(view, R.id.content));
		// 标题留空就去填内容：标题框只剩灰色提示，发出的标题是空的
		write(send, R.id.txt_send_title, "");
		write(send, R.id.txt_send_memo, "明天请假");
		// The placeholder text sits in the title field but is not sent as the title.
		assertEquals("请输入标题", text(send, R.id.txt_send_title));
		send(send, "发送成功");
		List<JsonObject> msgs = state("msgs");
		// The last message on the server has an empty title.
		assertEquals("", msgs.get(msgs.size() - 1).get("Title").getAsString());
	}

	@Test
	public void teacherSendsSmsToChosenParentsWithinQuota() throws Exception {
		SendMessageActivity send = (SendMessageActivity) openMessages(loginTeacher(), 2);
		chooseContacts(send, 0);
		AdapterView<?> chosen = (AdapterView<?>) send.findViewById(R.id.grid_contacts);
		// Row 0 chose every contact, so both parents appear in the grid.
		assertEquals("张三 李四", chosen.getItemAtPosition(0) + " " + chosen.getItemAtPosition(1));
		((CheckBox) send.findViewById(R.id.chk_sms)).setChecked(true);
		// Ticking SMS fills the title field automatically.
		assertEquals("[短信消息]", text(send, R.id.txt_send_title));
		type(send, R.id.txt_send_memo, "通知".repeat(1450));
		// The long body is refused because of the class's SMS quota. The short body below goes
		// out.
		send(send, "本月配额已不足发送98条短信");
		type(send, R.id.txt_send_memo, "明天春游，请带水壶。");
		send(send, "发送成功");
		assertEquals("[短信消息]", text(send, R.id.txt_send_title)); // 下一条短信仍有标题
		String parent = key("User/UserLogin?uname=lisi&pwd=123456");
		// The other parent's message list holds the text marked IsSms 1.
		assertTrue(get("Msg/List?APISE=" + parent + "&last=2000-01-01").contains("\"Text\":\"明天春游，请带水壶。\",\"IsSms\":1"));
	}
}
