/*
 * Runs the CMS jobs in WebServiceUtil and the screens that use them against the server that the
 * StandIns rule starts for each test. Background work that activities start is finished with
 * standIns.finishTasks before results are read. The "data_status" preferences hold each data set's
 * last update time and need-update flag; the jobs read and set these, and activities check them.
 * Rows are read through a DBAdapter opened before each test and closed after it. Uploaded visits
 * are read from the list the server keeps, and stopping the server early shows that a failed call
 * leaves stored data as it was.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The CMS jobs (start-up update, brands, news, coupons, DMs, beacon coupons and visits) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class CmsTest {

	/**
	 * A beacon id is built as UUID_major_minor; this one is the second stored beacon, whose UUID
	 * is the first and only UUID in Config.
	 */
	private static final String BEACON2 = Config.beaconUUID[0] + "_" + Config.beaconMajor[1] + "_" + Config.beaconMinor[1];
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Field initialisers run in order, so the rule exists before its app is read.
	 */
	private final Context app = standIns.app;
	private DBAdapter db;

	@Before
	public void openDatabase() {
		WebServiceUtil.setContext(app);
		db = new DBAdapter(app).open();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	private SharedPreferences status() {
		return app.getSharedPreferences("data_status", Context.MODE_PRIVATE);
	}

	/**
	 * Closes the cursor once it has been counted.
	 */
	private static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/**
	 * Reads the first row, then closes the cursor, so a cursor passed in cannot be used again
	 * afterwards.
	 */
	private static String column(Cursor cursor, String column) {
		cursor.moveToFirst();
		String value = cursor.getString(cursor.getColumnIndex(column));
		cursor.close();
		return value;
	}

	private static List<Object> titles(List<HashMap<String, Object>> list) {
		List<Object> titles = new ArrayList<Object>();
		for (HashMap<String, Object> item : list)
			titles.add(item.get("title"));
		return titles;
	}

	private File file(String path) {
		return new File(app.getFilesDir(), path);
	}

	@Test
	public void startUpStoresTheBeaconsAndFlagsTheDataToRefresh() {
		// Bluetooth is reported as on before LoadingActivity is set up.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		standIns.finishTasks();
		assertEquals(3, count(db.fetchAlliBeaconCatData()));
		assertEquals(3, count(db.fetchAlliBeaconData()));
		assertEquals(3, Config.list_item_ibeacon.size());
		// Each stored beacon matches Config's arrays index for index, and all of them share one
		// UUID.
		for (int i = 0; i < 3; i++) {
			HashMap<String, Object> beacon = Config.list_item_ibeacon.get(i);
			assertEquals(Config.beaconUUID[0], beacon.get("UUID"));
			assertEquals(String.valueOf(Config.beaconMajor[i]), beacon.get("Major"));
			assertEquals(String.valueOf(Config.beaconMinor[i]), beacon.get("Minor"));
			assertEquals(Config.beaconStore[i], beacon.get("StoreName"));
		}
		// The start-up job clears the beacon flag and sets UpdateiBeacon, and it flags the four
		// other data sets to be refreshed.
		assertFalse(status().getBoolean("beacon_isNeedUpdate", true));
		assertTrue(status().getBoolean("UpdateiBeacon", false));
		for (String set : new String[] { "store", "news", "coupon", "dm" })
			assertTrue(set, status().getBoolean(set + "_isNeedUpdate", false));
		assertEquals(FirstActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void brandsListTheCmsStoresByFloorWithThumbnails() {
		// The flag is set by hand so that BrandActivity fetches stores instead of reading stored
		// ones.
		status().edit().putBoolean("store_isNeedUpdate", true).commit();
		BrandActivity brand = Robolectric.setupActivity(BrandActivity.class);
		standIns.finishTasks();
		// The stores are split into one list per floor.
		assertEquals("[小王子咖啡]", titlesOf(brand.list_item_B1));
		assertEquals("[晨光書店]", titlesOf(brand.list_item_1F));
		assertEquals("[法雅客]", titlesOf(brand.list_item_4F));
		assertEquals(1, ((ListView) brand.findViewById(R.id.listView_brand)).getAdapter().getCount());
		// Each store's thumbnail is downloaded under Store/ in the files directory.
		assertTrue(file("Store/" + brand.list_item_2F.get(0).get("thumbnail")).length() > 0);
		assertFalse(status().getBoolean("store_isNeedUpdate", true));
	}

	/**
	 * Unlike titles, this reads the StoreName key.
	 */
	private static String titlesOf(List<HashMap<String, Object>> stores) {
		List<Object> names = new ArrayList<Object>();
		for (HashMap<String, Object> store : stores)
			names.add(store.get("StoreName"));
		return names.toString();
	}

	@Test
	public void newsTabsShowTheCmsNewsCouponsAndDmsAndADmOpensItsPages() {
		NewsActivity news = Robolectric.setupActivity(NewsActivity.class);
		standIns.finishTasks();
		// The Net tab is shown first, and its pictures are saved under Net/.
		assertEquals("[春季購物節, 網購免運週]", titles(news.list_item_Net).toString());
		assertTrue(file("Net/" + news.list_item_Net.get(0).get("pic")).length() > 0);
		news.findViewById(R.id.btn_NewsU1Card).performClick();
		standIns.finishTasks();
		// the hidden coupon waits for its beacon, the expired one is gone
		assertEquals("[法雅客 全書九折, 韓二寶 小菜加量]", titles(news.list_item_U1).toString());
		// Three rows are stored while two are shown, because the hidden coupon is kept in the
		// table.
		assertEquals(3, count(db.fetchAllU1Data()));
		assertTrue(file("U1/" + news.list_item_U1.get(0).get("snPic")).length() > 0);
		news.findViewById(R.id.btn_NewsDM).performClick();
		standIns.finishTasks();
		ListView list = (ListView) news.findViewById(R.id.listView_news);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking the first DM starts NewsDMActivity with that DM's row id.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsDMActivity.class.getName(), open.getComponent().getClassName());

		NewsDMActivity dm = Robolectric.buildActivity(NewsDMActivity.class, open).setup().get();
		standIns.finishTasks();
		// The DM's zip is unpacked into three pages under DM/dm201503, and the row is marked as
		// downloaded.
		assertEquals(3, dm.image_flip.getChildCount());
		assertTrue(file("DM/dm201503/dm201503_2.png").length() > 0);
		Cursor row = db.fetchDMData(open.getIntExtra("rowid", -1));
		row.moveToFirst();
		assertEquals(1, row.getInt(row.getColumnIndex("isDownload")));
		assertEquals("DM/dm201503", column(row, "DMPicNameUrl"));
	}

	@Test
	public void aBeaconsCouponIsFetchedByBeaconThenStoredByIdAndShownThoughHidden() {
		// Asking by beacon id returns only that beacon's coupon, and nothing is written to the
		// coupon table.
		ArrayList<HashMap<String, Object>> coupons = WebServiceUtil.getAllCoupon(BEACON2);
		assertEquals(1, coupons.size());
		assertEquals("1002", coupons.get(0).get("couponId"));
		assertEquals("U1GO0001002", coupons.get(0).get("serialnumber"));
		assertEquals(Config.beaconStore[1], coupons.get(0).get("StoreName"));
		WebServiceUtil.getCouponImage(coupons);
		assertTrue(file("U1/" + coupons.get(0).get("thumbnail")).length() > 0);
		assertEquals(0, count(db.fetchAllU1Data()));

		// An intent shaped like the one a beacon notification opens.
		Intent push = new Intent(app, NewsActivity.class).putExtra("PushFlag", true)
				.putExtra("PushContent", "Local").putExtra("couponId", "1002");
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, push).setup().get();
		standIns.finishTasks();
		// Opening the push stores the hidden coupon with isGetFromBeacon set, lists it, and opens
		// NewsU1Activity.
		assertEquals("[藍象廷 招待飲料]", titles(news.list_item_U1).toString());
		assertEquals("1", column(db.fetchU1DatabyCouponId("1002"), "isGetFromBeacon"));
		assertEquals(NewsU1Activity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aVisitIsLoggedOpenAndUploadedOnceFinished() throws Exception {
		WebServiceUtil.LogiBeaconInfo(BEACON2, "U1GO0001002", "1002");
		Cursor visit = db.fetchlogiBeaconDatabyCouponId("1002");
		visit.moveToFirst();
		long id = visit.getLong(visit.getColumnIndex("_id"));
		// The start time is stored as 14 characters, and the duration stays "0" while the visit is
		// open.
		assertEquals(14, visit.getString(visit.getColumnIndex("StartTime")).length());
		assertEquals("0", column(visit, "DurationTime"));
		// The upload call succeeds but sends nothing while the visit is still open.
		assertTrue(WebServiceUtil.getlogiBeaconTable());
		assertTrue(visits().isEmpty()); // still open

		HashMap<String, Object> left = new HashMap<String, Object>();
		left.put("DurationTime", "90");
		left.put("isComplete", 1);
		// The exit is simulated by writing the duration and isComplete straight to the row.
		db.updatelogiBeaconData(id, left);
		Robolectric.setupActivity(FirstActivity.class); // each resume uploads finished visits
		standIns.finishTasks();
		assertEquals(1, visits().size());
		assertEquals(BEACON2, visits().get(0).get("iBeaconId"));
		assertEquals("90", visits().get(0).get("DurationTime"));
		// The sent row is marked isUploaded, so the second upload call sends nothing more and the
		// server still holds one visit.
		assertEquals("1", column(db.fetchlogiBeaconDatabyCouponId("1002"), "isUploaded"));
		assertTrue(WebServiceUtil.getlogiBeaconTable());
		assertEquals(1, visits().size());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> visits() throws Exception {
		// The server keeps the visits it received under "cmsVisits"; the cast is unchecked.
		return (List<Map<String, String>>) StandIns.kept(standIns.stub, "cmsVisits");
	}

	@Test
	public void onlyDataSetsNewerThanLastStoredAreFlagged() {
		// The stored store time is not older than the server's, so stores are not flagged; news is
		// older, so it is flagged and the server's time is stored.
		status().edit().putString("store_updateTime", "2015-03-01 09:30:00")
				.putString("news_updateTime", "2015-01-01 00:00:00").commit();
		assertTrue(WebServiceUtil.getUpdateTime());
		assertFalse(status().getBoolean("store_isNeedUpdate", false));
		assertTrue(status().getBoolean("news_isNeedUpdate", false));
		assertEquals("2015-03-05 12:00:00", status().getString("news_updateTime", ""));
		// With the news time now current, running the job again does not flag news again.
		status().edit().putBoolean("news_isNeedUpdate", false).commit();
		assertTrue(WebServiceUtil.getUpdateTime());
		assertFalse(status().getBoolean("news_isNeedUpdate", false));
	}

	@Test
	public void refreshingCouponsKeepsFavouriteUsedAndBeaconMarks() {
		assertTrue(WebServiceUtil.getAllCoupon());
		HashMap<String, Object> marks = new HashMap<String, Object>();
		marks.put("isAddFavor", 1);
		marks.put("isUsed", 1);
		marks.put("isGetFromBeacon", 1);
		Cursor c = db.fetchU1DatabyCouponId("1002");
		c.moveToFirst();
		db.updateU1Data(c.getLong(c.getColumnIndex("_id")), marks);
		c.close();
		// A second fetch must not duplicate rows; there are still four.
		assertTrue(WebServiceUtil.getAllCoupon());
		assertEquals(4, count(db.fetchAllU1Data()));
		c = db.fetchU1DatabyCouponId("1002");
		c.moveToFirst();
		// All three marks must have survived the refresh; the AND of the three columns is 1 only
		// when each of them is 1.
		assertEquals(1, c.getInt(c.getColumnIndex("isAddFavor")) & c.getInt(c.getColumnIndex("isUsed"))
				& c.getInt(c.getColumnIndex("isGetFromBeacon")));
		c.close();
		// Coupon 1001 was never marked, so it stays unused.
		assertEquals("0", column(db.fetchU1DatabyCouponId("1001"), "isUsed"));
	}

	@Test
	public void anUnreachableCmsChangesNothing() throws Exception {
		assertTrue(WebServiceUtil.getAllStore());
		assertTrue(WebServiceUtil.getAllDM());
		WebServiceUtil.LogiBeaconInfo(BEACON2, "U1GO0001002", "1002");
		HashMap<String, Object> left = new HashMap<String, Object>();
		left.put("DurationTime", "5");
		left.put("isComplete", 1);
		// Row id 1 is the visit just logged, since no visit exists before it in this test.
		db.updatelogiBeaconData(1, left);
		// From here on the server cannot be reached.
		standIns.stop();

		assertFalse(WebServiceUtil.getUpdateTime());
		assertFalse(status().getBoolean("store_isNeedUpdate", false));
		assertFalse(WebServiceUtil.getAllStore());
		// A failed store fetch keeps the five stores loaded before.
		assertEquals(5, count(db.fetchAllStoreData()));
		assertNull(WebServiceUtil.getAllCoupon(BEACON2));
		// A failed DM download leaves isDownload at "0", and a failed upload leaves the visit not
		// uploaded.
		assertFalse(WebServiceUtil.downloadDMZipImage(1, app));
		assertEquals("0", column(db.fetchDMData(1), "isDownload"));
		assertFalse(WebServiceUtil.getlogiBeaconTable());
		assertEquals("0", column(db.fetchlogiBeaconDatabyCouponId("1002"), "isUploaded"));
	}
}
