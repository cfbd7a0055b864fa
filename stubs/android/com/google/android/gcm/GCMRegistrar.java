/*
 * STAND-IN for the GCM client library's com.google.android.gcm.GCMRegistrar, which no registry
 * serves (and whose GCM service needs Google Play services). register() does what the GCM service
 * would: it issues a registration id and delivers it to the app's <package>.GCMIntentService in a
 * REGISTRATION intent, which GCMBaseIntentService stores and hands to onRegistered. The id and the
 * registered-on-server flag are kept in SharedPreferences.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	static final String PREFS = "com.google.android.gcm";
	static final String KEY_REG_ID = "regId";
	static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/** The app must declare the service that registration ids and messages are delivered to. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(serviceOf(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not declare service " + serviceOf(context).getClassName());
		}
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		String regId = String.join(",", senderIds) + ":" + UUID.randomUUID().toString().replace("-", "");
		context.startService(new Intent(ACTION_REGISTRATION).setComponent(serviceOf(context))
				.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Nothing is held for the context: the stand-in registers no receiver. */
	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** A new id is not yet on the app server. */
	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).putBoolean(KEY_ON_SERVER, false).commit();
	}

	private static ComponentName serviceOf(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
