/*
 * Receives push messages and registration events from the GCM client library. onMessage takes the
 * "message" extra, rebroadcasts it and passes it to postNotification. postNotification parses the
 * JSON for an alert title and a coupon id and starts postNotificationTask, which looks the coupon
 * up in the local database off the main thread and then posts a notification that opens
 * FirstActivity. onRegistered uploads the registration id through ShareExternalServer in a second
 * AsyncTask and records whether the upload was accepted.
 */
package tw.com.telvavo.u1go;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM callbacks. Each message is rebroadcast as GCM_RECEIVED_ACTION within this app and
 * shown as a notification. The registration id is sent to the app server.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	private NotificationManager mNotificationManager;
	/**
	 * Both notification paths post under this one id, so a new notification replaces the previous
	 * one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Only ever incremented, so it counts messages received since the process started and is shown
	 * as the notification's number.
	 */
	public static int numMessages = 0;
	ShareExternalServer appUtil;
	AsyncTask<Void, Void, String> shareRegidTask;
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		Log.d(TAG, "GCMIntentService init");

	}

	@Override
	protected void onError(Context ctx, String sError) {
		Log.d(TAG, "Error: " + sError);

	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		Log.d(TAG, "Message Received");
		String message = intent.getStringExtra("message");
		sendGCMIntent(ctx, message);
		postNotification(message, ctx);
	}

	private void sendGCMIntent(Context ctx, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("GCM_RECEIVED_ACTION");
		broadcastIntent.putExtra("gcm", message);
		broadcastIntent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		Log.d("GCM", regId);

		Log.d("GCM",
				"onRegistered, regId: " + GCMRegistrar.getRegistrationId(ctx));
		sendRegistrationToServer(ctx, regId);
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {
	}

	private void sendNotification(String msg) {
		Log.d("GCMIntentService", "Preparing to send notification...: " + msg);
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);
		Intent it = new Intent(this, FirstActivity.class);
		it.putExtra("PushFlag", true);
		it.putExtra("PushMessage", msg);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, 0);
		
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo48); 
		
		builder.setContentIntent(contentIntent)
				.setLargeIcon(icon)
				.setSmallIcon(R.drawable.logo24)
				.setTicker(msg)
				.setWhen(System.currentTimeMillis())
				.setContentTitle("Google Cloud Message ")
				.setContentText(msg);
		Notification notification = builder.getNotification();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.ledARGB = 0x800080;
		notification.ledOnMS = 500;
		notification.ledOffMS = 3000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		mNotificationManager.notify(NOTIFICATION_ID, notification);
		Log.d("GCMIntentService", "Notification sent successfully.");
	}

	private void postNotification(String msg, Context ctx) {
		numMessages++;
		try {
			// Expects msg to be a JSON object with a URL-encoded string "alert" and an integer
			// "coupon_id". For example, {"alert":"Sale%20today","coupon_id":12} gives the title
			// "Sale today" and couponId "12". A missing key or non-JSON text throws JSONException,
			// which is only logged, so no notification is posted. numMessages has already been
			// raised, so such a message still counts.
			String title = URLDecoder.decode(new JSONObject(msg).getString("alert"), "UTF-8");
			String couponId=String.valueOf(new JSONObject(msg).getInt("coupon_id"));
			Log.d("ECAPI", "title:"+title+" coupon_id:"+couponId);
			new postNotificationTask(couponId,title,ctx).execute();
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
	}	
	private class postNotificationTask extends AsyncTask<Void, Void, Void> {
		
		String couponTitle="";
		String serialnumber="",storename="";
		String couponId="";
		Boolean pushFlag=false;
		Context mcontext;
		String storenum=""; 
		public postNotificationTask(String couponId, String title,Context ctx){
			this.couponId=couponId;
			mcontext=ctx;
			couponTitle=title;
		
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Void... unused) {
			// The database is opened, queried and closed inside doInBackground, so the lookup
			// stays off the main thread.
			DBAdapter db=new DBAdapter(mcontext);
			db.open();
			Cursor c=db.fetchU1DatabyCouponId(couponId);
			// A known coupon gets its store name in front of the title, and an unknown one gets
			// the generic title. pushFlag is set in both branches.
			if(c.getCount()>0){
				c.moveToFirst();
				serialnumber=c.getString(c.getColumnIndex("serialnumber"));
				storename=c.getString(c.getColumnIndex("StoreName"));
				storename=storename+" 好康優惠來囉!!";
				pushFlag=true;
				Log.d("GCM","Receive GCM:"+storename);
			}else{
				storename="好康優惠來囉!!";
				pushFlag=true;
				Log.d("GCM","Receive GCM:"+storename);
			}
			c.close();
			db.close();
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			if(pushFlag){
				
				NotificationCompat.Builder notification = new NotificationCompat.Builder(GCMIntentService.this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setNumber(numMessages)
				.setContentTitle(storename)
				.setContentText(couponTitle)
				.setAutoCancel(true);
		
				Intent notifyIntent = new Intent(
				GCMIntentService.this,
					FirstActivity.class);
				
				// These extras tell FirstActivity which coupon to open; serialnumber is still
				// empty when the coupon was not found locally.
				notifyIntent.putExtra("PushFlag","Net");
				notifyIntent.putExtra("StoreNum",storenum);
				notifyIntent.putExtra("serialnumber",serialnumber);
				notifyIntent.putExtra("couponId",couponId);
				// The fixed request code 1 with FLAG_UPDATE_CURRENT makes each new notification
				// overwrite the extras of the previous pending intent, in step with the single
				// NOTIFICATION_ID.
				PendingIntent resultPendingIntent=PendingIntent.getActivities(GCMIntentService.this,1,new Intent[]{notifyIntent},PendingIntent.FLAG_UPDATE_CURRENT);
				
				notification.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(NOTIFICATION_ID, notification.build());
			}
		}
	}
	/**
	 * Runs the upload on a background thread. shareRegidTask holds the running task and is set
	 * back to null when it finishes.
	 */
	private void sendRegistrationToServer(final Context ctx,
			final String regId) {
		appUtil =new ShareExternalServer();
		shareRegidTask=new AsyncTask<Void,Void,String>(){

			@Override
			protected String doInBackground(Void... params) {
				return appUtil.shareRegIdWithAppServer(ctx, regId);
			}

			@Override
			protected void onPostExecute(String result) {
				// Only an upload that the server took marks the id as on the server; otherwise the
				// home screen registers again on its next start.
				GCMRegistrar.setRegisteredOnServer(ctx, !result.startsWith("Post failure"));
				shareRegidTask=null;
			}
		};
		shareRegidTask.execute(null,null,null);
	}
}
