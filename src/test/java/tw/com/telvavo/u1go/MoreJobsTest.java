/*
 * Robolectric tests of LoadingActivity's Bluetooth prompt, ShoppingActivity's Back handling over
 * its WebView history, and NewsDMActivity's page flipper. The Bluetooth test checks three cases:
 * Cancel finishes the screen, OK turns Bluetooth on and opens FirstActivity, and a device without
 * Bluetooth skips the prompt. touch builds one- or two-finger MotionEvents, and swipe and
 * doubleTap are built from it. They wait in real time where needed, because ScaleViewFlipper
 * measures double taps in real time. The DM test writes three PNG pages and a DMTable row pointing
 * at them before it opens the screen.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** Bluetooth off at start-up, the shop's page history, and a DM's pages swiped and zoomed. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * This initializer needs standIns to be set first, so it has to stay declared after the rule.
	 */
	private final Context app = standIns.app;

	@Test
	public void bluetoothOffAsksFirst_CancelCloses_OkTurnsItOnAndUpdates() throws Exception {
		LoadingActivity closed = Robolectric.setupActivity(LoadingActivity.class);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Launching with Bluetooth off shows this dialog before any screen is started.
		assertEquals("偵測到藍芽設定未開啟!!是否要開啟?點選放棄將離開本程式", HomeTest.text(ask, R.id.dialog_textview));
		ask.findViewById(R.id.dialog_btn_cancel).performClick();
		standIns.finishTasks();
		// After Cancel and the pending tasks, the screen finishes and no other screen is started.
		assertTrue(closed.isFinishing());
		assertNull(shadowOf(closed).getNextStartedActivity());

		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		Dialog ok = ShadowDialog.getLatestDialog();
		ok.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(ok.isShowing());
		// OK turns on the default adapter straight away, before any task has run.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		standIns.finishTasks();
		// The flag is read with a default of false, so true proves that the update step wrote it.
		assertTrue(app.getSharedPreferences("data_status", 0).getBoolean("UpdateiBeacon", false));
		assertEquals(FirstActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device with no Bluetooth at all goes straight on
		LoadingActivity without = Robolectric.setupActivity(LoadingActivity.class);
		standIns.finishTasks();
		assertEquals(FirstActivity.class.getName(), shadowOf(without).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backGoesThroughTheShopsPagesBeforeLeaving() {
		ShoppingActivity shopping = Robolectric.setupActivity(ShoppingActivity.class);
		WebView page = (WebView) shopping.findViewById(R.id.webView_Shopping);
		String first = shadowOf(page).getLastLoadedUrl();
		shadowOf(page).pushEntryToHistory(first); // the shadow WebView keeps no history of its own
		String link = "http://www.shop-portal.example/goods.php?id=7";
		// Handing a tapped link to the WebViewClient loads it in the same view.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link); // a tapped link
		assertEquals(link, shadowOf(page).getLastLoadedUrl());
		shadowOf(page).pushEntryToHistory(link);
		pressBack(shopping);
		// The first Back goes back one page in the history instead of closing the screen.
		assertFalse(shopping.isFinishing());
		assertEquals(first, page.getOriginalUrl());
		pressBack(shopping);
		// With no history left, Back finishes the screen.
		assertTrue(shopping.isFinishing());
	}

	private static void pressBack(android.app.Activity a) {
		// Both key-down and key-up are sent, so the screen's back handling gets a complete key
		// press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Sends a touch to the view at (x, 200), a second finger at (x2, 200) when x2 is given. Unless
	 * soon, it first waits out ScaleViewFlipper's 300 ms double-tap window (real time, as the app reads it).
	 */
	private static void touch(View v, int action, float x, Float x2, boolean soon) throws InterruptedException {
		if (!soon) {
			// 350 ms is longer than the 300 ms double-tap window, so this press is not taken as a
			// second tap.
			Thread.sleep(350);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // lays out the page shown
		}
		int n = x2 == null ? 1 : 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointers get ids 0 and 1, and both touch at y = 200.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x : x2;
			coords[i].y = 200;
		}
		long now = android.os.SystemClock.uptimeMillis();
		// xPrecision and yPrecision are 1; the meta state, button state, device, edge flags,
		// source and flags are 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void swipe(View v, float from, float to) throws InterruptedException {
		touch(v, MotionEvent.ACTION_DOWN, from, null, false);
		// The release comes at once after the waited press; for example, 300 to 100 is a 200-pixel
		// move to the left.
		touch(v, MotionEvent.ACTION_UP, to, null, true);
	}

	private static void doubleTap(View v) throws InterruptedException {
		// The first tap waits out the window, and the second tap follows straight away, inside the
		// 300 ms.
		swipe(v, 200, 200);
		touch(v, MotionEvent.ACTION_DOWN, 200, null, true);
		touch(v, MotionEvent.ACTION_UP, 200, null, true);
	}

	@Test
	public void aDmsPagesAreSwipedAndZoomed() throws Exception {
		File dir = new File(app.getFilesDir(), "DM/dm7");
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, "dm7_" + i + ".png"));
			// Three 45×80 pages, dm7_0 to dm7_2, are written under files/DM/dm7.
			Bitmap.createBitmap(45, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		ContentValues dm = new ContentValues();
		dm.put("title", "七月DM");
		dm.put("DMPicName", "dm7");
		dm.put("DMPicNameUrl", "DM/dm7");
		dm.put("isDownload", 1);
		// NumOfDM supplies the "/3" in the page counter.
		dm.put("NumOfDM", 3);
		long rowid = new DatabaseHelper(app).getWritableDatabase().insert("DMTable", null, dm);
		NewsDMActivity a = Robolectric.buildActivity(NewsDMActivity.class,
				new Intent(app, NewsDMActivity.class).putExtra("rowid", (int) rowid)).setup().get();
		standIns.finishTasks();
		// Robolectric's ViewAnimator shadow doesn't wrap as Android does when ScaleViewFlipper adds page 1 at index 0
		a.image_flip.setDisplayedChild(0);
		TextView number = (TextView) a.findViewById(R.id.textView_news_DMimageNum);
		assertEquals("1/3", number.getText().toString());
		// A swipe to the left moves from page 1 to page 2.
		swipe(a.image_flip, 300, 100);
		assertEquals("2/3", number.getText().toString());
		swipe(a.image_flip, 100, 300);
		// From page 2, the first swipe to the right goes back to page 1 and the second wraps round
		// to page 3.
		swipe(a.image_flip, 100, 300);
		assertEquals("3/3", number.getText().toString());
		long t = android.os.SystemClock.uptimeMillis(); // a fling left off the pages reaches the screen itself
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 20, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 20, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 20, 0));
		// The screen's own gesture handling moves the counter from 3/3 back to 2/3.
		assertEquals("2/3", number.getText().toString());

		View shown = a.image_flip.getCurrentView();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // lays out the page shown
		// The page's width is read after the layout pass and is the base for the zoom checks.
		int width = shown.getWidth();
		doubleTap(a.image_flip); // doubles the page
		assertEquals(2 * width, shown.getWidth());
		touch(a.image_flip, MotionEvent.ACTION_DOWN, 150, null, false);
		// The second finger goes down as pointer index 1, which is encoded in the action by
		// ACTION_POINTER_INDEX_SHIFT.
		touch(a.image_flip, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250f, true);
		// The gap between the fingers grows from 100 to 200 pixels, so the page grows beyond twice
		// its width.
		touch(a.image_flip, MotionEvent.ACTION_MOVE, 100, 300f, true); // fingers spread
		assertTrue(shown.getWidth() > 2 * width);
		touch(a.image_flip, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300f, true);
		touch(a.image_flip, MotionEvent.ACTION_UP, 100, null, true);
		// After both fingers lift, the page's right edge equals its original width, which is the
		// screen's right edge.
		assertEquals(width, shown.getRight()); // fitted to the page's shape, its right edge is pulled back to the screen's
		doubleTap(a.image_flip); // back to the page's size
		assertEquals(width, shown.getWidth());
	}
}
