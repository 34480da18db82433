package bus.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import bus.dat.BusUtils;
import bus.ent.User;
import bus.uiass.InputView;

/** Rules of the shared helpers (BusUtils, User's stored birthday) and the record page's input widget. */
public class HelperRulesTest extends AppTestBase {

	@Test
	public void md5Base36AndHtml() throws Exception {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", BusUtils.getMD5("123456"));
		File f = File.createTempFile("md5", ".txt");
		Files.write(f.toPath(), "123456".getBytes("UTF-8"));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", BusUtils.getMD5(f));
		assertEquals("z", BusUtils.toBase36(35));
		assertEquals("a", BusUtils.toBase36(10));
		assertEquals("春游&amp;野餐", BusUtils.emptyHtmlTag("<p>春游<b>&amp;</b>野餐</p>"));
		assertEquals("<带水> & \"", BusUtils.htmlDecode("&lt;带水&gt; &amp; &quot;"));
	}

	@Test
	public void birthdaySurvivesStoredUser() throws Exception {
		start(WelcomeActivity.class); // 准备好数据文件
		Date birth = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("1985-06-01 08:30:15");
		User u = new User();
		u.setId(11);
		u.setApiSE("k");
		u.setBirthday(birth);
		u.insert();
		assertEquals(birth, User.getCurrentUser().getBirthday());
	}

	static <V extends View> V find(View v, Class<V> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V r = find(((ViewGroup) v).getChildAt(i), cls);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void recordInputShowsAndSavesValue() throws Exception {
		MainActivity main = loginParent();
		tapItem((AdapterView<?>) main.findViewById(R.id.grid_home_nav), 0);
		RecordActivity rec = (RecordActivity) follow(main);
		EditText[] input = {null};
		waitFor("input widget value", () -> rec.getCurrentView() != null
				&& (input[0] = find(find(rec.getCurrentView(), InputView.class), EditText.class)) != null
				&& input[0].getText().toString().equals("张小明"));
		assertTrue(input[0].isEnabled());
		input[0].setText("张明明");
		rec.onSaveButClick(null);
		waitFor("saved", () -> "保存成功".equals(lastToast()));
		Field f = server.getClass().getDeclaredField("records");
		f.setAccessible(true);
		JsonObject r = ((Map<String, JsonObject>) f.get(server)).get("101:1");
		assertEquals("张明明", r.getAsJsonArray("Values").get(0).getAsJsonObject().get("Value").getAsString());
	}
}
