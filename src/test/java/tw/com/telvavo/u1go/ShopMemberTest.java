/*
 * Runs the member screens against the local server that the StandIns rule starts for each test,
 * with AsyncTasks held until finishTasks runs them. Each step clicks a button and calls
 * finishTasks so the background call and its result reach the main thread. It then reads the
 * newest dialog or a field's error. Log-in state is checked through the login_data preferences.
 * Some tests stop the server partway to cover the unreachable case; the rule copes with that at
 * the end because stop clears its handle.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.telvavo.u1go.CardScanTest.text;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The shop's member jobs (log-in, forgot password, register and its rules, account, bonus, marquee, banners) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ShopMemberTest {

	/**
	 * Before each test the rule starts the server and swaps the AsyncTask executor; after it, the
	 * rule stops the server if it is still running.
	 */
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Taken from the rule, which is initialized first because its field is declared earlier.
	 */
	private final Context context = standIns.app;

	private static String dialogText() {
		// Reads the most recent dialog shown anywhere, so each call must follow the action whose
		// message it checks; a step that shows no dialog leaves the earlier one in place.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills both fields, clicks log in and runs the held tasks, so the reply's dialog or result is
	 * ready when this returns.
	 */
	private LoginActivity logIn(String account, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.editText_UserName, account);
		type(login, R.id.editText_Password, password);
		login.findViewById(R.id.btn_login).performClick();
		standIns.finishTasks();
		return login;
	}

	private SharedPreferences loginData() {
		// Mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences("login_data", 0);
	}

	@Test
	public void logInRefusesEmptyFields_TellsWrongPasswordAndUnknownAccount_ForgotPasswordOpensTheShop() {
		// An empty password is refused with a dialog; the next checks rely on the server knowing
		// demo01 with password demo1234 and not knowing nobody99.
		logIn("demo01", "");
		assertEquals("帳號或密碼不可以空白", dialogText());
		logIn("demo01", "wrong-password");
		assertEquals("登入失敗，請檢查輸入資料!!", dialogText());
		LoginActivity login = logIn("nobody99", "demo1234");
		assertEquals("帳號不存在，請重新輸入!!", dialogText());
		// None of the three failed attempts sets the log-in flag.
		assertFalse(loginData().getBoolean("登入狀態", false));
		login.findViewById(R.id.textView_QueryPassword).performClick();
		Intent browse = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.shop.example/user.php?act=forgetpasd", browse.getDataString());
		// With the server stopped, the same correct credentials give the network-failure message
		// instead of a success.
		standIns.stop(); // the shop can't be reached
		logIn("demo01", "demo1234");
		assertEquals("登入失敗，請檢查網路連線!!", dialogText());
	}

	@Test
	public void registerRefusesEmptyShortOrWrongFields_MismatchedPasswordsAndNoAgreement_TellsANetworkOrShopFailure() {
		// The controller is kept so the screen can be destroyed at the end while a request is
		// still pending.
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity register = screen.get();
		// With all fields empty, each field gets its own error rather than a dialog.
		register.findViewById(R.id.btn_Register).performClick();
		assertEquals("帳號長度不符合規定", error(register, R.id.editText_RegUserName));
		assertEquals("電子郵件不可空白", error(register, R.id.editText_Email));
		assertEquals("密碼長度不符合規定", error(register, R.id.editText_RegPassword1));
		type(register, R.id.editText_RegUserName, "new-user");
		type(register, R.id.editText_Email, "new@mail");
		type(register, R.id.editText_RegPassword1, "password1");
		type(register, R.id.editText_RegPassword2, "password2");
		register.findViewById(R.id.btn_Register).performClick();
		// new-user fails the letters-and-digits rule because of its hyphen, new@mail fails the
		// email format, and the mismatched second password is reported and cleared.
		assertEquals("請輸入英數字6~20", error(register, R.id.editText_RegUserName));
		assertEquals("電子郵件格式錯誤", error(register, R.id.editText_Email));
		assertEquals("輸入密碼不相同", error(register, R.id.editText_RegPassword2));
		assertEquals("", ((EditText) register.findViewById(R.id.editText_RegPassword2)).getText().toString());
		type(register, R.id.editText_RegUserName, "newuser1");
		type(register, R.id.editText_Email, "new.user@mail.example");
		type(register, R.id.editText_RegPassword2, "password1");
		register.findViewById(R.id.btn_Register).performClick();
		// Valid fields without the agreement box only get a dialog; the held tasks are then run to
		// show that no registration went out.
		assertEquals("請勾選接受用戶協議", dialogText());
		standIns.finishTasks();
		// precheckaccAPI asks the server directly; true means the name is still unused.
		assertTrue(ECAPIService.precheckaccAPI("newuser1")); // still free: nothing was registered
		((CheckBox) register.findViewById(R.id.checkBox_Agreement)).setChecked(true);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the disconnected case.
		NetworkInfo active = cm.getActiveNetworkInfo();
		// A WIFI network reported as DISCONNECTED makes the screen refuse to register and say so
		// in a dialog.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		register.findViewById(R.id.btn_Register).performClick();
		standIns.finishTasks();
		assertEquals("目前無任何網路連線，請設定好網路連線再進行註冊", dialogText());
		shadowOf(cm).setActiveNetworkInfo(active);
		// With the server down, the request fails and the screen shows the retry-later dialog.
		standIns.stop(); // the shop can't be reached
		register.findViewById(R.id.btn_Register).performClick();
		standIns.finishTasks();
		assertEquals("註冊失敗，請稍後再試!!", dialogText());
		register.findViewById(R.id.btn_Register).performClick();
		// The screen is destroyed before the held task runs; once that task finishes, no dialog
		// may be showing.
		screen.pause().stop().destroy(); // closed (or turned) before the answer: no dialog on it
		standIns.finishTasks();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static String error(Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		// Returns null when the field has no error.
		return error == null ? null : error.toString();
	}

	@Test
	public void newAccountRegistersFromLogInThenSignsIn() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.textView_Register).performClick();
		// Log in opens register for result; this same intent is handed back through receiveResult
		// later.
		Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, open).setup().get();
		register.findViewById(R.id.btn_Agreement).performClick();
		assertEquals(AgreementActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		type(register, R.id.editText_RegUserName, "newuser1");
		type(register, R.id.editText_Email, "newuser1@mail.example");
		type(register, R.id.editText_RegPassword1, "password1");
		type(register, R.id.editText_RegPassword2, "password1");
		((CheckBox) register.findViewById(R.id.checkBox_Agreement)).setChecked(true);
		register.findViewById(R.id.btn_Register).performClick();
		standIns.finishTasks();
		assertEquals("註冊成功，將自動進入登入頁面", dialogText());
		// done keeps the success dialog so it can be clicked after the second attempt.
		Dialog done = ShadowDialog.getLatestDialog();
		// Registering the same name again meets the server's duplicate-account answer.
		register.findViewById(R.id.btn_Register).performClick();
		standIns.finishTasks();
		assertEquals("帳號已存在，請重新輸入!!", dialogText());
		// The success dialog's OK closes the register screen and sets the result that goes back to
		// log in.
		done.findViewById(R.id.dialog_btn_ok).performClick();
		assertTrue(register.isFinishing());

		// The register result carries the new account name, which log in copies into its user
		// field.
		shadowOf(login).receiveResult(open, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals("newuser1", ((EditText) login.findViewById(R.id.editText_UserName)).getText().toString());
		type(login, R.id.editText_Password, "password1");
		login.findViewById(R.id.btn_login).performClick();
		standIns.finishTasks();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(loginData().getBoolean("登入狀態", false));
		// hashcode is saved on log in as a 32-character value.
		assertEquals(32, loginData().getString("hashcode", "").length());
	}

	@Test
	public void accountInformationSignsInAgainOnceTheSessionExpired() {
		// Saved as logged in with an old hashcode, so the screen must sign in again with the saved
		// account and password before it can show the details.
		loginData().edit().putBoolean("登入狀態", true).putString("帳號", "demo01").putString("密碼", "demo1234")
				.putString("hashcode", "0123456789abcdef0123456789abcdef").commit();
		AccountInformationActivity info = Robolectric.setupActivity(AccountInformationActivity.class);
		standIns.finishTasks();
		assertTrue(((TextView) info.findViewById(R.id.textView_Name)).getText().toString().endsWith("王小明"));
		assertTrue(((TextView) info.findViewById(R.id.textView_Email)).getText().toString().endsWith("demo01@shop.example"));
		// After the second sign-in, a new hashcode has replaced the old one.
		assertNotEquals("0123456789abcdef0123456789abcdef", loginData().getString("hashcode", ""));
	}

	@Test
	public void bonusScreenShowsTheShopsOrdersAndPoints() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("account", "demo01");
		data.put("password", "demo1234");
		// Signs in against the server directly to store a current hashcode; the account and
		// password are saved as well for the screen's own calls.
		ECAPIService.signinAPI(data, context); // keeps the session's hashcode in login_data
		loginData().edit().putString("帳號", "demo01").putString("密碼", "demo1234").commit();
		BonusActivity bonus = null;
		ListView list = null;
		// Both visits must show two orders, so reloading replaces the list rather than appending
		// to it.
		for (int visit = 0; visit < 2; visit++) { // a second visit replaces the orders, adds none
			bonus = Robolectric.setupActivity(BonusActivity.class);
			standIns.finishTasks();
			assertEquals("150", text(bonus, R.id.textView_Bonus1_1));
			list = (ListView) bonus.findViewById(R.id.listView_bonus);
			assertEquals(2, list.getAdapter().getCount());
			View first = list.getAdapter().getView(0, null, list);
			assertEquals("2015-06-12 14:20:05", ((TextView) first.findViewById(R.id.textView_bonus_detail_date)).getText().toString());
		}
		// the U1 tab: the store card's totals and the rows of the bundled point files
		bonus.findViewById(R.id.btn_BonusU1Card).performClick();
		// The store-card tab's totals come from another held task, hence another finishTasks.
		standIns.finishTasks();
		assertEquals("128", text(bonus, R.id.textView_Bonus1_1));
		assertEquals("40", text(bonus, R.id.textView_Bonus2_2));
		assertEquals("88", text(bonus, R.id.textView_Bonus3_3));
		// list is the adapter view from the second visit; the row checks below read index 1, the
		// second of its two rows.
		assertEquals(2, list.getCount());
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals("2014/06/02 19:05", ((TextView) row.findViewById(R.id.textView_bonus_detail_date)).getText().toString());
		assertEquals("門　市: 藍象廷", ((TextView) row.findViewById(R.id.textView_bonus_detail_expfee)).getText().toString());
		assertEquals("消費金額: 8800元", ((TextView) row.findViewById(R.id.textView_bonus_detail_amount)).getText().toString());
		assertEquals("點數餘額: 128", ((TextView) row.findViewById(R.id.textView_bonus_detail_payfee)).getText().toString());
		// Each child of the row is a TextView, and none may print null for a field missing from
		// the data.
		for (int i = 0; i < row.getChildCount(); i++)
			assertFalse(((TextView) row.getChildAt(i)).getText().toString().contains("null"));
		bonus.findViewById(R.id.btn_BonusNet).performClick(); // back to the shop's points
		// Switching back shows the shop's points without running any held task.
		assertEquals("150", text(bonus, R.id.textView_Bonus1_1));
	}

	@Test
	public void startUpTakesTheMarqueeAndBannersFromTheShopForTheHomeScreen() throws Exception {
		// Bluetooth is turned on before the loading screen starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// a device whose day is not GMT+8's now: the day stamps follow the device's day, as the
		// screens that compare them with today do
		TimeZone zone = TimeZone.getDefault();
		// The zone is chosen so the device's date differs from GMT+8's: before 18:00 in GMT+8 the
		// device goes to UTC-12 (named Etc/GMT+12), otherwise to UTC+14 (Etc/GMT-14). For example,
		// 10:00 in GMT+8 is 14:00 the previous day at UTC-12, and 20:00 in GMT+8 is 02:00 the next
		// day at UTC+14.
		int mallHour = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(mallHour < 18 ? "Etc/GMT+12" : "Etc/GMT-14"));
		try {
			Robolectric.setupActivity(LoadingActivity.class);
			standIns.finishTasks();
			SharedPreferences status = context.getSharedPreferences("data_status", 0);
			assertEquals(2, status.getInt("bannerNum", 0));
			byte[] banner = Files.readAllBytes(new File(context.getFilesDir(), "banner/banner2.png").toPath());
			// Bytes 1 to 3 of a PNG file read PNG in ASCII, so this checks that the saved second
			// banner is a PNG.
			assertEquals("PNG", new String(banner, 1, 3, "US-ASCII"));
			// Formatted in the zone set above, so both update stamps must follow the device's day
			// rather than GMT+8's.
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			assertEquals(today, status.getString("marquee_update", ""));
			assertEquals(today, status.getString("banner_update", ""));
		} finally {
			// Restored in finally so later tests keep the original default zone.
			TimeZone.setDefault(zone);
		}

		FirstActivity home = Robolectric.setupActivity(FirstActivity.class);
		String marquee = ((TextView) home.findViewById(R.id.textView1)).getText().toString();
		assertTrue(marquee.contains("夏季購物節全館八折") && marquee.contains("會員點數加倍送"));
		Drawable shown = ((ImageView) home.findViewById(R.id.imageView_banner)).getDrawable();
		// The home screen's banner must be a bitmap 640 pixels wide; any other kind of drawable
		// throws here.
		assertEquals(640, ((BitmapDrawable) shown).getBitmap().getWidth());
	}
}
