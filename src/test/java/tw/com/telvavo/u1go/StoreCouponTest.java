/*
 * Follows a brand from the brand list to its store page, its map and its favourites, and a coupon
 * from the news list through favourite, full-screen barcode and use. brands marks the store data
 * as due for update so BrandActivity fetches it from the server. openFirstStore taps the first row
 * and builds the StoreActivity that the tap asked for. Dial actions are checked through
 * HomeTest.confirm, and coupon state is read back from the database by couponFlag.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A brand's phone and store page, the store's details and map, a coupon's favourite, barcode and use. */
@RunWith(RobolectricTestRunner.class)
public class StoreCouponTest {

	@Rule
	public final StandIns standIns = new StandIns();
	private final Context app = standIns.app;

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the brands, stores fetched from the CMS, B1 shown first. */
	private BrandActivity brands() {
		// store_isNeedUpdate makes the screen load its stores from the server; finishTasks then
		// lets the list fill before it is returned.
		app.getSharedPreferences("data_status", 0).edit().putBoolean("store_isNeedUpdate", true).commit();
		BrandActivity brand = Robolectric.setupActivity(BrandActivity.class);
		standIns.finishTasks();
		return brand;
	}

	private static View firstRow(BrandActivity brand) {
		// Reads the list's first child view, so the list must already have laid out its rows.
		return ((ListView) brand.findViewById(R.id.listView_brand)).getChildAt(0);
	}

	/** Taps the first brand's name; returns the StoreActivity it started. */
	private static ActivityController<StoreActivity> openFirstStore(BrandActivity brand) {
		// Only the name view opens the store; the phone view, list_text2, starts a dial instead.
		firstRow(brand).findViewById(R.id.list_text1).performClick();
		Intent open = shadowOf(brand).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), open.getComponent().getClassName());
		// Robolectric's legacy graphics can't decode an ImageView.setImageURI file (and native
		// graphics has no Linux Arm build), so the store's pictures are taken away first.
		FileOperate.delAllFile(new File(brand.getFilesDir(), "Store").getPath());
		// The controller is returned so callers can pause and resume the page around other
		// screens.
		return Robolectric.buildActivity(StoreActivity.class, open).setup();
	}

	@Test
	public void aBrandsPhoneDialsOnceConfirmed_AndItsNameOpensTheStore() {
		BrandActivity brand = brands();
		firstRow(brand).findViewById(R.id.list_text2).performClick();
		// The intent returned must be ACTION_VIEW on a tel: address for the listed number.
		Intent dial = HomeTest.confirm(brand, "撥打 小王子咖啡", "02-2345-0001");
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:02-2345-0001", dial.getDataString());
		assertEquals("小王子咖啡", text(openFirstStore(brand).get(), R.id.textView_StoreName));
		// the row, reused for a store with no thumbnail, keeps none of the store it showed before
		ListView list = (ListView) brand.findViewById(R.id.listView_brand);
		ImageView icon = (ImageView) firstRow(brand).findViewById(R.id.StoreIconImage);
		// Before the change, the reused row shows a thumbnail.
		assertNotNull(icon.getDrawable());
		// A copy of the entry with an empty thumbnail replaces the original, so no other entry's
		// data changes.
		HashMap<String, Object> bare = new HashMap<String, Object>(brand.list_item_B1.get(0));
		bare.put("thumbnail", "");
		brand.list_item_B1.set(0, bare);
		// Passing the current row as convertView makes the adapter reuse it; once the held tasks
		// run, its icon must be cleared instead of keeping the old picture.
		list.getAdapter().getView(0, firstRow(brand), list);
		standIns.finishTasks();
		assertNull(icon.getDrawable());
	}

	@Test
	public void storeShowsItsDetails_DialsItsSecondPhone_AndMapsItsMarker() {
		ActivityController<StoreActivity> page = openFirstStore(brands());
		StoreActivity store = page.get();
		// phone2 shows the first number; phone3 shows a second one, 02-2345-1001, which the click
		// below dials.
		assertEquals("02-2345-0001", text(store, R.id.textView_store_phone2));
		assertEquals("B1 美食街 3 號", text(store, R.id.textView_store_address2));
		assertEquals("11:00-21:30", text(store, R.id.textView_store_time3));
		assertEquals("店家介紹: 手沖咖啡與輕食", text(store, R.id.textView_store_description2));
		store.findViewById(R.id.textView_store_phone3).performClick();
		assertEquals("tel:02-2345-1001", HomeTest.confirm(store, "撥打 小王子咖啡", "02-2345-1001").getDataString());

		store.findViewById(R.id.btn_StoreMap).performClick();
		Intent map = shadowOf(store).getNextStartedActivity();
		// The map intent from the store page is built straight into a MapStoreActivity.
		MapStoreActivity mapped = Robolectric.buildActivity(MapStoreActivity.class, map).setup().get();
		assertEquals("小王子咖啡", text(mapped, R.id.textView_store_maptitle));
		Marker marker = ((MapFragment) mapped.getFragmentManager().findFragmentById(R.id.storemap)).getMap().getMarkers().get(0);
		assertEquals("小王子咖啡", marker.getTitle());
		// The marker sits at MapStoreActivity.URBAN under the store's name.
		assertEquals(MapStoreActivity.URBAN, marker.getPosition());

		// favourites ask for a log-in; once logged in there, back on the page they open
		store.findViewById(R.id.btn_MyFavor_store).performClick();
		Intent logIn = shadowOf(store).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), logIn.getComponent().getClassName());
		// The store page is paused and stopped while log in is on top, then restarted so it sees
		// the new log-in state on return.
		page.pause().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, logIn).setup().get();
		((TextView) login.findViewById(R.id.editText_UserName)).setText("demo01");
		((TextView) login.findViewById(R.id.editText_Password)).setText("demo1234");
		login.findViewById(R.id.btn_login).performClick();
		standIns.finishTasks();
		page.restart().start().resume();
		// After logging in, the same button opens the favourites screen instead of log in.
		store.findViewById(R.id.btn_MyFavor_store).performClick();
		assertEquals(MyFavorActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	private int couponFlag(String table, String column) {
		DBAdapter db = new DBAdapter(app).open();
		// U1 rows are looked up by coupon id 1001, favourites by serial number U1GO0001001, the
		// same coupon's barcode text.
		Cursor c = table.equals("U1") ? db.fetchU1DatabyCouponId("1001") : db.fetchFavorDatabySerialnumber("U1GO0001001");
		// moveToFirst's result is not checked, so a missing row shows up as a failure at getInt.
		c.moveToFirst();
		int flag = c.getInt(c.getColumnIndex(column));
		c.close();
		db.close();
		return flag;
	}

	@Test
	public void aCouponIsFavouritedShowsItsBarcodeFullScreenAndIsUsed() {
		NewsActivity news = Robolectric.setupActivity(NewsActivity.class);
		standIns.finishTasks();
		news.findViewById(R.id.btn_NewsU1Card).performClick();
		// The U1 tab's list arrives through another held task.
		standIns.finishTasks();
		((ListView) news.findViewById(R.id.listView_news)).performItemClick(null, 0, 0);
		NewsU1Activity coupon = Robolectric.buildActivity(NewsU1Activity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		assertEquals("法雅客 全書九折", text(coupon, R.id.textView_news_u1_detailTitle));

		coupon.findViewById(R.id.btn_news_u1_sharetofavir).performClick();
		assertEquals("已收藏至我的最愛", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview)).getText().toString());
		// One favourite tap sets isAddFavor on both the U1 row and the favourites row.
		assertEquals(1, couponFlag("U1", "isAddFavor"));
		assertEquals(1, couponFlag("Favor", "isAddFavor"));

		coupon.findViewById(R.id.imageView_news_U1barcode).performClick();
		Intent full = shadowOf(coupon).getNextStartedActivity();
		Barcode1Activity barcode = Robolectric.buildActivity(Barcode1Activity.class, full).setup().get();
		assertEquals("U1GO0001001", text(barcode, R.id.textView_BarcodeText));
		// The full-screen barcode must have a picture to show for this coupon.
		assertNotNull(((ImageView) barcode.findViewById(R.id.imageView_BarcodeFull)).getDrawable());

		coupon.findViewById(R.id.btn_news_u1_use).performClick();
		// Use asks for confirmation; OK finishes the coupon screen and marks both rows as used.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		assertTrue(coupon.isFinishing());
		assertEquals(1, couponFlag("U1", "isUsed"));
		assertEquals(1, couponFlag("Favor", "isUsed"));
	}
}
