/*
 * STAND-IN for the Facebook SDK 3.x com.facebook.UiLifecycleHelper (see FacebookDialog beside it
 * in widget/). It tracks the pending share call across the activity's lifecycle and hands the
 * share's result to the FacebookDialog.Callback. There is no Facebook session here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private static final String SAVED_CALL_ID = "com.facebook.UiLifecycleHelper.callId";
	private static final String SAVED_CALL = "com.facebook.UiLifecycleHelper.call";
	private static final String SAVED_CODE = "com.facebook.UiLifecycleHelper.code";

	private FacebookDialog.PendingCall pendingCall;

	/** The session callback (null in all callers) is not used: the stand-in has no session. */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.getString(SAVED_CALL_ID) != null)
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getString(SAVED_CALL_ID),
					savedInstanceState.getInt(SAVED_CODE), (Intent) savedInstanceState.getParcelable(SAVED_CALL));
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) {
			outState.putString(SAVED_CALL_ID, pendingCall.getCallId());
			outState.putInt(SAVED_CODE, pendingCall.getRequestCode());
			outState.putParcelable(SAVED_CALL, pendingCall.getRequestIntent());
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	/**
	 * A result for the tracked call (same request code, and the same call id when the result names
	 * one) goes to the callback: an "error" extra to onError, anything else to onComplete with the
	 * result's extras (for example "post_id"). Other results are left to the activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		FacebookDialog.PendingCall call = pendingCall;
		if (call == null || requestCode != call.getRequestCode())
			return;
		Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		String callId = extras.getString(FacebookDialog.EXTRA_CALL_ID);
		if (callId != null && !callId.equals(call.getCallId()))
			return;
		pendingCall = null;
		if (callback == null)
			return;
		if (extras.getString("error") != null)
			callback.onError(call, new Exception(extras.getString("error")), extras);
		else
			callback.onComplete(call, extras);
	}
}
