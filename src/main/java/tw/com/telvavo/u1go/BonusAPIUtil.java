/*
 * Loads member bonus data bundled as XML assets. The point summary goes into the member_point
 * SharedPreferences, the U1 point log is parsed and written to BonusU1Table, and the Net point log
 * is parsed and returned. All methods are static and use the shared mcontext, so setContext must
 * be called before getAllU1Bonus. The parsed lists are also kept in list_item_U1 and
 * list_item_Net, which are overwritten on each call.
 */
package tw.com.telvavo.u1go;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BonusAPIUtil {

	static final String U1XMLfile = "U1member_point_log.xml";
	static final String NetXMLfile = "Netmember_point_log.xml";
	static final String PointXMLfile = "member_point.xml";
	private static int timeout = 10000;
	
	/**
	 * Set by setContext; every asset, preferences and database access in this class goes through
	 * it.
	 */
	private static Context mcontext = null;
	private static ArrayList<HashMap<String, String>> list_item_U1 = null;
	private static ArrayList<HashMap<String, String>> list_item_Net = null;


	/**
	 * Opens the three assets in a fixed order and closes each one before opening the next. It
	 * returns the Net list only when both logs parsed, and null when either parse failed; the Net
	 * list is not written to the database here. An asset that cannot be opened throws IOException
	 * to the caller.
	 */
	public static ArrayList<HashMap<String,String>> getAllU1Bonus() throws IOException {
		
		InputStream IS = mcontext.getResources().getAssets().open(PointXMLfile);
		parseXMLPoint(IS);
		IS.close();
		
		IS = mcontext.getResources().getAssets().open(U1XMLfile);
		list_item_U1 = parsePointLog(IS, "U1");
		IS.close();
		if(list_item_U1 != null)
		  StoreToDatabase(list_item_U1, "BonusU1Table");
		
		IS = mcontext.getResources().getAssets().open(NetXMLfile);
		list_item_Net = parsePointLog(IS, "Net");
		IS.close();
		

		if(list_item_U1 != null && list_item_Net != null){
		   return list_item_Net;
		}else{
		   return null;	
		}
	}

	public static void setContext(Context co){
		mcontext = co;
	}
	
	/**
	 * Only the BonusU1Table name leads to writes. If the cursor from fetchAllBonusU1Data has rows,
	 * deleteAllBonusU1Data runs first, and then each map goes to insertRecordToBonusU1Table in
	 * list order. The helper is closed at the end, even for a null list or another table name.
	 */
	private static void StoreToDatabase(ArrayList<HashMap<String,String>> list_item_temp, String tableName){
		DBAdapter dbHelper = new DBAdapter(mcontext);
		dbHelper.open();
		if(list_item_temp != null){
		  if(tableName.compareTo("BonusU1Table") == 0){
			Cursor cursor = dbHelper.fetchAllBonusU1Data();
			if(cursor.getCount() > 0)
			  dbHelper.deleteAllBonusU1Data();
			// The cursor is used only for its row count and is closed before the inserts.
			cursor.close();
			for(int i=0; i< list_item_temp.size(); i++){
			  dbHelper.insertRecordToBonusU1Table(list_item_temp.get(i));	
			}
		  }else if(tableName.compareTo("BonusNetTable") == 0){
		
		  }
		}
		dbHelper.close();
	}

	/**
	 * Builds one map per ROW element, keyed by the child tag names it recognises, and skips
	 * unknown tags. The list is created on START_DOCUMENT, so a document with no ROW gives an
	 * empty list. A field tag met before any ROW finds items null. Like any parse error, the
	 * exception is caught and the whole result becomes null rather than partial.
	 */
	private static ArrayList<HashMap<String, String>> parsePointLog(InputStream is, String choice) {
		ArrayList<HashMap<String, String>> list_item = null;
		HashMap<String, String> items = null;
		int eventType = 0;
		try {

			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(is, "utf-8");

			eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					list_item = new ArrayList<HashMap<String, String>>();
					break;

				case XmlPullParser.START_TAG:
					if ("ROW".equals(xmlPullParser.getName())) {
						items = new HashMap<String, String>();
					} else if ("PTL_DATE".equals(xmlPullParser.getName())) {
						items.put("PTL_DATE", xmlPullParser.nextText());
					} else if ("PTL_TIME".equals(xmlPullParser.getName())) {
						items.put("PTL_TIME", xmlPullParser.nextText());
					} else if ("SL_DATE".equals(xmlPullParser.getName())) {
						items.put("SL_DATE", xmlPullParser.nextText());
					} else if ("DEP_NAME".equals(xmlPullParser.getName())) {
						items.put("DEP_NAME", xmlPullParser.nextText());
					} else if ("PTL_TYPE".equals(xmlPullParser.getName())) {
						items.put("PTL_TYPE", xmlPullParser.nextText());
					} else if ("SL_AMT".equals(xmlPullParser.getName())) {
						items.put("SL_AMT", xmlPullParser.nextText());
					} else if ("PNT_CHG".equals(xmlPullParser.getName())) {
						items.put("PNT_CHG", xmlPullParser.nextText());
					} else if ("PNT_NEW".equals(xmlPullParser.getName())) {
						items.put("PNT_NEW", xmlPullParser.nextText());
					} else if ("REMARK".equals(xmlPullParser.getName())) {
						items.put("REMARK", xmlPullParser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if ("ROW".equals(xmlPullParser.getName())) {
						// A ROW with none of the known fields still adds an empty map.
						list_item.add(items);
					}
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			list_item = null;
		}
		return list_item;
	}

	/**
	 * Copies C_TAMT, POINT, POINT_LY and POINT_TY into the member_point preferences and commits at
	 * each ROW end, so with several rows the later values replace earlier ones. Parse errors are
	 * only printed, and values read after the last commit are dropped because the editor is not
	 * committed again.
	 */
	private static void parseXMLPoint(InputStream is) {
		
		SharedPreferences myPref = mcontext.getSharedPreferences("member_point", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = myPref.edit();
		int eventType = 0;
		try {

			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(is, "utf-8");

			eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				

				case XmlPullParser.START_TAG:
					if ("ROW".equals(xmlPullParser.getName())) {
						
					} else if ("C_TAMT".equals(xmlPullParser.getName())) {	
						editor.putString("C_TAMT", xmlPullParser.nextText());
					} else if ("POINT".equals(xmlPullParser.getName())) {
						editor.putString("POINT", xmlPullParser.nextText());
					} else if ("POINT_LY".equals(xmlPullParser.getName())) {
						editor.putString("POINT_LY", xmlPullParser.nextText());
					} else if ("POINT_TY".equals(xmlPullParser.getName())) {
						editor.putString("POINT_TY", xmlPullParser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if ("ROW".equals(xmlPullParser.getName())) {
						editor.commit();
					}
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
