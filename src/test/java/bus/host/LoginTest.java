/*
 * Tests of both login screens, opened through openLogin with the welcome button's text. The parent
 * test walks username and password checks to a successful login. The teacher test walks activation
 * code, class choice and password. Both end in MainActivity and check User and
 * BusConfig.getChilds().
 */
package bus.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.User;

public class LoginTest extends AppTestBase {
	/** 家长登录：空用户名、空密码被拒，错误密码显示服务端提示；成功后保存用户和孩子，进主界面 */
	@Test
	public void parentLogin() {
		LoginUserActivity login = (LoginUserActivity) openLogin("家长登录");
		// Empty fields are refused before any request, so those toasts are checked at once.
		// Refusals from the server need waitFor.
		login.onLoginClick(null);
		assertEquals("用户名不能为空", lastToast());
		type(login, R.id.login_uname, "zhangsan");
		login.onLoginClick(null);
		assertEquals("密码不能为空", lastToast());
		type(login, R.id.login_upwd, "654321");
		login.onLoginClick(null);
		waitFor("refusal", () -> "用户名或密码错误".equals(lastToast()));
		type(login, R.id.login_upwd, "123456");
		login.onLoginClick(null);
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(follow(login) instanceof MainActivity);
		User u = User.getCurrentUser();
		// The parent account logs in with UType 1.
		assertEquals(1, u.getUType());
		assertEquals("小明爸爸", u.getNickName());
		assertEquals("13900000011", u.getMobile());
		ChildInfo[] c = BusConfig.getChilds();
		assertEquals(2, c.length);
		assertEquals("张小明", c[0].getName());
		assertEquals("张小亮", c[1].getName());
	}

	/** 教师激活与登录：激活码须 20 位，错码无效；对码列出两个班；选中二班用其密码登录，同步该班孩子 */
	@Test
	public void teacherActivationAndLogin() throws Exception {
		LoginTeachActivity login = (LoginTeachActivity) openLogin("教师登录");
		// A 9-character code is refused locally on length. The later 20-character wrong code gets
		// past that and is refused by the server.
		type(login, R.id.txtAcitveCode, "SUNKG2024");
		login.btnTLNextStep1_OnClick(null);
		assertEquals("请输入20位长度的激活码", lastToast());
		type(login, R.id.txtAcitveCode, "SUNKG2024ACTIVATE99X");
		login.btnTLNextStep1_OnClick(null);
		waitFor("refusal", () -> "无效的激活码".equals(lastToast()));
		type(login, R.id.txtAcitveCode, "SUNKG2024ACTIVATE01X");
		login.btnTLNextStep1_OnClick(null);
		// The step 2 layout becomes visible only after a valid code loads the class list into the
		// spinner.
		waitFor("activation", () -> login.findViewById(R.id.lineTeachLoginStep2).getVisibility() == View.VISIBLE);
		Spinner spn = (Spinner) login.findViewById(R.id.spn_selectClass);
		assertEquals(2, spn.getCount());
		assertEquals("小一班", spn.getItemAtPosition(0));
		assertEquals("中二班", spn.getItemAtPosition(1));
		// The spinner applies the selection asynchronously, so the test waits for it before
		// logging in.
		spn.setSelection(1);
		type(login, R.id.login_upwd, "zhao1234");
		waitFor("selection", () -> spn.getSelectedItemPosition() == 1);
		login.btnTLogin_OnClick(null);
		waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(follow(login) instanceof MainActivity);
		assertEquals("赵老师", User.getCurrentUser().getRealName());
		assertFalse(login.getSharedPreferences("sp_login", Context.MODE_PRIVATE).contains("tpwd")); // 密码不存
		ChildInfo[] c = BusConfig.getChilds();
		assertEquals(2, c.length);
		// The children synced are those of the chosen class.
		assertEquals("王小刚", c[1].getName());
	}
}
