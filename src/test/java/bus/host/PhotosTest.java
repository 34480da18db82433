/*
 * Robolectric tests for the photo and video grids the home screen opens, for a teacher and for a
 * parent. Each test opens a screen and waits with shown() until the grid lists the expected names
 * and FileSyncer has finished. It then taps cells and checks the titles, toasts and intents that
 * follow. fling() pages between photos by feeding a swipe to the root view's touch listener, and
 * the video test records a clip and checks the bytes it uploaded.
 */
package bus.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bus.ent.FileInfo;
import bus.ent.FileSyncer;

/** 照片和视频：按归属同步、显示、翻看、播放、录像上传 */
public class PhotosTest extends AppTestBase {
	/** 等列表同步完，显示的是这些文件 */
	static void shown(Activity a, String expect) {
		GridView grid = (GridView) a.findViewById(R.id.grid_files);
		// The names can already match while a sync is still running, so the wait also needs
		// FileSyncer to be idle. The expect string uses names()'s format, e.g. "午睡.jpg,春游.jpg".
		waitFor(expect, () -> names(grid).equals(expect) && !FileSyncer.isSyncing());
	}

	static String names(GridView grid) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			b.append(i > 0 ? "," : "").append(((FileInfo) grid.getAdapter().getItem(i)).getDisName());
		return b.toString();
	}

	/** 在界面上横着划一下（dx < 0 看下一张） */
	static void fling(Activity a, float dx) {
		View root = a.getWindow().getDecorView();
		View.OnTouchListener l = shadowOf(root).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and stay at y = 300, while x goes from 400 to 400 +
		// dx/2 at 20 ms and to 400 + dx at 40 ms. So dx = -300 ends the swipe at x = 100.
		l.onTouch(root, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		l.onTouch(root, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
		l.onTouch(root, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
	}

	@Test
	public void teacherSeesSchoolPhotosAndPagesThroughThem() throws Exception {
		PhotosActivity photos = (PhotosActivity) openHome(loginTeacher(), 1);
		shown(photos, "午睡.jpg,春游.jpg");
		GridView grid = (GridView) photos.findViewById(R.id.grid_files);
		for (int i = 0; i < 2; i++) {
			FileInfo f = (FileInfo) grid.getAdapter().getItem(i);
			waitFor("thumbnail " + i, () -> new File(f.getLocalImage()).exists());
		}
		tapItem(grid, 0);
		ViewPhotoActivity view = (ViewPhotoActivity) follow(photos);
		// The title is "position / count (name)" with a 1-based position.
		assertEquals("1 / 2 (午睡.jpg)", view.getSupportActionBar().getTitle());
		fling(view, -300);
		assertEquals("2 / 2 (春游.jpg)", view.getSupportActionBar().getTitle());

		// 应用里没有打开 PageScrollActivity 的地方：直接打开，再点一页看大图
		PageScrollActivity scroll = start(PageScrollActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PageScrollActivity.class).putExtra("pos", 1));
		// The extra pos is 0-based, so pos 1 gives "2 / 2".
		waitFor("scroll title", () -> "2 / 2 (春游.jpg)".equals(String.valueOf(scroll.getTitle())));
		tapItem((Gallery) scroll.findViewById(R.id.gallery1), 1);
		PhotoViewActivity big = (PhotoViewActivity) follow(scroll);
		assertNotNull(((ImageView) big.findViewById(R.id.photoimageView)).getDrawable());
		assertEquals("查看照片 (春游.jpg)", big.getSupportActionBar().getTitle());
	}

	@Test
	public void parentSeesHomeAndSchoolPhotos() {
		HomeSchoolSwitchActivity sw = (HomeSchoolSwitchActivity) openHome(loginParent(), 1);
		GridView where = (GridView) sw.findViewById(R.id.grid_switch);
		setWifi(false); // 列表照常同步，图片只在Wi-Fi下下载
		tapItem(where, 0);
		shown(follow(sw), "搭积木.jpg,在家画画.jpg");
		assertEquals("请WIFI网络下使用该功能", lastToast());
		setWifi(true);
		tapItem(where, 1);
		shown(follow(sw), "午睡.jpg,春游.jpg");
	}

	@Test
	public void teacherPlaysClassVideoAndRecordsOne() throws Exception {
		VideosActivity videos = (VideosActivity) openHome(loginTeacher(), 2);
		shown(videos, "做操.mp4,唱儿歌.mp4");
		tapItem((GridView) videos.findViewById(R.id.grid_files), 1);
		// Tapping a video starts an ACTION_VIEW intent of type video/mp4 whose data is the file
		// URL, laid out as AFiles/.MP4/<first six characters of the name>/<name>.
		Intent play = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(server.url() + "AFiles/.MP4/e2f3a4/e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b70010200a1000000000000000000000000.mp4",
				play.getDataString());

		// 新建录一段，按返回键交回：上传后列表里有它，服务器上有它的内容
		shadowOf(videos).clickMenuItem(R.id.action_create);
		// Robolectric only records the started activity, so the test builds CaptureVideoActivity
		// itself from the request intent.
		ShadowActivity.IntentForResult request = shadowOf(videos).getNextStartedActivityForResult();
		CaptureVideoActivity cap = start(CaptureVideoActivity.class, request.intent);
		waitFor("recorder", () -> cap.mMovieRecorder != null);
		cap.recordVideo(null);
		cap.recordVideo(null);
		File clip = new File(shadowOf(cap).getResultIntent().getStringExtra("data"));
		Files.write(clip.toPath(), RecordTest.BLUE); // 相机写好片子
		cap.onBackPressed();
		assertTrue(cap.isFinishing());
		// The result goes back to VideosActivity under the original request intent.
		shadowOf(videos).receiveResult(request.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		waitFor("uploaded", () -> ShadowToast.showedToast("上传成功"));
		shown(videos, clip.getName() + ",做操.mp4,唱儿歌.mp4");
		FileInfo f = (FileInfo) ((GridView) videos.findViewById(R.id.grid_files)).getAdapter().getItem(0);
		// The bytes read from the item's file URL must equal those written into the clip.
		assertArrayEquals(RecordTest.BLUE, new URL(f.getFileUrl()).openStream().readAllBytes());
		assertEquals(1, f.getStus()); // 已上传，不再重传
	}
}
