package bus.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;


/** Helpers for the screens that the home and messages grids open. */
public abstract class ScreenTestBase extends AppTestBase {
	static Activity openMessages(MainActivity main, int pos) {
		((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
		tapItem((AdapterView<?>) main.findViewById(R.id.grid_message_nav), pos);
		return follow(main);
	}

	/** Text of the view id in row pos of the list. */
	static String cell(AdapterView<?> list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static String loadedUrl(Activity browser) {
		return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** What the stand-in answers to a GET. */
	String get(String path) throws Exception {
		try (InputStream in = new URL(server.url() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
