/*
 * Drives the beacon service's region notifier by hand to check that entering a stored beacon's
 * region posts that beacon's coupon as a notification and opens a visit row, and that leaving the
 * region closes the visit. WebServiceUtil first fills the database with beacons. A Messenger is
 * then bound in place of the library's BeaconService so that IBeaconConsumer can start and
 * register its notifier with BeaconManager. The test calls didEnterRegion and didExitRegion on
 * that notifier and polls the main looper until the delayed notification arrives. It reads the
 * visit row through DBAdapter before and after the exit. The shared static beacon list is emptied
 * in finally so later tests start without it.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.util.HashMap;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The beacon service's own region notifier, driven as the scanner would drive it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Moves to the first row and reads the column as a string; the cursor is left open, and each
	 * assertion below runs a fresh query.
	 */
	private static String column(Cursor c, String column) {
		c.moveToFirst();
		return c.getString(c.getColumnIndex(column));
	}

	/** The region of the i-th stored beacon, as the service registers it. */
	private static Region region(int i) {
		// The region's unique id is the list index as text, and it matches on UUID, major and
		// minor parsed from the stored strings, so region(0) and region(1) never share an id.
		HashMap<String, Object> beacon = Config.list_item_ibeacon.get(i);
		return new Region(String.valueOf(i), Identifier.parse((String) beacon.get("UUID")),
				Identifier.parse((String) beacon.get("Major")), Identifier.parse((String) beacon.get("Minor")));
	}

	@Test
	public void enteringARegionPostsTheBeaconsCouponAndLeavingEndsTheVisit() throws Exception {
		// The handle returned here is the one StandIns.stop needs in finally, so the server is
		// stopped even when an assertion fails.
		Object stub = StandIns.start(app);
		try {
			WebServiceUtil.setContext(app);
			WebServiceUtil.getiBeaconInfo(); // as start-up stores the beacons
			// Emptied after the database is filled, so the entries that region(i) reads below are
			// the ones the list holds once the service has started.
			Config.list_item_ibeacon.clear();
			// the scanning service of the beacon library is a stand-in that takes its messages
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
					new Messenger(new Handler(Looper.getMainLooper())).getBinder());
			// Flags 0 and start id 1; create() is what hands the notifier to BeaconManager, so
			// this must run before the notifier is fetched on the next line.
			Robolectric.buildService(IBeaconConsumer.class).create().startCommand(0, 1);
			MonitorNotifier notifier = BeaconManager.getInstanceForApplication(app).getMonitoringNotifier();
			Region region = region(1);
			String id = (String) Config.list_item_ibeacon.get(1).get("iBeaconId");

			notifier.didEnterRegion(region);
			notifier.didExitRegion(region(0)); // another beacon's region left meanwhile
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The loop gives up after 750 passes of 20 ms, about 15 s, which covers the 9 s delay;
			// each idle() runs the tasks due on the main looper.
			for (int i = 0; i < 750 && shadowOf(nm).getAllNotifications().isEmpty(); i++) { // posted after 9 s inside
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// get(0) throws if no notification arrived within the loop's time.
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("藍象廷 好康優惠來囉!!", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
			assertEquals("藍象廷 招待飲料", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(FirstActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("Local", open.getStringExtra("PushFlag"));
			assertEquals("1002", open.getStringExtra("couponId"));
			assertEquals("U1GO0001002", open.getStringExtra("serialnumber"));
			DBAdapter db = new DBAdapter(app).open();
			assertEquals("1002", column(db.fetchlogiBeaconDatabyiBeaconId(id), "couponId"));
			// A visit that is still open has a duration of "0".
			assertEquals("0", column(db.fetchlogiBeaconDatabyiBeaconId(id), "DurationTime"));

			// The wait puts at least one second between enter and exit, so the duration written on
			// exit cannot read as "0".
			Thread.sleep(1100);
			notifier.didExitRegion(region);
			assertEquals("1", column(db.fetchlogiBeaconDatabyiBeaconId(id), "isComplete"));
			assertNotEquals("0", column(db.fetchlogiBeaconDatabyiBeaconId(id), "DurationTime"));
		} finally {
			Config.list_item_ibeacon.clear();
			StandIns.stop(stub);
		}
	}
}
