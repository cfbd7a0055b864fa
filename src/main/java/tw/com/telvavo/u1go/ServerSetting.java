package tw.com.telvavo.u1go;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one setting that points the app's server addresses elsewhere: SharedPreferences
 * "server_setting", key "server", a scheme and host such as "http://127.0.0.1:8090". When it is
 * set, url() puts it in place of the scheme and host of the address it is given; when it is not,
 * the address is used as it is.
 */
public class ServerSetting {

	public static final String PREFS = "server_setting";
	public static final String KEY_SERVER = "server";

	private static Context appContext;

	/** U1GO calls this first, so that callers with no Context of their own can read the setting. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static String url(String address) {
		if (appContext == null)
			return address;
		SharedPreferences settings = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String server = settings.getString(KEY_SERVER, "");
		if (server.length() == 0)
			return address;
		int start = address.indexOf("://");
		int path = address.indexOf('/', start < 0 ? 0 : start + 3);
		return server + (path < 0 ? "" : address.substring(path));
	}
}
