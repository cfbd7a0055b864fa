/*
 * Robolectric tests of the home menu, the About screen and the personal screen, run under the
 * StandIns rule. The helpers clickOpens, text and confirm click a view and then report the next
 * screen started or a dialog's text; MoreJobsTest reuses text. The home test first walks the menu
 * while logged out, then feeds back a login result and checks the member entries. It then logs out
 * through a dialog, checks that resuming refreshes the beacon categories, and checks that Back
 * asks before exiting. The other tests cover the About screen's call and mail confirmations and
 * the personal screen's list and buttons.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The home menu, the About screen's contacts, the personal services. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The tests take their context from standIns.app and use its finishTasks and kept helpers.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/** Clicks the view and names the screen it started, or null. */
	static String clickOpens(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// getShortClassName gives a name relative to the package, such as ".AboutActivity", and
		// dropping the dots leaves "AboutActivity". The method returns null when the click started
		// nothing.
		return next == null ? null : next.getComponent().getShortClassName().replace(".", "");
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Confirms the showing phone/mail dialog and returns the intent it started. */
	static Intent confirm(Activity a, String title, String content) {
		// The previous click must already have shown this dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(title, text(d, R.id.dialog_phone_textview));
		assertEquals(content, text(d, R.id.dialog_phone_textview1));
		d.findViewById(R.id.dialog_phone_btn_ok).performClick();
		// OK closes the dialog and then starts the call or mail intent returned below.
		assertFalse(d.isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void homeMenuOpensScreens_MemberEntriesLogInFirst_LogOutAndBackAskFirst() throws Exception {
		HashMap<String, Object> demo = new HashMap<String, Object>();
		demo.put("account", "demo01");
		demo.put("password", "demo1234");
		ECAPIService.signinAPI(demo, standIns.app); // the session's hashcode, kept in login_data
		SharedPreferences loginData = standIns.app.getSharedPreferences("login_data", 0);
		// Even with this account saved in login_data, the member entries below still open
		// LoginActivity; only a login result given to the home screen counts as logged in.
		loginData.edit().putString("帳號", "demo01").commit();
		ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
		FirstActivity home = controller.get();
		assertEquals("AboutActivity", clickOpens(home, R.id.textView_About));
		assertEquals("BrandActivity", clickOpens(home, R.id.textView_Brand));
		assertEquals("ShoppingActivity", clickOpens(home, R.id.textView_Shopping));
		assertEquals("NewsActivity", clickOpens(home, R.id.textView_News));
		for (int member : new int[] { R.id.textView_MobileCard, R.id.textView_Personal, R.id.btn_MyFavor,
				R.id.btn_AccountInfomation, R.id.btn_LoginLogout })
			assertEquals("LoginActivity", clickOpens(home, member));

		// A login screen started for a result is answered with RESULT_OK and the account, which
		// puts the home screen into the logged-in state.
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("帳號", "demo01"));
		assertEquals("PersonalActivity", clickOpens(home, R.id.textView_Personal));
		assertEquals("MobileCardActivity", clickOpens(home, R.id.textView_MobileCard));
		assertEquals("MyFavorActivity", clickOpens(home, R.id.btn_MyFavor));
		home.findViewById(R.id.btn_AccountInfomation).performClick();
		// The account screen receives the logged-in account as the "帳號" extra.
		assertEquals("demo01", shadowOf(home).getNextStartedActivity().getStringExtra("帳號"));

		// While logged in, the login/logout button starts no screen and shows a confirmation
		// dialog instead.
		assertNull(clickOpens(home, R.id.btn_LoginLogout));
		Dialog logout = ShadowDialog.getLatestDialog();
		assertEquals("是否確定要登出", text(logout, R.id.dialog_textview));
		logout.findViewById(R.id.dialog_btn_ok).performClick();
		standIns.finishTasks(); // the shop's sign-out, and the resume's refresh
		// The check below reuses the hashcode from the session stored in login_data.
		demo.put("hashcode", loginData.getString("hashcode", ""));
		assertEquals(0, ECAPIService.getUserDataAPI(demo).get("state")); // the old session is over
		assertEquals("LoginActivity", clickOpens(home, R.id.textView_Personal));
		// The pause is what saves "登入狀態"; because the default read is true, a false value proves
		// it was written.
		controller.pause();
		assertFalse(loginData.getBoolean("登入狀態", true));
		@SuppressWarnings("unchecked") // a beacon category added on the CMS while the app runs
		Map<String, List<String[]>> cms = (Map<String, List<String[]>>) StandIns.kept(standIns.stub, "data");
		// A fourth category is added, with its identifier built from Config.beaconUUID[0].
		cms.get("cms_beacon_cat").add(new String[] { "4", Config.beaconUUID[0] + "_11111", "晨光書店" });
		// Moving beacon_cat's update time forward is what the resume relies on to fetch the
		// categories again, so the count of 4 includes the added one.
		for (String[] set : cms.get("cms_update"))
			if (set[0].equals("beacon_cat"))
				set[1] = "2015-03-09 10:00:00";
		controller.resume();
		standIns.finishTasks();
		DBAdapter db = new DBAdapter(home).open();
		assertEquals(4, db.fetchAlliBeaconCatData().getCount());
		db.close();

		// Only the key-down event is sent; it shows the exit dialog without finishing the screen.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("確定要退出?", text(exit, R.id.dialog_textview));
		assertFalse(home.isFinishing());
		exit.findViewById(R.id.dialog_btn_ok).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void aboutShowsTheContactsAndCallsOrMailsAfterConfirming() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.textView_about_phone2).performClick();
		Intent call = confirm(about, "播打 範例街1號", "02-5550-0100");
		// The confirmed call opens a "tel:" URI built from the number shown in the dialog.
		assertEquals("tel:02-5550-0100", call.getDataString());
		about.findViewById(R.id.textView_about_contact2).performClick();
		Intent mail = confirm(about, "寄信給 範例街1號", "service@company.example");
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:service@company.example", mail.getDataString());
		// The address opens the map straight away, with no confirmation dialog.
		assertEquals("MapActivity", clickOpens(about, R.id.textView_about_address2));
	}

	@Test
	public void personalListOpensBonus_AndItsButtonsFavouritesAndAccount() {
		PersonalActivity personal = Robolectric.setupActivity(PersonalActivity.class);
		ListView list = (ListView) personal.findViewById(R.id.listView_Personal);
		// getChildAt works here because setupActivity has already laid out the list.
		assertEquals("紅利查詢", ((TextView) list.getChildAt(0).findViewById(R.id.list_text2)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The bonus screen is started for a result, which is answered at the end of this test.
		ShadowActivity.IntentForResult bonus = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(BonusActivity.class.getName(), bonus.intent.getComponent().getClassName());
		assertEquals("MyFavorActivity", clickOpens(personal, R.id.btn_MyFavor_personal));
		assertEquals("AccountInformationActivity", clickOpens(personal, R.id.btn_AccountInfomation_personal));
		shadowOf(personal).receiveResult(bonus.intent, Activity.RESULT_OK, null); // the bonus screen's "home"
		// A RESULT_OK from the bonus screen closes the personal screen too.
		assertTrue(personal.isFinishing());
	}
}
