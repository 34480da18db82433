package bus.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start: WelcomeActivity launched in Robolectric against the stand-in server, printing
 * what the first screen shows. Not a *Test, so left out of the test run; README: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {
	@Test
	public void start() {
		System.out.println("stand-in server: " + server.url());
		WelcomeActivity welcome = start(WelcomeActivity.class);
		System.out.println("screen: " + welcome.getClass().getSimpleName() + " - " + welcome.getTitle());
		print(welcome.getWindow().getDecorView());
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
