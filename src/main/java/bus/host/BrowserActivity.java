/*
 * Shows a web page in a WebView with JavaScript and zoom on: either a URL passed in the intent or
 * one of the fixed kindergarten pages picked by the intent's "type". onCreate first checks the
 * network and leaves with a toast if there is none. Otherwise it sets the title through the
 * handler and loads the page. Every page it loads, including links the user follows, gets a "t"
 * query parameter holding the current millisecond time, and a progress bar tracks loading.
 */
package bus.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import bus.ent.BusConfig;
import bus.uiass.BusHandler;

public class BrowserActivity extends BusActionBarActivity {
	private Activity activity;
	private String tag = "BrowserActivity";
	private WebView webView;
	private ProgressBar pb;
	private Animation animation;
	/**
	 * Read from the "url" extra and loaded only when type is 0.
	 */
	private String url = "";
	/**
	 * Index into urls for types 1 to 4, and also the handler's message code that picks the title;
	 * 0 means load url instead.
	 */
	private int type = 0;
	/**
	 * Built when the activity object is constructed, so BusConfig's user and class info are read
	 * at that point and must already be set.
	 */
	private String[] urls = { System.getProperty("bus.web.host", "http://m.kindergarten.example/") + "Parenting/Page?APISE="
			+ BusConfig.getUser().getApiSE(),
			System.getProperty("bus.web.host", "http://m.kindergarten.example/") + "TPlan/List?APISE="
					+ BusConfig.getUser().getApiSE() + "&termid="
					+ BusConfig.getClassInfo().getTermId(), "http://www.163.com/",
			"", System.getProperty("bus.web.host", "http://m.kindergarten.example/") + "TPlan/Issue?APISE=" + BusConfig.getUser().getApiSE()};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!BusConfig.isNetConnect(this)) {
			handler.sendAndPassString(100, "没有连接任何网络，请联网后再试！");
			finish();
			return;
		}
		setContentView(R.layout.activity_browser);

		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		url = intent.getStringExtra("url");
		// The type doubles as the message code, so the handler sets the title that matches the
		// page.
		handler.sendEmptyMessage(type);
		webView = (WebView) findViewById(R.id.webView);

		// 设置WebView属性，能够执行Javascript脚本
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		// 加载需要显示的网页
		if (type == 0) {
			webView.loadUrl(url);
		} else {
			// Appends "&t=" when the URL already has a query and "?t=" otherwise, e.g.
			// "…/TPlan/List?APISE=a&termid=b" becomes "…&termid=b&t=" followed by the millisecond
			// time.
			webView.loadUrl(urls[type] + (urls[type].contains("?") ? "&t=" : "?t=") + System.currentTimeMillis());
		}
		// 不记录查询参数（含APISE）
		Log.d(tag, urls[type].split("\\?")[0]);

		// 设置Web视图
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true stops the WebView loading the link itself; the link is loaded
				// here instead, with the same time parameter added.
				view.loadUrl(url + (url.contains("?") ? "&t=" : "?t=") + System.currentTimeMillis());
				Log.d(tag, url.split("\\?")[0]);
				return true;
			}
		});

		// 设置Web视图
		webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				// Activity和Webview根据加载程度决定进度条的进度大小
				setProgress(progress);
				pb = (ProgressBar) findViewById(R.id.progressBar);
				pb.setMax(100);
				pb.setVisibility(View.VISIBLE);
				// Below 100 the bar shows the current progress; at 100 it is hidden.
				if (progress < 100) {
					if (pb.getVisibility() == View.GONE) {
						pb.setVisibility(View.VISIBLE);
					}
					pb.setProgress(progress);
				} else {
					pb.setProgress(100);
					pb.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, progress);
			}

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
	}

	BusHandler handler = new BusHandler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setTitle(R.string.title_parenting);
				break;
			case 1:
			case 4:
				setTitle(R.string.title_teaching_program);
				break;
			case 2:
				setTitle(R.string.title_everyweek_cookbook);
				break;
			// Shows the string passed with sendAndPassString, such as the no-network message.
			case 100:
				Toast.makeText(BrowserActivity.this, getArgString(),
						Toast.LENGTH_SHORT).show();

			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu, with its add item, only appears on the type 1 page.
		if (type == 1)
			getMenuInflater().inflate(R.menu.browser, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean result = false;
		switch (item.getItemId()) {
		case R.id.add_jxjh:
			// Opens another browser activity on the type 4 page.
			startActivity(new Intent(BrowserActivity.this,BrowserActivity.class){
				{
					putExtra("type", 4);
				}
			});
		default:
			break;
		}
		return result;
	}
}
