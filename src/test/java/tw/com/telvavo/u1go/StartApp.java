package tw.com.telvavo.u1go;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The README's start command (not one of the tests: its name keeps it out of `mvn test`):
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It does the host's part and no more: starts the stand-in servers from stubs/ on 127.0.0.1,
 * points the app's setting at them, launches the launcher LoadingActivity under Robolectric,
 * follows it to the home screen and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void start() throws Exception {
		Context app = standIns.app;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			standIns.finishTasks();
			next = shadowOf(loading).getNextStartedActivity();
		}
		FirstActivity home = Robolectric.buildActivity(FirstActivity.class, next).setup().get();
		System.out.println("screen:  " + home.getClass().getSimpleName());
		System.out.println("marquee: " + text(home, R.id.textView1));
		Drawable banner = ((ImageView) home.findViewById(R.id.imageView_banner)).getDrawable();
		System.out.println("banner:  " + (banner == null ? "none" : banner.getIntrinsicWidth() + "x" + banner.getIntrinsicHeight())
				+ " of " + app.getSharedPreferences("data_status", 0).getInt("bannerNum", 0) + " from the shop");
		System.out.println("menu:    " + text(home, R.id.textView_About) + " | " + text(home, R.id.textView_Brand) + " | "
				+ text(home, R.id.textView_MobileCard) + " | " + text(home, R.id.textView_Shopping) + " | "
				+ text(home, R.id.textView_Personal) + " | " + text(home, R.id.textView_News) + " | "
				+ text(home, R.id.btn_LoginLogout));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
