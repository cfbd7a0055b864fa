package tw.com.telvavo.u1go;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * The client of the mall's CMS, a SOAP 1.1 service at Config.WebServiceURL (reached through
 * ServerSetting). Each call posts one operation and reads the <row>s of its reply, whose fields
 * are named as the table columns; a picture comes as "<column>Url" and is saved under the files
 * folder by the last part of its address, which the column then holds ("fail" when it could not
 * be had). Callers run it off the UI thread, except LogiBeaconInfo.
 */
public class WebServiceUtil {

	private static final String NAMESPACE = "urn:u1go-cms";

	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Sets data_status's <set>_isNeedUpdate true for each data set the CMS changed after the time
	 * stored for it (<set>_updateTime), and stores the CMS's time.
	 */
	public static boolean getUpdateTime() {
		ArrayList<HashMap<String, String>> rows = call("getUpdateTime");
		if (rows == null)
			return false;
		SharedPreferences myPref = mContext.getSharedPreferences("data_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = myPref.edit();
		for (HashMap<String, String> row : rows) {
			String set = row.get("dataSet");
			String time = row.get("updateTime");
			if (time.compareTo(myPref.getString(set + "_updateTime", "")) > 0) {
				edit.putString(set + "_updateTime", time);
				edit.putBoolean(set + "_isNeedUpdate", true);
			}
		}
		edit.commit();
		return true;
	}

	public static boolean getiBeaconCatInfo() {
		return replace("iBeaconCatTable", call("getiBeaconCatInfo"),
				new String[] { "iBeaconCatId", "StoreNum", "StoreName" }, new String[0], null);
	}

	public static boolean getiBeaconInfo() {
		return replace("iBeaconTable", call("getiBeaconInfo"), BEACON_COLUMNS, new String[0], null);
	}

	private static final String[] BEACON_COLUMNS = { "iBeaconId", "StoreNum", "StoreName", "couponId", "title" };

	/**
	 * Fetches the beacons of each category in the cursor; together they replace iBeaconTable.
	 */
	public static boolean getiBeaconGroupsInfo(Cursor iBeaconCatcursor) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (iBeaconCatcursor.moveToFirst(); !iBeaconCatcursor.isAfterLast(); iBeaconCatcursor.moveToNext()) {
			ArrayList<HashMap<String, String>> group = call("getiBeaconGroupsInfo", "iBeaconCatId",
					iBeaconCatcursor.getString(iBeaconCatcursor.getColumnIndex("iBeaconCatId")));
			if (group == null)
				return false;
			rows.addAll(group);
		}
		return replace("iBeaconTable", rows, BEACON_COLUMNS, new String[0], null);
	}

	public static boolean getAllStore() {
		return replace("StoreTable", call("getAllStore"), new String[] { "StoreNum", "StoreName", "StoreFloor",
				"StoreTelephone1", "StoreTelephone2", "StoreAddress", "StoreHours", "StoreDescription" },
				new String[] { "thumbnail", "pic1", "pic2", "pic3" }, "Store");
	}

	public static boolean getAllNews() {
		return replace("NetTable", call("getAllNews"), new String[] { "title", "start_day", "end_day", "content",
				"picUrl", "thumbnailUrl" }, new String[] { "pic", "thumbnail" }, "Net");
	}

	private static final String[] COUPON_COLUMNS = { "couponId", "title", "start_day", "end_day", "content",
			"serialnumber", "StoreNum", "StoreName", "isHidden", "picUrl", "thumbnailUrl" };
	private static final String[] COUPON_PICTURES = { "pic", "thumbnail", "snPic" };

	/**
	 * Replaces U1Table with the CMS's coupons; a coupon already stored keeps its isAddFavor,
	 * isUsed and isGetFromBeacon.
	 */
	public static boolean getAllCoupon() {
		ArrayList<HashMap<String, String>> rows = call("getAllCoupon");
		if (rows == null)
			return false;
		String[] kept_flags = { "isAddFavor", "isUsed", "isGetFromBeacon" };
		HashMap<String, HashMap<String, Object>> kept = new HashMap<String, HashMap<String, Object>>();
		DBAdapter dbHelper = new DBAdapter(mContext);
		Cursor cursor = dbHelper.open().fetchAllU1Data();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			HashMap<String, Object> flags = new HashMap<String, Object>();
			for (String flag : kept_flags)
				flags.put(flag, cursor.getInt(cursor.getColumnIndex(flag)));
			kept.put(cursor.getString(cursor.getColumnIndex("couponId")), flags);
		}
		cursor.close();
		dbHelper.close();
		ArrayList<HashMap<String, Object>> table = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, String> row : rows) {
			HashMap<String, Object> item = toItem(row, COUPON_COLUMNS, COUPON_PICTURES, "U1", true);
			for (String flag : kept_flags)
				item.put(flag, kept.containsKey(row.get("couponId")) ? kept.get(row.get("couponId")).get(flag) : 0);
			table.add(item);
		}
		dbHelper.open().replaceTable("U1Table", table);
		dbHelper.close();
		return true;
	}

	/**
	 * The coupons a beacon gives, with their picture file names; getCouponImage downloads the
	 * pictures. Null when the CMS can't be reached.
	 */
	public static ArrayList<HashMap<String, Object>> getAllCoupon(String iBeaconId) {
		ArrayList<HashMap<String, String>> rows = call("getCouponByiBeaconId", "iBeaconId", iBeaconId);
		if (rows == null)
			return null;
		ArrayList<HashMap<String, Object>> coupons = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, String> row : rows) {
			HashMap<String, Object> item = toItem(row, COUPON_COLUMNS, COUPON_PICTURES, "U1", false);
			item.put("snPicUrl", row.get("snPicUrl"));
			coupons.add(item);
		}
		return coupons;
	}

	public static void getCouponImage(ArrayList<HashMap<String, Object>> ibeacon_coupon) {
		File dir = folder("U1");
		for (HashMap<String, Object> coupon : ibeacon_coupon)
			for (String picture : COUPON_PICTURES)
				download((String) coupon.get(picture + "Url"), new File(dir, (String) coupon.get(picture)));
	}

	/**
	 * Stores the coupon in U1Table with its pictures, marked as given by a beacon so it is shown
	 * even when hidden. Null when the CMS can't be reached.
	 */
	public static ArrayList<HashMap<String, Object>> getCouponByID(String couponId) {
		ArrayList<HashMap<String, String>> rows = call("getCouponByID", "couponId", couponId);
		if (rows == null)
			return null;
		ArrayList<HashMap<String, Object>> coupons = new ArrayList<HashMap<String, Object>>();
		DBAdapter dbHelper = new DBAdapter(mContext);
		dbHelper.open();
		for (HashMap<String, String> row : rows) {
			HashMap<String, Object> item = toItem(row, COUPON_COLUMNS, COUPON_PICTURES, "U1", true);
			item.put("isAddFavor", 0);
			item.put("isUsed", 0);
			item.put("isGetFromBeacon", 1);
			dbHelper.insertRecordToU1Table(item);
			coupons.add(item);
		}
		dbHelper.close();
		return coupons;
	}

	/**
	 * DMTable's DMPicNameUrl holds the address of the DM's zip until downloadDMZipImage unpacks
	 * it; then it holds the folder of the pages under files.
	 */
	public static boolean getAllDM() {
		ArrayList<HashMap<String, String>> rows = call("getAllDM");
		if (rows == null)
			return false;
		ArrayList<HashMap<String, Object>> table = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, String> row : rows) {
			HashMap<String, Object> item = toItem(row, new String[] { "title", "start_day", "end_day",
					"DMPicName", "DMPicNameUrl" }, new String[] { "thumbnail" }, "DM", true);
			item.put("NumOfDM", Integer.valueOf(row.get("NumOfDM")));
			item.put("isDownload", 0);
			table.add(item);
		}
		DBAdapter dbHelper = new DBAdapter(mContext);
		dbHelper.open().replaceTable("DMTable", table);
		dbHelper.close();
		return true;
	}

	/**
	 * Unpacks the DM's zip into files/DM/<DMPicName>, then sets DMPicNameUrl to that folder and
	 * isDownload to 1.
	 */
	public static boolean downloadDMZipImage(int rowid, Context context) {
		mContext = context;
		DBAdapter dbHelper = new DBAdapter(context);
		Cursor cursor = dbHelper.open().fetchDMData(rowid);
		if (!cursor.moveToFirst()) {
			dbHelper.close();
			return false;
		}
		String DMPicName = cursor.getString(cursor.getColumnIndex("DMPicName"));
		String zipUrl = cursor.getString(cursor.getColumnIndex("DMPicNameUrl"));
		cursor.close();
		String data_path = "DM/" + DMPicName;
		File dir = folder(data_path);
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.url(zipUrl)).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ZipInputStream zip = new ZipInputStream(conn.getInputStream());
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (!entry.isDirectory())
						save(zip, new File(dir, new File(entry.getName()).getName()));
				}
				zip.close();
				done = true;
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.e(Config.TAG_Error, "DM zip " + zipUrl + ": " + e);
		}
		if (done) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("DMPicNameUrl", data_path);
			item.put("isDownload", 1);
			dbHelper.updateDMData(rowid, item);
		}
		dbHelper.close();
		return done;
	}

	/**
	 * Opens a visit of the beacon in logiBeaconTable; leaving the beacon writes its duration and
	 * isComplete, and getlogiBeaconTable uploads it then.
	 */
	public static void LogiBeaconInfo(String iBeaconId, String serialnumber, String couponId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("iBeaconId", iBeaconId);
		item.put("serialnumber", serialnumber);
		item.put("couponId", couponId);
		item.put("StartTime", new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
		item.put("DurationTime", "0");
		item.put("DeviceId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		item.put("isComplete", 0);
		item.put("isUploaded", 0);
		DBAdapter dbHelper = new DBAdapter(mContext);
		dbHelper.open().insertRecordTologiBeaconTable(item);
		dbHelper.close();
	}

	/**
	 * Uploads the finished visits one by one, marking each uploaded once the CMS kept it; false
	 * when one could not be sent.
	 */
	public static boolean getlogiBeaconTable() {
		DBAdapter dbHelper = new DBAdapter(mContext);
		Cursor cursor = dbHelper.open().fetchlogiBeaconDataToUpload();
		boolean done = true;
		for (cursor.moveToFirst(); done && !cursor.isAfterLast(); cursor.moveToNext()) {
			String[] params = new String[12];
			String[] fields = { "iBeaconId", "couponId", "serialnumber", "StartTime", "DurationTime", "DeviceId" };
			for (int i = 0; i < fields.length; i++) {
				params[2 * i] = fields[i];
				params[2 * i + 1] = cursor.getString(cursor.getColumnIndex(fields[i]));
			}
			done = call("uploadiBeaconLog", params) != null;
			if (done) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("isUploaded", 1);
				dbHelper.updatelogiBeaconData(cursor.getLong(cursor.getColumnIndex("_id")), item);
			}
		}
		cursor.close();
		dbHelper.close();
		return done;
	}

	// ---- SOAP, rows and pictures ----

	/**
	 * Posts one operation with its parameters (name, value, ...); returns the reply's rows, or
	 * null when the CMS can't be reached or answers a fault.
	 */
	private static ArrayList<HashMap<String, String>> call(String operation, String... params) {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ operation + " xmlns=\"" + NAMESPACE + "\">");
		for (int i = 0; i < params.length; i += 2) {
			String value = params[i + 1] == null ? "" : params[i + 1];
			body.append("<" + params[i] + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + params[i] + ">");
		}
		body.append("</" + operation + "></soap:Body></soap:Envelope>");
		String address = Config.WebServiceURL.replace("?wsdl", "");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.url(address)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "/" + operation + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(Config.TAG_WebAPI, operation + ": HTTP " + conn.getResponseCode());
				conn.disconnect();
				return null;
			}
			ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			InputStream in = conn.getInputStream();
			parser.setInput(in, "UTF-8");
			HashMap<String, String> row = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("row")) {
					row = new HashMap<String, String>();
					rows.add(row);
				} else if (event == XmlPullParser.START_TAG && row != null) {
					row.put(parser.getName(), parser.nextText());
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("row")) {
					row = null;
				}
			}
			in.close();
			conn.disconnect();
			return rows;
		} catch (Exception e) {
			Log.e(Config.TAG_WebAPI, operation + ": " + e);
			return null;
		}
	}

	/**
	 * A table row from a reply row: the columns as they come and each picture column as the file
	 * name its "<column>Url" address ends in; download saves the pictures into files/<folder>
	 * (the name is then "fail" for one that could not be had).
	 */
	private static HashMap<String, Object> toItem(HashMap<String, String> row, String[] columns,
			String[] pictures, String folder, boolean download) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		for (String column : columns)
			item.put(column, row.get(column));
		for (String picture : pictures) {
			String url = row.get(picture + "Url");
			String name = url == null ? "fail" : url.substring(url.lastIndexOf('/') + 1);
			if (download && !download(url, new File(folder(folder), name)))
				name = "fail";
			item.put(picture, name);
		}
		return item;
	}

	/**
	 * Replaces the table with the reply's rows (pictures into files/<folder>); false when the
	 * reply is null.
	 */
	private static boolean replace(String table, ArrayList<HashMap<String, String>> rows, String[] columns,
			String[] pictures, String folder) {
		if (rows == null)
			return false;
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, String> row : rows) {
			items.add(toItem(row, columns, pictures, folder, true));
		}
		DBAdapter dbHelper = new DBAdapter(mContext);
		dbHelper.open().replaceTable(table, items);
		dbHelper.close();
		return true;
	}

	private static File folder(String path) {
		File dir = new File(mContext.getFilesDir(), path);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/** Saves the picture at url (through ServerSetting) as file; false when it could not be had. */
	static boolean download(String url, File file) {
		if (url == null)
			return false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.url(url)).openConnection();
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			if (ok) {
				InputStream in = conn.getInputStream();
				save(in, file);
				in.close();
			}
			conn.disconnect();
			return ok;
		} catch (Exception e) {
			Log.e(Config.TAG_Error, "picture " + url + ": " + e);
			return false;
		}
	}

	private static void save(InputStream in, File file) throws java.io.IOException {
		FileOutputStream out = new FileOutputStream(file);
		FileOperate.copy(in, out);
		out.close();
	}
}
