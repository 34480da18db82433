package bus.dat;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import bus.host.AppTestBase;

/** 各接口分组已由各项功能的界面测试走过；这里只补服务端不认识的秘钥 */
public class NetAPIQueryTest extends AppTestBase {
	@Test
	public void unknownKeyIsRefused() throws Exception {
		JSONObject r = new NetAPIQuery("Student", "nosuchkey").get("GetList");
		assertEquals(0, r.getInt("Status"));
		assertEquals("登录已失效，请重新登录", r.getString("Data"));
	}
}
