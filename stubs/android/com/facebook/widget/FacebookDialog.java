/*
 * STAND-IN for the Facebook SDK 3.x share dialog (com.facebook.widget.FacebookDialog), which
 * presents only through the Facebook app and so can't run here. It keeps the share the code builds
 * (link, name, caption, picture, description) and "presents" it by starting, for a result, an
 * Intent that carries those fields; UiLifecycleHelper hands that result to the Callback.
 */
package com.facebook.widget;

import java.util.UUID;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FacebookDialog {

	/** The action of the Intent a share is presented with. */
	public static final String ACTION_SHARE = "com.facebook.widget.FacebookDialog.SHARE";
	public static final String EXTRA_CALL_ID = "call_id";
	public static final int REQUEST_CODE = 0xface;

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A presented share waiting for its result; it keeps the share it presented. */
	public static class PendingCall {
		private final String callId;
		private final int requestCode;
		private final Intent requestIntent;

		public PendingCall(String callId, int requestCode, Intent requestIntent) {
			this.callId = callId;
			this.requestCode = requestCode;
			this.requestIntent = requestIntent;
		}

		public String getCallId() {
			return callId;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public Intent getRequestIntent() {
			return requestIntent;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle share = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			share.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			share.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			share.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			share.putString("picture", picture);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			share.putString("description", description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, share);
		}
	}

	private final Activity activity;
	private final Bundle share;

	private FacebookDialog(Activity activity, Bundle share) {
		this.activity = activity;
		this.share = share;
	}

	public PendingCall present() {
		String callId = UUID.randomUUID().toString();
		Intent intent = new Intent(ACTION_SHARE).putExtras(share).putExtra(EXTRA_CALL_ID, callId);
		PendingCall call = new PendingCall(callId, REQUEST_CODE, intent);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// Nothing on this device presents a share: the call stays pending with its share.
			Log.w("FacebookDialog", "no share dialog: " + e.getMessage());
		}
		return call;
	}
}
