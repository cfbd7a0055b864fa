/*
 * Checks GCM registration and incoming push handling by driving GCMIntentService directly under
 * Robolectric. deliver starts the service with one intent and polls up to 250 rounds of 20 ms plus
 * a main-looper idle until a condition holds. registration drains the services started so far
 * until it finds one aimed at GCMIntentService. The registration test runs first with the server
 * closed and then with it running, and it reads what the server kept through StandIns.kept.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gcm.GCMRegistrar;

/** The home screen's GCM registration reaches the push server; a pushed coupon is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Hands the intent to GCMIntentService as the system would and waits until check holds. */
	private void deliver(Intent intent, java.util.function.BooleanSupplier check) throws Exception {
		// create then startCommand hands the intent over as one start; deliver never fails by
		// itself when the check stays false, so the asserts after it do.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		// 250 rounds of 20 ms give about 5 s before giving up.
		for (int i = 0; i < 250 && !check.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The home screen's next registration intent to GCMIntentService. */
	private Intent registration() {
		Intent registration;
		do {
			// Other services started by the screen are skipped; if none targets GCMIntentService,
			// the shadow returns null and getComponent throws.
			registration = shadowOf((android.app.Application) app).getNextStartedService();
		} while (!GCMIntentService.class.getName().equals(registration.getComponent().getClassName()));
		return registration;
	}

	@Test
	public void homeScreenRegistersWithGcmAndTheIdReachesThePushServer() throws Exception {
		// Starting and at once stopping leaves the server setting pointing at a closed port, so
		// the first registration cannot reach the push server.
		StandIns.stop(StandIns.start(app)); // at first the push server can't be reached
		Robolectric.setupActivity(FirstActivity.class);
		deliver(registration(), () -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		// The registration id is stored locally even though the server call failed, while the
		// registered-on-server flag stays false.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		Object stub = StandIns.start(app);
		try {
			// A second home-screen start while that flag is false issues another registration
			// intent, taken from the queue below.
			Robolectric.setupActivity(FirstActivity.class); // so the next start sends an id again
			Intent registration = registration();
			String regId = registration.getStringExtra("registration_id");
			Map<?, ?> pushRegIds = (Map<?, ?>) StandIns.kept(stub, "pushRegIds");
			// pushRegIds is the server's own map read live, so the check sees the entry as soon as
			// the post lands; its value must be Config.GCMRegType.
			deliver(registration, () -> pushRegIds.containsKey(regId));
			assertEquals(Config.GCMRegType, pushRegIds.get(regId));
			assertEquals(regId, GCMRegistrar.getRegistrationId(app));
		} finally {
			StandIns.stop(stub);
		}
	}

	@Test
	public void pushedCouponBecomesANotificationThatOpensIt() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message JSON holds a URL-encoded alert, so the notification text expected is the
		// decoded "50% off"; coupon_id 7 comes back as the string extra couponId.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"alert\":\"50%25+off\",\"coupon_id\":7}"),
				() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("好康優惠來囉!!", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("50% off", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FirstActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("7", open.getStringExtra("couponId"));
		// Besides the notification, the service sends a GCM_RECEIVED_ACTION broadcast whose
		// package is the app's own.
		Intent broadcast = shadowOf((android.app.Application) app).getBroadcastIntents().get(0);
		assertEquals("GCM_RECEIVED_ACTION", broadcast.getAction());
		assertEquals(app.getPackageName(), broadcast.getPackage()); // stays within the app
	}
}
