/*
 * Robolectric tests of the class circle. mediaImages puts real PNG files into the fake MediaStore.
 * pick drives the issue screen's image grid into the album picker and feeds the picker's result
 * back. The tests then check the circle list and the server's copy of the post through get. Every
 * test except albumRefusesPicksBeyondMax logs in first, so BusConfig holds a user before any
 * screen starts.
 */
package bus.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import bus.bowenku.Bowenku;
import bus.ent.BusConfig;

/** Class circle: post with images, list and like. Both screens are started directly after login. */
public class CircleTest extends ScreenTestBase {
	/** Images of different sizes added to the device's MediaStore (Robolectric's fake media provider). */
	static void mediaImages(int n) throws Exception {
		// Inserting a MediaStore row only records a file path in its _data column. The loop reads
		// that path back and writes a real PNG there, so the album has something it can decode.
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Counting from 1 makes each bitmap (i+1) pixels square. With n=3 the files are 2, 3 and 4
		// pixels wide.
		for (int i = 1; i <= n; i++) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".png");
			v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
			File f;
			// The cursor reads back the path of the row just inserted. try-with-resources closes
			// it before the file is written.
			try (Cursor row = cr.query(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v), new String[] {"_data"}, null, null, null)) {
				row.moveToFirst();
				f = new File(row.getString(0));
			}
			// The provider creates no directory, so DCIM/Camera must exist before FileOutputStream
			// can create the file.
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				// PNG is lossless, so the quality value of 100 has no effect on the bytes.
				Bitmap.createBitmap(i + 1, i + 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** Taps the issue grid's cell, ticks these rows of the album picker that it opens and hands them back. */
	static AlbumActivity pick(IssueActivity issue, int cell, int... rows) {
		tapItem((GridView) issue.findViewById(R.id.addImg), cell);
		// peek leaves the intent queued so follow can still start the album, while request is kept
		// to route the result back.
		Intent request = shadowOf(issue).peekNextStartedActivity();
		AlbumActivity album = (AlbumActivity) follow(issue);
		for (int row : rows)
			tapItem((GridView) album.findViewById(R.id.grid_album), row);
		// onDoneClick sets the album's result. receiveResult then delivers it to issue's
		// onActivityResult as a real return would.
		album.onDoneClick(null);
		shadowOf(issue).receiveResult(request, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		return album;
	}

	@Test
	public void postWithTwoPickedImagesIsUploadedIssuedAndResynced() throws Exception {
		loginParent();
		mediaImages(3);
		IssueActivity issue = start(IssueActivity.class);
		GridView grid = (GridView) issue.findViewById(R.id.addImg);
		AlbumActivity album = pick(issue, 0, 0, 2);
		// Three seeded images give three album cells. Picking rows 0 and 2 puts "2 / 9" in the
		// title, and 9 is the picker's maximum.
		assertEquals(3, ((GridView) album.findViewById(R.id.grid_album)).getCount());
		assertEquals("已选 2 / 9", album.getTitle().toString());
		// The grid fills asynchronously. A count of 3 means the two picked images plus the add
		// cell.
		waitFor("images loaded", () -> grid.getCount() == 3);
		type(issue, R.id.CircleText, "小明的画");
		shadowOf(issue).clickMenuItem(R.id.action_Issue);
		waitFor("issued", issue::isFinishing);
		assertEquals("圈子发布成功！", lastToast());
		ListView list = list(start(Bowenku.class), R.id.list_bowenku);
		// The three posts already on the server plus the new one at the top make 4 rows.
		assertEquals(4, list.getCount());
		assertEquals("小明的画", cell(list, 0, R.id.circleBlog));
		assertEquals(2, ((GridView) list.getAdapter().getView(0, null, list).findViewById(R.id.circleImgs)).getCount());
		// top=1 asks for only the newest post. Its Images field is a string holding a JSON array
		// of full image URLs.
		JSONObject post = new JSONObject(get("MBlog/GetList?top=1&APISE=" + BusConfig.getUser().getApiSE())).getJSONArray("Data").getJSONObject(0);
		JSONArray images = new JSONArray(post.getString("Images"));
		assertEquals(2, images.length());
		// Each URL minus the server.url() prefix is fetched through get, so both uploaded files
		// must be reachable on the server.
		for (int i = 0; i < 2; i++)
			get(images.getString(i).substring(server.url().length()));
	}

	@Test
	public void eightPickedImagesKeepTheAddCellForOneMore() throws Exception {
		loginParent();
		mediaImages(8);
		IssueActivity issue = start(IssueActivity.class);
		GridView grid = (GridView) issue.findViewById(R.id.addImg);
		pick(issue, 0, 0, 1, 2, 3, 4, 5, 6, 7);
		// Eight picks plus the add cell fill 9 cells, and the add cell stays last at position 8.
		waitFor("images loaded", () -> grid.getCount() == 9);
		tapItem(grid, 8);
		Intent more = shadowOf(issue).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), more.getComponent().getClassName());
		// The picker is asked for at most 1 more image, which is 9 minus the 8 already picked.
		assertEquals(1, more.getIntExtra("max", 0));
	}

	@Test
	public void albumRefusesPicksBeyondMax() throws Exception {
		mediaImages(2);
		// The album is started on its own with max=1 and no login, since it reads only the
		// MediaStore.
		AlbumActivity album = start(AlbumActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("max", 1));
		GridView photos = (GridView) album.findViewById(R.id.grid_album);
		tapItem(photos, 0);
		tapItem(photos, 1);
		// The second tap would exceed max 1, so it is refused with a toast and only the first pick
		// is returned.
		assertEquals("最多选择1张图片", lastToast());
		album.onDoneClick(null);
		assertEquals(1, shadowOf(album).getResultIntent().getStringArrayListExtra("imagelist").size());
	}

	@Test
	public void circlePostsListedAndLikedOncePerUser() throws Exception {
		loginParent();
		// the next start with the stored user syncs the circle posts
		clearStatics();
		WelcomeActivity welcome = start(WelcomeActivity.class);
		waitFor("start with stored user", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		ListView list = list(start(Bowenku.class), R.id.list_bowenku);
		assertEquals(3, list.getCount());
		assertEquals("中二班的手工作品展。", cell(list, 0, R.id.circleBlog));
		// getView with a null convertView builds a fresh row for position 2.
		View post = list.getAdapter().getView(2, null, list);
		TextView good = (TextView) post.findViewById(R.id.circleGood);
		assertEquals("今天小一班去春游啦！ 1", ((TextView) post.findViewById(R.id.circleBlog)).getText() + " " + good.getText());
		// The row's image decodes in the background. Its item map gains imageBitmap only when
		// loaded, so each poll rebuilds the row and checks again.
		waitFor("post image", () -> ((Map<?, ?>) ((GridView) list.getAdapter().getView(2, null, list).findViewById(R.id.circleImgs))
				.getAdapter().getItem(0)).get("imageBitmap") != null);
		good.performClick();
		// The like raises the count on the row from 1 to 2.
		waitFor("liked", () -> good.getText().toString().equals("2"));
		good.performClick();
		waitFor("second like refused", () -> "请勿重复点赞".equals(lastToast()));
		// A freshly opened list and the server's Data[2] both still show 2, so the refused second
		// like changed nothing.
		assertEquals("2", cell(list(start(Bowenku.class), R.id.list_bowenku), 2, R.id.circleGood));
		assertEquals(2, new JSONObject(get("MBlog/GetList?top=50&APISE=" + BusConfig.getUser().getApiSE()))
				.getJSONArray("Data").getJSONObject(2).getInt("Good"));
	}
}
