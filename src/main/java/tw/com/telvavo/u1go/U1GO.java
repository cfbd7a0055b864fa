package tw.com.telvavo.u1go;

import java.util.HashMap;

import org.altbeacon.beacon.BeaconManager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: it holds the analytics trackers that googleAnalytics.TrackerTag asks for, and
 * makes altbeacon's BeaconManager before any Activity's field initializer asks for it.
 */
public class U1GO extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		ServerSetting.init(this);
		BeaconManager.getInstanceForApplication(this);
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTrackers.put(trackerId, analytics.newTracker(Config.tracking_id));
		}
		return mTrackers.get(trackerId);
	}
}
