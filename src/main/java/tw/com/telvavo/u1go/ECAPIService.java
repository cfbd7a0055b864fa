package tw.com.telvavo.u1go;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Client of the online shop's member API (Config.ECAPIUrl). Each call is a form POST whose "act"
 * names it; the shop answers a JSON object with "state" (1 = done, 0 = refused with a "message").
 * The address goes through ServerSetting. A call that can't reach the shop returns null (false).
 */
public class ECAPIService {

	/** true when the account name is still free; null when the shop can't be reached. */
	public static Boolean precheckaccAPI(String account) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("account", account);
		JSONObject reply = post("precheckacc", data);
		return reply == null ? null : reply.optInt("state") == 1;
	}

	/** data: account, email, password; true when the member was created. */
	public static boolean registerAPI(HashMap<String, Object> data) {
		JSONObject reply = post("register", data);
		return reply != null && reply.optInt("state") == 1;
	}

	/** data: account, password; on state 1 the new session's hashcode is kept in login_data too. */
	public static HashMap<String, Object> signinAPI(HashMap<String, Object> data, Context context) {
		HashMap<String, Object> result = toMap(post("signin", data));
		if (result != null && (Integer) result.get("state") == 1) {
			SharedPreferences.Editor editor = context.getSharedPreferences("login_data", Context.MODE_PRIVATE).edit();
			editor.putString("hashcode", (String) result.get("hashcode"));
			editor.commit();
		}
		return result;
	}

	public static HashMap<String, Object> signoutAPI(HashMap<String, Object> data) {
		return toMap(post("signout", data));
	}

	/** "state"; "name" and "email" on success, else "message" (請先登入 for an expired session). */
	public static HashMap<String, Object> getUserDataAPI(HashMap<String, Object> data) {
		return toMap(post("userdata", data));
	}

	/** Replaces BonusNetTable with the member's orders and keeps the points in login_data "bonus". */
	public static boolean getOrderListAPI(HashMap<String, Object> data, Context context) {
		JSONObject reply = post("orderlist", data);
		if (reply == null || reply.optInt("state") != 1)
			return false;
		JSONArray orders = reply.optJSONArray("orders");
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("Order_SN", order.optString("sn"));
			item.put("Order_Time", order.optString("time"));
			item.put("Order_Status", order.optString("status"));
			item.put("Order_Exp_Fee", order.optString("exp_fee"));
			item.put("Order_Pay_Fee", order.optString("pay_fee"));
			item.put("Order_Good_Amount", order.optString("goods_amount"));
			item.put("Order_Bonus_Money", order.optString("bonus_money"));
			item.put("Order_Bonus_Point", order.optString("bonus_point"));
			items.add(item);
		}
		DBAdapter dbHelper = new DBAdapter(context);
		dbHelper.open().replaceTable("BonusNetTable", items);
		dbHelper.close();
		SharedPreferences.Editor editor = context.getSharedPreferences("login_data", Context.MODE_PRIVATE).edit();
		editor.putString("bonus", reply.optString("points", "0"));
		editor.commit();
		return true;
	}

	/** The marquee text made of the article titles; "" when the shop can't be had. */
	public static String getArticlesListAPI(Context context) {
		JSONObject reply = post("articles", null);
		if (reply == null || reply.optInt("state") != 1)
			return "";
		JSONArray articles = reply.optJSONArray("articles");
		StringBuilder text = new StringBuilder();
		for (int i = 0; articles != null && i < articles.length(); i++) {
			text.append(articles.optJSONObject(i).optString("title")).append("　　　");
		}
		markUpdated(context, "marquee_update");
		return text.toString().trim();
	}

	/** Downloads the banners to files/banner/banner1.png … bannerN.png; "length" = N. */
	public static HashMap<String, Object> getAlbumListAPI(Context context) {
		JSONObject reply = post("album", null);
		if (reply == null || reply.optInt("state") != 1)
			return null;
		JSONArray images = reply.optJSONArray("images");
		File folder = new File(context.getFilesDir(), "banner");
		folder.mkdirs();
		int length = 0;
		try {
			for (int i = 0; images != null && i < images.length(); i++) {
				String address = new URL(new URL(Config.ECAPIUrl), images.getString(i)).toString();
				if (!WebServiceUtil.download(address, new File(folder, "banner" + (i + 1) + ".png")))
					return null;
				length++;
			}
		} catch (Exception e) {
			Log.e(Config.TAG_WebAPI, "album: " + e.toString());
			return null;
		}
		markUpdated(context, "banner_update");
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("length", length);
		return result;
	}

	/**
	 * Records today (yyyyMMdd in the device's zone, as the screens format it) in data_status, where
	 * they look to refresh once a day.
	 */
	private static void markUpdated(Context context, String key) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SharedPreferences.Editor editor = context.getSharedPreferences("data_status", Context.MODE_PRIVATE).edit();
		editor.putString(key, sdf.format(new Date()));
		editor.commit();
	}

	private static HashMap<String, Object> toMap(JSONObject reply) {
		if (reply == null)
			return null;
		HashMap<String, Object> result = new HashMap<String, Object>();
		Iterator<String> keys = reply.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			result.put(key, key.equals("state") ? (Object) reply.optInt(key) : reply.optString(key));
		}
		return result;
	}

	private static JSONObject post(String act, HashMap<String, Object> data) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder("act=" + act);
			if (data != null) {
				for (Map.Entry<String, Object> e : data.entrySet()) {
					if (e.getValue() != null)
						form.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(ServerSetting.url(Config.ECAPIUrl)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new JSONObject(new String(read(conn.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			Log.e(Config.TAG_WebAPI, act + ": " + e.toString());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileOperate.copy(in, out);
		in.close();
		return out.toByteArray();
	}
}
