/*
 * Sets up each Robolectric test against a fresh StubServer. The app's host properties point at the
 * server, static fields are reset by reflection, external storage is mounted and Wi-Fi is active.
 * start and follow launch activities and the screens they open, and waitFor pumps the main looper
 * while background work runs. loginParent and loginTeacher walk from the welcome screen through
 * login to MainActivity.
 */
package bus.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import bus.stub.StubServer;

/** Runs the app's screens against a fresh stand-in server, with the app's static state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		// All four properties, from bus.api.host to bus.web.host, get the server's url.
		for (String host : new String[] {"api", "files", "update", "web"})
			System.setProperty("bus." + host + ".host", server.url());
		// Must run after the properties are set, because clearStatics copies bus.api.host into
		// NetAPIQuery.APIHost.
		clearStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWifi(true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Static state set by one test would otherwise carry into the next, so each listed field is
	 * reset: ints to 0, booleans to false and all other types to null.
	 */
	static void clearStatics() throws Exception {
		String[][] fields = {
			{"bus.dat.NetAPIQuery", "APISE"}, {"bus.ent.BusConfig", "mainContext", "LoginType", "mUser", "dataRoot",
				"dataFilePath", "mChilds", "mClassInfo"}, {"bus.ent.FileSyncer", "mSyncing"},
			{"bus.dialog.SelectContactDialog", "mContacts"}, {"bus.dialog.SelectStudentDialog", "mStudents"},
			{"bus.dat.DownPool", "isTip"}, {"bus.host.HomeCInboxActivity", "currentMessage"},
			{"bus.host.SentBoxActivity", "currentMessage"}, {"bus.host.PageScrollActivity", "mListFiles"},
			{"bus.host.RecordActivity", "mPos"}, {"bus.host.PhotosActivity", "smFileAdapter"},
			{"bus.host.BusActionBarActivity", "mCurrent"}};
		for (String[] f : fields) {
			Class<?> c = Class.forName(f[0]);
			for (int i = 1; i < f.length; i++) {
				Field field = c.getDeclaredField(f[i]);
				field.setAccessible(true);
				Class<?> t = field.getType();
				// Field.set with null on an int or boolean field throws, so primitive fields get 0
				// or false instead.
				field.set(null, t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null);
			}
		}
		Field last = Class.forName("bus.ent.MsgInfo").getDeclaredField("lastSync");
		last.setAccessible(true);
		// lastSync restarts from the epoch rather than from null.
		last.set(null, new java.util.Date(0));
		Field api = Class.forName("bus.dat.NetAPIQuery").getDeclaredField("APIHost");
		api.setAccessible(true);
		api.set(null, System.getProperty("bus.api.host"));
		// These collections and maps are emptied in place rather than replaced, so the app keeps
		// its own instances.
		staticCollection("bus.ent.BusConfig", "mLastDataConn").clear();
		staticCollection("bus.host.BusActionBarActivity", "mQueueCycles").clear();
		((java.util.Map<?, ?>) staticField("bus.dat.BusUtils", "mExtras")).clear();
		((java.util.Map<?, ?>) staticField("bus.ent.FileInfo", "smFiles")).clear();
		bus.ent.RecordData.clearCache();
	}

	/** A field of the stand-in's state (users, feedbacks, ...). */
	@SuppressWarnings("unchecked")
	<T> T state(String name) throws Exception {
		// Reads a private field of the server by reflection. The caller's target type decides T,
		// so a wrong type fails with ClassCastException where the value is used.
		Field f = server.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(server);
	}

	static Object staticField(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static Collection<?> staticCollection(String cls, String name) throws Exception {
		return (Collection<?>) staticField(cls, name);
	}

	protected static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the Wi-Fi and mobile settings report a connected network, so only the type returned
		// by BusUtils.getNetworkType changes.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds (background threads finish on their own). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up with an assertion failure after 15 seconds. Each pass runs queued main-thread
		// tasks, then sleeps 20 ms so background threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// A final idle runs whatever the condition's change queued on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity that this one started, created and shown. */
	protected static Activity follow(Activity from) {
		// getNextStartedActivity consumes the intent, so each started activity can be followed
		// only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from.getClass().getSimpleName(), next != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return start(cls, next);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void tapItem(AdapterView<?> list, int pos) {
		// The adapter builds a fresh view for performItemClick, so click listeners that read the
		// clicked view get a real cell.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** First start from the launcher, then parent login as the seed's parent. */
	protected MainActivity loginParent() {
		return loginParent("zhangsan");
	}

	protected MainActivity loginParent(String name) {
		LoginUserActivity login = (LoginUserActivity) openLogin("家长登录");
		type(login, R.id.login_uname, name);
		type(login, R.id.login_upwd, "123456");
		login.onLoginClick(null);
		// Peeking leaves the intent in place so that follow can still take it.
		waitFor("parent login", () -> shadowOf(login).peekNextStartedActivity() != null);
		return (MainActivity) follow(login);
	}

	/** First start from the launcher, then activation and login as the teacher of the first class (小一班). */
	protected MainActivity loginTeacher() throws Exception {
		LoginTeachActivity login = (LoginTeachActivity) openLogin("教师登录");
		type(login, R.id.txtAcitveCode, "SUNKG2024ACTIVATE01X");
		login.btnTLNextStep1_OnClick(null);
		// Activation counts as done once the second login step becomes visible.
		waitFor("activation", () -> login.findViewById(R.id.lineTeachLoginStep2).getVisibility() == View.VISIBLE);
		type(login, R.id.login_upwd, "wang1234");
		login.btnTLogin_OnClick(null);
		waitFor("teacher login", () -> shadowOf(login).peekNextStartedActivity() != null);
		return (MainActivity) follow(login);
	}

	/** Taps the home grid's item and shows the screen that it opens. */
	static Activity openHome(MainActivity main, int pos) {
		tapItem((AdapterView<?>) main.findViewById(R.id.grid_home_nav), pos);
		return follow(main);
	}

	protected Activity openLogin(String button) {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		assertTrue(withText(welcome.getWindow().getDecorView(), button).performClick());
		return follow(welcome);
	}

	/** The first view under root whose text is the given one. */
	protected static View withText(View root, String text) {
		// The search is depth-first with children in order, so the first match in layout order
		// wins, and the text must match exactly.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = withText(g.getChildAt(i), text);
				if (v != null)
					return v;
			}
		}
		return null;
	}
}
