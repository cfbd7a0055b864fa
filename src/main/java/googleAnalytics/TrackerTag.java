/*
 * Sends screen views and button events to Google Analytics through the app-wide tracker held by
 * the U1GO application object, logging each hit at verbose level first. Both calls need the
 * activity's Application to be a U1GO, or the cast throws.
 */
package googleAnalytics;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tw.com.telvavo.u1go.U1GO;

public class TrackerTag {

	private static final String TAG = "Tracker_tag";


	public static void initTracker(Activity activity,String activityName){

		Tracker t = ((U1GO) activity.getApplication()).getTracker(
		U1GO.TrackerName.APP_TRACKER);

		t.setScreenName(activityName);
		
		Log.v(TAG, "activity: " + activity.getClass().getSimpleName() + " " + activityName);
		// The screen name set above stays on the shared tracker, so this app-view hit is reported
		// under it.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public static void buttonAction(Activity activity,String Category,String Action,String Label){
		
		Tracker t = ((U1GO) activity.getApplication()).getTracker(
		U1GO.TrackerName.APP_TRACKER);

		Log.v(TAG, "button: " + Category + " " + Action + " " + Label);
		
		t.send(new HitBuilders.EventBuilder()
        .setCategory(Category)
        .setAction(Action)
        .setLabel(Label)
        .setValue(0)
        .build());
	}
}
