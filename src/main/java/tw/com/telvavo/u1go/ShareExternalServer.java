package tw.com.telvavo.u1go;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.util.Log;

/**
 * Hands the GCM registration id to the push app server (Config.APP_SERVER_URL, through
 * ServerSetting): a form POST of regId and type (Config.GCMRegType).
 */
public class ShareExternalServer {

	/** The server's answer, or what went wrong. */
	public String shareRegIdWithAppServer(final Context context, final String regId) {
		HttpURLConnection conn = null;
		try {
			String form = "regId=" + URLEncoder.encode(regId, "UTF-8") + "&type=" + URLEncoder.encode(Config.GCMRegType, "UTF-8");
			conn = (HttpURLConnection) new URL(ServerSetting.url(Config.APP_SERVER_URL)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				return "Post failure, status " + status;
			return new String(ECAPIService.read(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			Log.e(Config.TAG_Error, "shareRegIdWithAppServer: " + e.toString());
			return "Post failure: " + e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
