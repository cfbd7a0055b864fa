package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.telvavo.u1go.CardScanTest.type;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Screens joined to each other: log-in result, resume upload; the bonus U1 tab is in ShopMemberTest. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

	@Rule
	public final StandIns standIns = new StandIns();
	private final Context app = standIns.app;

	/** Logging in from the home screen keeps the account once home is left. */
	@Test
	public void logInFromHomeKeepsTheAccountInLoginData() {
		ActivityController<FirstActivity> home = Robolectric.buildActivity(FirstActivity.class).setup();
		home.get().findViewById(R.id.btn_LoginLogout).performClick();
		Intent open = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
		type(login, R.id.editText_UserName, "demo01");
		type(login, R.id.editText_Password, "demo1234");
		login.findViewById(R.id.btn_login).performClick();
		standIns.finishTasks();
		shadowOf(home.get()).receiveResult(open, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		home.pause();
		SharedPreferences saved = app.getSharedPreferences("login_data", 0);
		assertEquals("demo01", saved.getString("帳號", null));
		assertEquals("demo1234", saved.getString("密碼", null));
	}

	/** Home opened from a beacon notification in a fresh process uploads the finished visit. */
	@Test
	public void homeFromANotificationUploadsAFinishedVisit() throws Exception {
		WebServiceUtil.setContext(app);
		WebServiceUtil.LogiBeaconInfo("B_1_2", "U1GO0001002", "1002");
		HashMap<String, Object> left = new HashMap<String, Object>();
		left.put("isComplete", 1);
		new DBAdapter(app).open().updatelogiBeaconData(1, left);
		WebServiceUtil.setContext(null); // static, so earlier tests leave it set; a fresh process has none
		Robolectric.buildActivity(FirstActivity.class, new Intent(app, FirstActivity.class)
				.putExtra("PushFlag", "Local").putExtra("couponId", "1002")).setup();
		standIns.finishTasks();
		assertEquals(1, ((List<?>) StandIns.kept(standIns.stub, "cmsVisits")).size());
	}
}
