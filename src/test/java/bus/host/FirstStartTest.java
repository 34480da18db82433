/*
 * Tests of the app's start through WelcomeActivity: a fresh install showing both login buttons, a
 * stored user syncing before MainActivity opens, and an update offer that downloads an APK and
 * asks to install it. relaunch imitates a new process with clearStatics before starting
 * WelcomeActivity. updateOffer looks for the offer among the dialogs shown.
 */
package bus.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import bus.dat.ChildsTabler;
import bus.dat.ClassTabler;
import bus.ent.BusConfig;
import bus.ent.CircleInfo;
import bus.ent.ClassInfo;
import bus.ent.ParentingKitsInfo;

public class FirstStartTest extends AppTestBase {
	@Test
	public void freshInstallShowsBothLoginChoices() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		assertNotNull(withText(welcome.getWindow().getDecorView(), "家长登录"));
		assertNotNull(withText(welcome.getWindow().getDecorView(), "教师登录"));
	}

	/** 已登录过的用户再次启动：同步班级、孩子、班级圈、育儿锦囊后进主界面；移动网络下不查更新 */
	@Test
	public void storedUserSyncsAndOpensMain() throws Exception {
		loginParent();
		// The local child and class tables are emptied, so the counts after relaunch prove that
		// the sync filled them again.
		new ChildsTabler(BusConfig.getDataConn()).resetData();
		new ClassTabler(BusConfig.getDataConn()).resetData();
		// With Wi-Fi off the update check is skipped, which is why updateOffer() must stay null.
		setWifi(false);
		WelcomeActivity welcome = relaunch();
		waitFor("sync", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(follow(welcome) instanceof MainActivity);
		assertEquals(2, ClassInfo.getClasses().length);
		assertEquals("张小亮", BusConfig.getChilds()[1].getName());
		assertEquals(3, CircleInfo.getCircleInfo().length);
		assertEquals(3, ParentingKitsInfo.getParentingKitsInfo().length);
		assertNull(updateOffer());
		// 五分钟内再次启动：不再同步，直接进主界面
		new ClassTabler(BusConfig.getDataConn()).resetData();
		WelcomeActivity again = relaunch();
		waitFor("main", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(0, ClassInfo.getClasses().length);
	}

	/** Wi-Fi 下有新版本：提示，立即更新则从升级主机下载 APK 并请求安装 */
	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		loginParent();
		WelcomeActivity welcome = relaunch();
		waitFor("update offer", () -> updateOffer() != null);
		AlertDialog offer = updateOffer();
		// The offer's title carries the version the server reports.
		assertEquals("版本：1.6", shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The lambda can only capture effectively final locals, so a one-element array carries the
		// found intent out.
		Intent[] install = {null};
		waitFor("install", () -> {
			// getNextStartedActivity removes each intent it returns. Starts other than the
			// ACTION_VIEW install are skipped until the install shows up.
			Intent i = shadowOf(welcome).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
				install[0] = i;
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// An APK is a zip archive, and every zip file begins with the bytes "PK". This checks that
		// the file the install points to was really downloaded.
		assertEquals("PK", new String(Files.readAllBytes(Paths.get(install[0].getData().getPath())), 0, 2));
	}

	/** 新进程启动：静态登录状态清空，本地数据库与设置仍在 */
	static WelcomeActivity relaunch() throws Exception {
		clearStatics();
		return start(WelcomeActivity.class);
	}

	static AlertDialog updateOffer() {
		// ProgressDialog is a subclass of AlertDialog, so it is excluded to keep the download's
		// progress dialog from being taken for the offer. The first match is returned, or null if
		// none.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				return (AlertDialog) d;
		return null;
	}
}
