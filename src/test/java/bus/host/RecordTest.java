/*
 * Robolectric tests of RecordActivity for a teacher and a parent: paging through pages and
 * students, saving edits, refreshing after the server data changes, copying values and files to
 * other students, the file view, and adding album images. Helpers call the screen's click handlers
 * directly and then wait for the expected page or student. serverValue and waitServer read back
 * what the server stored through NetAPIQuery, so each step is checked both on screen and on the
 * server. Widgets are reached by child position, so the tests depend on the page layout order.
 */
package bus.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bus.dat.NetAPIQuery;
import bus.ent.BusConfig;
import bus.ent.FileInfo;
import bus.ent.FileSyncer;

/** 成长档案：页面、保存、刷新、复制 */
public class RecordTest extends AppTestBase {
	/** 老师从首页打开成长档案 */
	RecordActivity openRecord() throws Exception {
		return shown((RecordActivity) openHome(loginTeacher(), 0));
	}

	/** 等第一个学生的数据显示出来 */
	static RecordActivity shown(RecordActivity rec) {
		// Waits until the first student's data is drawn, found by the name 张小明 in the current
		// view.
		waitFor("record data", () -> rec.getCurrentView() != null && withText(rec.getCurrentView(), "张小明") != null);
		return rec;
	}

	static void page(RecordActivity rec, int btn, int pageId) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 等翻页动画结束
		// The handler is called with the button view itself. The wait then holds until the current
		// page has the expected page ID.
		rec.onPageButClick(rec.findViewById(btn));
		waitFor("page " + pageId, () -> rec.getCurrentPage().getPageId() == pageId);
	}

	static void student(RecordActivity rec, int btn, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		rec.onPStuButClick(rec.findViewById(btn));
		waitFor("student " + id, () -> rec.getCurrentChild().getId() == id);
	}

	/** 在选择学生对话框里勾选这些行（0 为全班）并确定 */
	static void pickStudents(int... rows) {
		// Uses the dialog shown last, so call it right after the action that opens the student
		// picker.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.list_contacts);
		for (int row : rows)
			tapItem(list, row);
		d.findViewById(R.id.btn_ok).performClick();
	}

	/** 服务器上该学生该页某控件的值 */
	static String serverValue(int stu, int oid, int id) throws Exception {
		JSONArray recs = new NetAPIQuery("Record").get("GetDatas",
				Map.<String, Object>of("termid", 2001, "stuid", stu, "lastTime", "")).getJSONArray("Data");
		for (int i = 0; i < recs.length(); i++) {
			JSONObject r = recs.getJSONObject(i);
			JSONArray vals = r.getJSONArray("Values");
			// The OID test sits in the loop condition, so records of other pages skip their
			// values. The first value with a matching ID wins, and a JSON array comes back as its
			// compact JSON text, e.g. ["a.jpg","b.jpg"].
			for (int j = 0; r.getInt("OID") == oid && j < vals.length(); j++)
				if (vals.getJSONObject(j).getInt("ID") == id)
					return vals.getJSONObject(j).get("Value").toString();
		}
		// Gives null when no such value exists; waitServer then keeps waiting, since
		// value.equals(null) is false.
		return null;
	}

	static void waitServer(int stu, int oid, int id, String value) {
		waitFor("server value " + value, () -> {
			try {
				return value.equals(serverValue(stu, oid, id));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void teacherViewsEditsSavesAndRefreshesRecord() throws Exception {
		MainActivity main = loginTeacher();
		SQLiteDatabase db = BusConfig.getDataConn();
		RecordActivity rec = shown((RecordActivity) openHome(main, 0));
		assertTrue(db.isOpen()); // 存模板不关共用的数据库
		assertEquals(2, ((Spinner) rec.findViewById(R.id.spn_students)).getAdapter().getCount());
		assertEquals(2, ((Spinner) rec.findViewById(R.id.spn_pages)).getAdapter().getCount());
		// 封面页的背景图从文件主机下载
		ViewGroup line = (ViewGroup) rec.getCurrentView().getChildAt(0);
		waitFor("page background", () -> ((ImageView) line.getChildAt(0)).getDrawable() != null);
		rec.onSaveButClick(null);
		assertEquals("内容无改动", lastToast());

		page(rec, R.id.btn_next_page, 2);
		// Positions on page 2: child 0 holds the text area as its child 1, and child 1 is the
		// album. Children 3 and 4 are rating rows, each with its RatingBar as child 1.
		ViewGroup p2 = (ViewGroup) rec.getCurrentView().getChildAt(0);
		assertNotNull(withText(p2, "小明这个月学会了自己穿鞋。"));
		assertEquals(2, ((RatingBar) ((ViewGroup) p2.getChildAt(3)).getChildAt(1)).getRating(), 0);
		assertEquals(2, ((ViewGroup) ((ViewGroup) p2.getChildAt(1)).getChildAt(0)).getChildCount()); // 一张卡片和+
		((TextView) ((ViewGroup) p2.getChildAt(0)).getChildAt(1)).setText("会自己吃饭了");
		((RatingBar) ((ViewGroup) p2.getChildAt(4)).getChildAt(1)).setRating(1);
		rec.onSaveButClick(null);
		// The text edited in child 0 is stored under widget ID 3, and the rating set in child 4
		// under ID 7 as "1". Both are in record OID 2 of student 101.
		waitServer(101, 2, 3, "会自己吃饭了");
		waitServer(101, 2, 7, "1");
		waitFor("saved", () -> ShadowToast.showedToast("保存成功"));

		// 另一台设备改了老师评语，留空了一项评价；刷新后当前页就显示它
		new NetAPIQuery("Record").post("SetData", Map.<String, Object>of("termid", 2001, "stuid", 101, "oid", 2, "data",
				"{\"PageID\":2,\"OID\":2,\"StudentID\":101,\"Values\":[{\"ID\":3,\"Type\":\"textarea\",\"Value\":\"午睡很安静\"},"
				+ "{\"ID\":6,\"Type\":\"evaluate\",\"Value\":\"\"}]}"));
		// The server record was just replaced with one that holds only IDs 3 and 6; the refresh is
		// then triggered through the menu handler.
		rec.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		// The latest dialog after the refresh starts is its progress dialog, and its closing marks
		// the end of the refresh.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("refresh", () -> !progress.isShowing());
		assertNotNull(withText(rec.getCurrentView(), "午睡很安静"));
	}

	@Test
	public void teacherCopiesToChosenStudentThenSwitchesToIt() throws Exception {
		RecordActivity rec = openRecord();
		// Menu item 11 on the cover page is refused. On page 2, item 10 brings the text (ID 3) to
		// the picked student, and item 11 brings the evaluation (ID 6).
		rec.onContextItemSelected(new RoboMenuItem(11));
		assertEquals("没有可复制内容", lastToast()); // 第一页没有评价
		page(rec, R.id.btn_next_page, 2);
		rec.onContextItemSelected(new RoboMenuItem(10));
		pickStudents(2);
		waitServer(102, 2, 3, "小明这个月学会了自己穿鞋。");
		rec.onContextItemSelected(new RoboMenuItem(11));
		pickStudents(2);
		waitServer(102, 2, 6, "2");
		assertEquals("3", serverValue(102, 2, 7));
		waitFor("copied", () -> ShadowToast.showedToast("操作成功"));
		// 换到李小红：复制来的评语，相册里没有小明的照片
		student(rec, R.id.btn_next_stu, 102);
		assertNotNull(withText(rec.getCurrentView(), "小明这个月学会了自己穿鞋。"));
		assertEquals(1, cards(rec, 1).getChildCount());
	}

	/**
	 * Two different byte arrays used as file contents; the tests compare them byte for byte after
	 * upload.
	 */
	static final Base64.Decoder B64 = Base64.getDecoder();
	static final byte[] RED = B64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
	static final byte[] BLUE = B64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAD0lEQVR4nGNgYPgPRmAKABf2A/1+6zfzAAAAAElFTkSuQmCC");

	/** 第二页的第 n 个控件里装卡片的容器 */
	static ViewGroup cards(RecordActivity rec, int n) {
		// Path: current view, its child 0, then child n, then that widget's child 0. That last
		// view holds the cards, followed by the + button when the widget is editable.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) rec.getCurrentView().getChildAt(0)).getChildAt(n)).getChildAt(0);
	}

	/** 选择模式的照片/视频列表：同步完后勾选叫这个名字的文件，然后离开它；返回卡片名 */
	@SuppressWarnings("unchecked")
	static String pickFile(Activity from, String name) throws Exception {
		// Robolectric records but does not start the activity. So it is built from the next
		// started intent's component class name and set up.
		Intent next = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
		GridView grid = (GridView) c.get().findViewById(R.id.grid_files);
		int[] pos = {-1};
		waitFor("synced " + name, () -> {
			// The scan is skipped while a sync runs, so a position comes only from a finished
			// list. If two items share the name, the last one wins.
			for (int i = 0; i < grid.getAdapter().getCount() && !FileSyncer.isSyncing(); i++)
				if (((FileInfo) grid.getAdapter().getItem(i)).getDisName().equals(name))
					pos[0] = i;
			return pos[0] >= 0;
		});
		tapItem(grid, pos[0]);
		c.pause().stop().restart().start().resume(); // 切到桌面再回来：勾选还不交回
		// The new card is checked right after pickFile returns, so the list is finished and
		// stopped here before returning.
		c.get().finish();
		c.pause().stop();
		FileInfo f = (FileInfo) grid.getAdapter().getItem(pos[0]);
		// The card name is the file's FID plus its extension, the same value the new card carries
		// as its tag.
		return f.getFid() + f.getExt();
	}

	@Test
	public void fileViewShowsPlaysAndCopiesToStudentsOrClass() throws Exception {
		MainActivity teacher = loginTeacher();
		RecordActivity rec = shown((RecordActivity) openHome(teacher, 0));
		// 李小红还没有档案：新加的卡片要先保存才能复制，保存后就能复制给张小明
		student(rec, R.id.btn_next_stu, 102);
		page(rec, R.id.btn_next_page, 2);
		addToAlbum(rec, 82);
		String nap = pickFile(rec, "午睡.jpg");
		// 新加的视频卡片不用保存就能播放
		cards(rec, 2).getChildAt(0).performClick();
		pickFile(rec, "做操.mp4");
		cards(rec, 2).getChildAt(0).performClick();
		RecordFileViewActivity unsaved = (RecordFileViewActivity) follow(rec);
		unsaved.onPlayClick(null);
		assertEquals("video/mp4", shadowOf(unsaved).getNextStartedActivity().getType());
		cards(rec, 1).getChildAt(0).performClick();
		((RecordFileViewActivity) follow(rec)).onCopyClick(null);
		pickStudents(1);
		// Copying an unsaved card is refused. After saving, the same copy to row 1 (student 101)
		// goes through.
		assertEquals("复制之前请先保存改动", lastToast());
		rec.onSaveButClick(null);
		waitFor("saved", () -> ShadowToast.showedToast("保存成功"));
		cards(rec, 1).getChildAt(0).performClick();
		((RecordFileViewActivity) follow(rec)).onCopyClick(null);
		pickStudents(1);
		// Student 101's album keeps its existing file, and nap is appended after it.
		waitServer(101, 2, 4, "[\"5f3a9c0d1e2b4a6c8d7e9f0a1b2c3d4e001020000000000000000000000000000.jpg\",\"" + nap + "\"]");

		student(rec, R.id.btn_prev_stu, 101);
		ImageView card = (ImageView) cards(rec, 1).getChildAt(0);
		waitFor("card image", () -> card.getDrawable() != null);
		card.performClick();
		RecordFileViewActivity view = (RecordFileViewActivity) follow(rec);
		assertNotNull(((ImageView) view.findViewById(R.id.file_view)).getDrawable());
		assertEquals(View.GONE, view.findViewById(R.id.btn_play).getVisibility());
		view.onCopyClick(null);
		pickStudents(2);
		// The copy merges into 102's album: nap from the earlier save stays first, and the copied
		// card's name is appended.
		waitServer(102, 2, 4, "[\"" + nap + "\",\"" + card.getTag() + "\"]");

		// 视频控件的+打开选择模式的视频列表，勾选的视频成为卡片
		ViewGroup videos = cards(rec, 2);
		videos.getChildAt(0).performClick();
		String mp4 = pickFile(rec, "做操.mp4");
		ImageView vcard = (ImageView) videos.getChildAt(0);
		assertEquals(mp4, vcard.getTag());
		waitFor("video thumbnail", () -> vcard.getDrawable() != null);
		vcard.performClick();
		view = (RecordFileViewActivity) follow(rec);
		assertNotNull(((ImageView) view.findViewById(R.id.file_view)).getDrawable());
		view.onPlayClick(null);
		Intent play = shadowOf(view).getNextStartedActivity();
		assertEquals("video/mp4", play.getType());
		assertEquals(server.url() + "AFiles/.MP4/7c1e5a/" + mp4, play.getDataString());
		// Copy-to-all asks for confirmation. Its positive button starts the copy, after which both
		// students hold the video under ID 5.
		view.onCopyAllClick(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitServer(101, 2, 5, "[\"" + mp4 + "\"]");
		waitServer(102, 2, 5, "[\"" + mp4 + "\"]");

		// 家长的视频控件只读：换到另一个孩子，张小明的视频不留下，换回来也只有一个
		MainScreenTest.drawer(teacher, 3);
		clearStatics(); // 下次启动
		RecordActivity mine = shown((RecordActivity) openHome(loginParent(), 0));
		page(mine, R.id.btn_next_page, 2);
		assertEquals(1, cards(mine, 2).getChildCount());
		student(mine, R.id.btn_next_stu, 103);
		assertEquals(0, cards(mine, 2).getChildCount());
		student(mine, R.id.btn_prev_stu, 101);
		assertEquals(1, cards(mine, 2).getChildCount());
	}

	/** 相册里的图片：媒体库把 content Uri 解析成这个文件 */
	public static class MediaStub extends ContentProvider {
		static String path;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}
		public Bundle call(String method, String arg, Bundle extras) { // 扫描相机要写的文件
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** 相册控件的+菜单 */
	static ShadowActivity.IntentForResult addToAlbum(RecordActivity rec, int item) {
		// Taps the last child of the album container, the + button, then selects a context item.
		// Item 81 starts ACTION_GET_CONTENT, 83 an intent with EXTRA_OUTPUT, and 82 the network
		// photo list.
		ViewGroup album = cards(rec, 1);
		album.getChildAt(album.getChildCount() - 1).performClick();
		rec.onContextItemSelected(new RoboMenuItem(item));
		return shadowOf(rec).getNextStartedActivityForResult();
	}

	@Test
	public void albumAddsGalleryCameraAndNetworkImages() throws Exception {
		RecordActivity rec = openRecord();
		student(rec, R.id.btn_next_stu, 102); // 还没有照片，也还没下载过文件
		page(rec, R.id.btn_next_page, 2);
		ViewGroup album = cards(rec, 1);
		File pic = new File(Environment.getExternalStorageDirectory(), "a.png");
		Files.write(pic.toPath(), RED);
		MediaStub.path = pic.getPath();
		Robolectric.setupContentProvider(MediaStub.class, "media");
		ShadowActivity.IntentForResult pick = addToAlbum(rec, 81);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(rec).receiveResult(pick.intent, Activity.RESULT_OK, null); // 图库没交回任何东西，再选一次
		pick = addToAlbum(rec, 81);
		// The content Uri is resolved through MediaStub to the a.png path.
		shadowOf(rec).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		waitFor("gallery card", () -> album.getChildCount() == 2);
		assertTrue(ShadowToast.showedToast("上传成功"));
		// The card's tag is the name the file was stored under. The server's file list must
		// mention it without .png, and the download from AFiles/.PNG/<first six characters>/<name>
		// must equal RED.
		String name = album.getChildAt(0).getTag().toString();
		assertTrue(new NetAPIQuery("File").get("GetList", Map.<String, Object>of("termid", 2001, "lastTime", ""))
				.getJSONArray("Data").toString().contains(name.replace(".png", "")));
		assertArrayEquals(RED, new URL(server.url() + "AFiles/.PNG/" + name.substring(0, 6) + "/" + name).openStream().readAllBytes());

		ShadowActivity.IntentForResult cam = addToAlbum(rec, 83);
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), BLUE); // 相机写好照片
		// The camera returns no data intent, so the photo comes from the EXTRA_OUTPUT file.
		shadowOf(rec).receiveResult(cam.intent, Activity.RESULT_OK, null);
		waitFor("camera card", () -> album.getChildCount() == 3);

		// 网络相册：选择模式的照片列表里勾一张
		addToAlbum(rec, 82);
		// The network pick lands at index 2, after the two earlier cards and before the + button.
		assertEquals(pickFile(rec, "午睡.jpg"), album.getChildAt(2).getTag());
		assertEquals(4, album.getChildCount());
	}

	@Test
	public void coverPageWithoutWidgetsShowsItsBackground() throws Exception {
		// 模板的封面页只有背景图，没有控件
		this.<List<JsonObject>>state("models").get(0).getAsJsonArray("Pages").get(0).getAsJsonObject().add("Widgets", JsonNull.INSTANCE);
		// The model is changed before openHome, so the change is in place when the record screen
		// loads.
		RecordActivity rec = (RecordActivity) openHome(loginTeacher(), 0);
		waitFor("cover page", () -> rec.getCurrentView() != null);
		ImageView background = (ImageView) ((ViewGroup) rec.getCurrentView().getChildAt(0)).getChildAt(0);
		waitFor("page background", () -> background.getDrawable() != null);
	}
}
