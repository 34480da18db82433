/*
 * Tests of the home grid screens that openHome(main, index) opens: 3 the parenting kits, 4 the
 * students, 5 attendance and 6 the teaching program. Each test compares list rows or loaded URLs
 * with the server's seeded data and waits wherever a screen syncs in the background.
 */
package bus.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import bus.ent.BusConfig;

/** Home grid: parenting kits, students, attendance, teaching program. */
public class HomeGridTest extends ScreenTestBase {
	@Test
	public void parentingKitsSyncedNewestFirstAndOpenTheirPage() {
		// the first visit lists the kits once the background sync has stored them
		ListView list = list(openHome(loginParent(), 3), R.id.parentingKitsList);
		// The kits arrive through a background sync, so the list is polled until it holds all
		// three.
		waitFor("kits listed", () -> list.getCount() == 3);
		assertEquals("春季饮食小贴士", cell(list, 0, R.id.parentKitsTitle));
		assertEquals("如何培养孩子的阅读习惯", cell(list, 2, R.id.parentKitsTitle));
		// Row 0 is the newest kit, and its time cell shows yesterday's date in ISO form.
		assertEquals(LocalDate.now().minusDays(1).toString(), cell(list, 0, R.id.parentKitsTime));
		tapItem(list, 1);
		// The list's context is the kits screen, so follow starts the browser that the tap asked
		// for.
		Activity browser = follow((Activity) list.getContext());
		assertEquals(server.url() + "Parenting/Page?id=2", loadedUrl(browser));
		// 页面里的链接没有查询串：时间戳用 ? 接上
		WebView web = (WebView) browser.findViewById(R.id.webView);
		// The WebViewClient is called directly with a URL that has no query. The screen loads it
		// with a ?t= timestamp appended.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "Parenting/Page");
		assertTrue(loadedUrl(browser), loadedUrl(browser).startsWith(server.url() + "Parenting/Page?t="));
	}

	@Test
	public void studentEditedSavedAndListReloaded() throws Exception {
		MainActivity main = loginTeacher();
		Activity students = openHome(main, 4);
		ListView list = list(students, R.id.list_students);
		assertEquals(2, list.getCount());
		assertEquals("张小明", cell(list, 0, R.id.lab_stu_name));
		assertEquals("家长手机 : 13900000012", cell(list, 1, R.id.lab_mobile));
		tapItem(list, 1);
		// The request is kept for receiveResult, while follow starts the edit screen it names.
		Intent request = shadowOf(students).peekNextStartedActivity();
		Activity edit = follow(students);
		assertEquals("李小红", text(edit, R.id.st_txt_name));
		// Saving unchanged data only shows a toast and leaves the edit screen open.
		edit.findViewById(R.id.st_btn_save).performClick();
		waitFor("no change", () -> "没有做任何更改".equals(lastToast()));
		type(edit, R.id.st_txt_name, "李小红红");
		edit.findViewById(R.id.st_btn_save).performClick();
		waitFor("saved", edit::isFinishing);
		assertEquals("修改成功", lastToast());
		// Handing back the edit's result code makes the students screen reload, which shows the
		// new name in row 1.
		shadowOf(students).receiveResult(request, shadowOf(edit).getResultCode(), null);
		assertEquals("李小红红", cell(list, 1, R.id.lab_stu_name));
		// The server's student list holds the new name too, so the save reached the server and not
		// just the local list.
		assertTrue(get("Student/GetList?APISE=" + BusConfig.getUser().getApiSE()).contains("\"Name\":\"李小红红\""));
	}

	/**
	 * Joins the three summary texts (ids checking_YD, checking_SD, checking_QX) with single spaces
	 * for one-line assertions.
	 */
	static String counts(Activity a) {
		return text(a, R.id.checking_YD) + " " + text(a, R.id.checking_SD) + " " + text(a, R.id.checking_QX);
	}

	@Test
	public void teacherSeesClassClocksOfTodayThenOfChosenDate() throws Exception {
		Activity clocks = openHome(loginTeacher(), 5);
		ListView list = list(clocks, R.id.checking_in);
		// A clock-in of 08:02 in row 0 marks today's sync as done.
		waitFor("today synced", () -> "08:02".equals(cell(list, 0, R.id.Enter)));
		assertEquals(2, list.getCount());
		assertEquals("张小明 08:02 暂无数据", cell(list, 0, R.id.name) + " " + cell(list, 0, R.id.Enter) + " " + cell(list, 0, R.id.Leave));
		assertEquals("暂无数据", cell(list, 1, R.id.Enter));
		// Today's summary reads 2/1/1. After switching to yesterday the same fields read 2/2/0.
		assertEquals("2人 1人 1人", counts(clocks));
		shadowOf(clocks).clickMenuItem(R.id.checking_filter);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate day = LocalDate.now().minusDays(1);
		// DatePicker months count from 0, hence the -1.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("date synced", () -> "08:15".equals(cell(list, 1, R.id.Enter)));
		assertEquals("08:15 17:20", cell(list, 1, R.id.Enter) + " " + cell(list, 1, R.id.Leave));
		assertEquals("2人 2人 0人", counts(clocks));
	}

	@Test
	public void parentSeesFirstChildsLastWeek() {
		Activity clocks = openHome(loginParent(), 5);
		ListView list = list(clocks, R.id.checking_in);
		// A parent sees one row per day of the past week, and row 0 is dated seven days ago.
		waitFor("week synced", () -> list.getCount() == 7);
		assertEquals(LocalDate.now().minusDays(7).toString(), cell(list, 0, R.id.name));
		// Row 6 is the most recent day, with a clock-in but no leave time.
		assertEquals("08:02 暂无数据", cell(list, 6, R.id.Enter) + " " + cell(list, 6, R.id.Leave));
		assertEquals("7天 7天 0天", counts(clocks));
	}

	@Test
	public void parentWithoutChildrenSeesNoClocks() throws Exception {
		// state gives the server's live student list. Dropping the rows whose ParentID is 13
		// leaves that parent with no child before logging in.
		this.<List<JsonObject>>state("students").removeIf(s -> s.get("ParentID").getAsInt() == 13); // 王五的孩子还没登记
		Activity clocks = openHome(loginParent("wangwu"), 5);
		assertEquals(0, list(clocks, R.id.checking_in).getCount());
		// With no child the list is empty and all three counts are 0.
		assertEquals("0天 0天 0天", counts(clocks));
	}

	@Test
	public void teachingProgramPagesCarryKeyAndTerm() throws Exception {
		MainActivity main = loginTeacher();
		String key = BusConfig.getUser().getApiSE();
		Activity plan = openHome(main, 6);
		// The plan page URL carries the user's API key, term 2001 and a trailing timestamp t.
		assertTrue(loadedUrl(plan), loadedUrl(plan).startsWith(server.url() + "TPlan/List?APISE=" + key + "&termid=2001&t="));
		shadowOf(plan).clickMenuItem(R.id.add_jxjh);
		// The add menu opens a second page whose URL also carries the key.
		assertTrue(loadedUrl(follow(plan)).startsWith(server.url() + "TPlan/Issue?APISE=" + key + "&t="));
	}
}
