/*
 * Holds app-wide settings shared through an interface: beacon scan timings and limits, service
 * endpoints, log tag strings, a fixed table of known beacons, and shared beacon collections and
 * adapters. Every field is implicitly public static final. The scalar values therefore cannot be
 * reassigned at run time, while the lists, the maps and the adapter objects are single instances
 * whose contents any class can change.
 */
package tw.com.telvavo.u1go;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.telvavo.u1go.adapter.BeaconAdapter;
import tw.com.telvavo.u1go.adapter.BeaconCatAdapter;

public interface Config {

	public static boolean debug = true;

	/**
	 * 5000 and 9000 are 5 and 9 seconds, and the background scan gap is 20 * 1000 = 20000, which
	 * is 20 seconds.
	 */
	public static int beaconTimer = 5000; // milliseconds
	public static long beaconWaitTime = 9000; // milliseconds
	public static long BackgroundBetweenScanPeriod = 20 * 1000; // milliseconds
	public static int listenIbeaconLimit = 21;
	
	public static boolean UpdateiBeacon = false;//更新beacon list
	public static boolean UpdateiBeaconCat = false; //更新beacon_cat list

	public static int listenerMode = 0;

	public static double Drawer_heightScale = 0.2;

	public static String tracking_id = "YOUR_TRACKING_ID";

	public static String WebServiceURL = "http://203.0.113.10:8080/cms_u1go/services/mobileService?wsdl";
	
	public static String agreementUrl = "http://203.0.113.10:8080/cms_u1go/agreement.do";
	
	public static String forgetpasdUrl = "http://www.shop.example/user.php?act=forgetpasd";
	public static String ECAPIUrl = "http://www.shop.example/api/mobile.php";
	
	public static String fbShareUrl = "http://203.0.113.10/apps/u1go/index.html";

	public static int iBeacon_Count = 0;

	// APP元件相關
	public static String TAG_Error = "TAG_Error";
	public static String TAG_WebAPI = "TAG_WebAPI";
	
	/**
	 * beaconMAC, beaconMD5, beaconMajor, beaconMinor, beaconStoreNum and beaconStore each hold
	 * three entries, while beaconUUID holds one.
	 */
	public static String[] beaconUUID = {"b9407f30-f5f8-466e-aff9-25556b57fe6d"}; 
	public static String[] beaconMAC = { "D4:BF:EF:6C:7D:D7", "EE:8A:54:F9:B0:D0", "E4:74:22:1B:E2:D2"};
	
	public static String[] beaconMD5 = {"5b5397b7ba94ebf23eabb3b2b6fadeef","fe36c6b1bc0ff7d1b6fca4e3e2d85135","fc6b9921a183aed68204a8644c2ab66e"}; 
	public static int[] beaconMajor = {32215, 45264, 58066};
	public static int[] beaconMinor = {61292, 21753, 8731};
	public static String[] beaconStoreNum = { "00007", "00004", "00006" };
	public static String[] beaconStore = {"法雅客", "藍象廷", "韓二寶"};

	public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
	public static final String MESSAGE_KEY = "message";

	public static final String GCMRegType = "1";
	public static final String APP_SERVER_URL = "http://203.0.113.20:8080/PushServer/GCMReg";

	/**
	 * Created once when Config is initialized and shared by every class that reads them, so
	 * entries added anywhere are seen by all users.
	 */
	public static ArrayList<HashMap<String, Object>> list_item_ibeacon = new ArrayList<HashMap<String, Object>>();
	public static HashMap<String, String> ibeaconEnteredInfo= new HashMap<String, String>();
	public BeaconCatAdapter beaconCatAdapter  = new BeaconCatAdapter();
	public BeaconAdapter beaconAdapter  = new BeaconAdapter();

}
