package bus.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest extends AppTestBase {
	@Test
	public void freshInstallShowsBothLoginChoices() {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		assertNotNull(withText(welcome.getWindow().getDecorView(), "家长登录"));
		assertNotNull(withText(welcome.getWindow().getDecorView(), "教师登录"));
	}

	@Test
	public void parentLoginOpensMain() {
		MainActivity main = loginParent();
		assertTrue(main != null);
	}

	@Test
	public void teacherLoginOpensMain() throws Exception {
		assertTrue(loginTeacher() != null);
	}
}
