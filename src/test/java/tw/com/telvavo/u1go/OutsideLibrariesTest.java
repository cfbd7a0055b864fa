/*
 * Drives three screens under Robolectric and checks what each hands to the map, Facebook and
 * analytics libraries. The route test starts the local server through StandIns.start and gives the
 * location manager a last GPS fix. It then clicks the path button and alternates short sleeps with
 * main-looper runs until a polyline appears, and it stops the server in finally. The share test
 * seeds one NetTable row, opens the news screen on it and feeds a fake Facebook result back. The
 * analytics test switches analytics to dry run, so hits are only logged, and polls the GAv4 log
 * through analyticsLogged.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

/** A route on the map, a share to Facebook, a screen view to analytics. */
@RunWith(RobolectricTestRunner.class)
public class OutsideLibrariesTest {

	/**
	 * Robolectric's application for the current test; each test builds its screens on it, and the
	 * analytics test casts it to U1GO to read the tracker.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void pathButtonDrawsTheRouteFromHereToTheMall() throws Exception {
		// The server is started before the screen so the route request made after the click can
		// reach it; finally stops it even when an assertion fails.
		Object stub = StandIns.start(app);
		try {
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(25.04);
			here.setLongitude(121.53);
			// The GPS provider is enabled and given a last known fix so the screen can read 25.04,
			// 121.53; the asserts below expect that point as the user's marker and as the route's
			// first point.
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			MapActivity a = Robolectric.buildActivity(MapActivity.class,
					new Intent(app, MapActivity.class).putExtra("店家名稱", "示範廣場")).setup().get();
			GoogleMap map = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.aboutmap)).getMap();
			// Before any click the camera is on MapActivity.URBAN, the same point the route must
			// end at.
			assertEquals(MapActivity.URBAN, map.getCameraPosition().target);
			a.findViewById(R.id.btn_map_path).performClick();
			// The route arrives asynchronously, so this polls up to 200 rounds of a 20 ms sleep
			// plus a main-looper idle, about 4 s, and stops as soon as one polyline exists; if
			// none arrives, the get calls below fail.
			for (int i = 0; i < 200 && map.getPolylines().isEmpty(); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Marker index 1 is expected at the user's position, and the route runs from that
			// point (first element) to URBAN (last element).
			assertEquals(new LatLng(25.04, 121.53), map.getMarkers().get(1).getPosition());
			List<LatLng> route = map.getPolylines().get(0).getPoints();
			assertEquals(new LatLng(25.04, 121.53), route.get(0));
			assertEquals(MapActivity.URBAN, route.get(route.size() - 1));
		} finally {
			StandIns.stop(stub);
		}
	}

	@Test
	public void shareButtonHandsTheNewsToFacebookAndShowsThePost() {
		DatabaseHelper helper = new DatabaseHelper(app);
		ContentValues news = new ContentValues();
		news.put("title", "週年慶");
		news.put("start_day", "2014/05/01");
		news.put("end_day", "2014/05/31");
		news.put("content", "全館八折");
		news.put("thumbnailUrl", "http://img.example/1.jpg");
		// insert returns the new row id as a long; it is narrowed to the int extra rowid, so the
		// row must exist before the screen is set up.
		int rowid = (int) helper.getWritableDatabase().insert("NetTable", null, news);
		helper.close();
		NewsNetActivity a = Robolectric.buildActivity(NewsNetActivity.class,
				new Intent(app, NewsNetActivity.class).putExtra("rowid", rowid)).setup().get();
		a.findViewById(R.id.btn_news_net_sharefb).performClick();
		// The share click starts an activity for result; its intent carries the news fields, with
		// caption built as start_day~end_day and link a fixed news page address.
		ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("週年慶", share.intent.getStringExtra("name"));
		assertEquals("2014/05/01~2014/05/31", share.intent.getStringExtra("caption"));
		assertEquals("全館八折", share.intent.getStringExtra("description"));
		assertEquals("http://img.example/1.jpg", share.intent.getStringExtra("picture"));
		assertEquals("http://www.retail.example/news.php?id=3313", share.intent.getStringExtra("link"));
		// A RESULT_OK answer with a post_id is what makes the screen show its shared dialog, read
		// back just after.
		shadowOf(a).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("post_id", "1_2"));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("已分享至Facebook", ((TextView) shown.findViewById(R.id.dialog_textview)).getText().toString());
	}

	/** Waits (up to 4 s, running the main thread) for a GAv4 log line holding every part. */
	private static boolean analyticsLogged(String... parts) throws InterruptedException {
		// 200 rounds of idle, scan and a 20 ms sleep give the roughly 4 s limit; the looper runs
		// first in each round so hits queued on the main thread are logged before the scan.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				boolean all = true;
				// A line matches only if it contains every part; with no parts given, the first
				// GAv4 line found matches.
				for (String part : parts)
					all &= item.msg.contains(part);
				if (all)
					return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void openingAScreenSendsItsScreenViewToAnalytics() throws Exception {
		// Set before the screen opens so its screen view is logged as a would-have-sent hit.
		GoogleAnalytics.getInstance(app).setDryRun(true); // logs each hit instead of sending it
		Robolectric.setupActivity(ShoppingActivity.class);
		// The tracker's screen name is checked directly, then again inside the logged hit together
		// with hit type and tracking id.
		assertEquals("購物網", ((U1GO) app).getTracker(U1GO.TrackerName.APP_TRACKER).get("&cd"));
		assertTrue(analyticsLogged("Would have sent hit", "cd=購物網", "t=screenview", "tid=" + Config.tracking_id));
	}
}
