/*
 * Home screen of the app: it restores login state from the "login_data" preferences, and the
 * marquee text and downloaded banner images from "data_status" and internal files. It routes its
 * buttons to other screens, sending some to the login screen first when no one is logged in, and
 * on Android 4.3 or later it starts the IBeaconConsumer service. A push notification reaches it as
 * a "PushFlag" extra, in onCreate or onNewIntent, and is passed on to NewsActivity. Each onResume
 * starts UploadTask, which syncs beacon data and stores new marquee and banner data for a later
 * launch. onPause saves the login fields that onCreate and onRestart read back.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class FirstActivity extends Activity implements DialogInterface.OnClickListener {
	// Google Analytics 追蹤用之頁面名稱
	private final String trackerCategory = "主頁";

	// UI控制項宣告
	SlidingDrawer slidingdrawer_firstpage;
	/**
	 * Built once in onCreate and reused for every click; it_accountInformation gets its extras put
	 * again on each click, so values from an earlier click are overwritten, not added to.
	 */
	Intent it_login, it_myfavor, it_brand, it_personal,it_mobilecard, it_shopping , it_news, it_accountInformation, it_about;
	Button btn_login_logout, btn_myfavor, btn_accountinformation;
	TextView textview_about, textview_personal, textview_brand, textview_news,
			textview_mobilecard, textview_shopping, marqueeText;
	RelativeLayout layout;
	ImageView image_banner;
	// Image資訊存放處
	private ArrayList<Integer> bannerSrcL = new ArrayList<Integer>();
	private ArrayList<Integer> bannerSrcM = new ArrayList<Integer>();
	private ArrayList<Integer> bannerSrcS = new ArrayList<Integer>();
	/**
	 * Decoded downloaded banners: entry i is the file banner(i+1).png, so index 0 is banner1.png.
	 */
	private ArrayList<Bitmap> imageCache = new ArrayList<Bitmap>();
	/**
	 * Count read from "data_status" in onCreate. UploadTask writes a new value, but it is read
	 * again only by a later onCreate, so it always matches imageCache for this instance.
	 */
	private int bannerNum=0;
	Dialog dialog;
	Toast tos;
	/**
	 * In-memory login state. onActivityResult, the logout paths and onRestart change it, and
	 * onPause persists it.
	 */
	boolean login_status = false;
	AlertDialog.Builder bluetoothDialog, logoutDialog, exitDialog;// 登出/外出Dialog
	String username = "", password = "", email = "", regDate = "";// 登入個人資訊
	// iBeacon Info
	Activity tempActivity;
	BluetoothAdapter mBluetoothAdapter;
	private BeaconManager beaconManager = BeaconManager
			.getInstanceForApplication(this);
	/**
	 * Static beacon state is shared by every instance of this activity and outlives any one
	 * instance; processLocalNotification and onDestroy reset parts of it.
	 */
	private static Beacon currentBeacon = null;
	/**
	 * Keyed by beacon MAC; processLocalNotification and onDestroy remove entries by key.
	 */
	private static HashMap<String, Beacon> beaconList = new HashMap<String, Beacon>();
	private static ArrayList<Region> regionList = new ArrayList<Region>();
	/**
	 * Maps each full iBeaconId string (UUID_Major_Minor) to the Region built for it in
	 * iBeaconRegister.
	 */
	private static HashMap<String, Region> beaconMacList = new HashMap<String, Region>();
	private static int iBeacon_Count = 0;
	/**
	 * Shared timer that timerTask cancels and nulls after its run count is used up.
	 */
	private static Timer CheckBeaconTimer = null;
	/**
	 * Counter behind the rotating notification id in postNotificationTask; it starts at 1 and is
	 * reset after 1200.
	 */
	private static int iBeacon_NotifyCount = 1;
	private Region region;
	//Progress物件
	private ProgressDialog mLoadingDialog;
	/**
	 * Default notification id used when a notification intent carries no "NOTIFICATION_ID" extra.
	 */
	private static final String TAG = "FirstActivity";
	private static final int NOTIFICATION_ID = 123;
	private NotificationManager notificationManager;
	private static String BeaconInfo;
	
	IntentFilter gcmFilter;
	// gcm
	// Regid, Dialog text,status
	private String regId = "";
	private String registrationStatus = "Not yet registered";
	private String broadcastMessage = "No broadcast message";
	/**
	 * Marquee text cached in "data_status" under "Alltitle"; empty means no text has been
	 * downloaded yet.
	 */
	private String Alltitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		// Every view lookup below must follow setContentView, or findViewById returns null and the
		// listener calls fail.
		setTitle("Sample Plaza");
		// UI控制項初始化與設定監聽事件
		marqueeText = (TextView) findViewById(R.id.textView1);
		
		textview_about = (TextView) findViewById(R.id.textView_About);
		textview_about.setOnClickListener(textviewDoListener);
		
		textview_brand = (TextView) findViewById(R.id.textView_Brand);
		textview_brand.setOnClickListener(textviewDoListener);
		
		textview_mobilecard = (TextView) findViewById(R.id.textView_MobileCard);
		textview_mobilecard.setOnClickListener(textviewDoListener);
		
		textview_shopping = (TextView) findViewById(R.id.textView_Shopping);
		textview_shopping.setOnClickListener(textviewDoListener);
		
		textview_personal = (TextView) findViewById(R.id.textView_Personal);
		textview_personal.setOnClickListener(textviewDoListener);
		
		textview_news = (TextView) findViewById(R.id.textView_News);
		textview_news.setOnClickListener(textviewDoListener);
		
		btn_login_logout = (Button) findViewById(R.id.btn_LoginLogout);
		btn_login_logout.setOnClickListener(btnDoListener);
		
		btn_myfavor = (Button) findViewById(R.id.btn_MyFavor);
		btn_myfavor.setOnClickListener(btnDoListener);
		
		btn_accountinformation = (Button) findViewById(R.id.btn_AccountInfomation);
		btn_accountinformation.setOnClickListener(btnDoListener);
		
		image_banner = (ImageView) findViewById(R.id.imageView_banner);
		// 設定bannerSrc
		bannerSrcL.add(R.drawable.l_banner01);
		bannerSrcL.add(R.drawable.l_banner02);
		bannerSrcL.add(R.drawable.l_banner03);
		bannerSrcM.add(R.drawable.m_banner01);
		bannerSrcM.add(R.drawable.m_banner02);
		bannerSrcM.add(R.drawable.m_banner03);
		bannerSrcS.add(R.drawable.s_banner01);
		bannerSrcS.add(R.drawable.s_banner02);
		bannerSrcS.add(R.drawable.s_banner03);
		// Intent 宣告
		it_login = new Intent(this, LoginActivity.class);
		it_accountInformation = new Intent(this, AccountInformationActivity.class);
		it_myfavor = new Intent(this, MyFavorActivity.class);
		it_brand = new Intent(this, BrandActivity.class);
		it_personal = new Intent(this, PersonalActivity.class);
		it_about = new Intent(this, AboutActivity.class);
		it_mobilecard = new Intent(this, MobileCardActivity.class);
		it_shopping = new Intent(this, ShoppingActivity.class); 
		it_news =new Intent(this,NewsActivity.class);
		logoutDialog = new AlertDialog.Builder(this);

		tempActivity = this;

		// 取得SlidingDrawer物件
		layout = (RelativeLayout) findViewById(R.id.RelativeLayout_drawer);
		slidingdrawer_firstpage = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		// 設定開啟監聽事件處理
		slidingdrawer_firstpage
				.setOnDrawerOpenListener(new DrawerOpenListener(layout,this));
		// 讀取已儲存的登入資料
		SharedPreferences myPref = getSharedPreferences(
				"login_data", MODE_PRIVATE);
		login_status = myPref.getBoolean("登入狀態", false);
		username = myPref.getString("帳號", "");
		password = myPref.getString("密碼", "");
		email = myPref.getString("電子郵件", "");
		regDate = myPref.getString("註冊時間", "");

		// 收尋跑馬燈暫存資料
		SharedPreferences myPref1 = getSharedPreferences(
				"data_status", MODE_PRIVATE);
		// The stored string defaults to "", so the first branch covers both a first launch and an
		// empty download. setSelected(true) is what lets a marquee TextView scroll.
		Alltitle = myPref1.getString("Alltitle","");	
		if(Alltitle.length()==0){
			String content="歡迎光臨示範廣場!! ";
			marqueeText.setText(content+content+content+content+content);
			marqueeText.setSelected(true);
		}else if(Alltitle.length()>0){
			marqueeText.setText(Alltitle);
			marqueeText.setSelected(true);
		}
		// A count above 0 means UploadTask has recorded downloaded banners in an earlier run.
		bannerNum=myPref1.getInt("bannerNum", 0);
		// load data
		if(bannerNum>0){
			String banner_data_path ="banner";//banner資料
			File data_directory = new File(getApplicationContext().getFilesDir(),
					banner_data_path);
			// Cleared so that a re-created activity does not append a second copy of the banners.
			if(imageCache.size()>0){
				imageCache.clear();
			}
			for(int i=0;i<bannerNum;i++){
                String filename = "banner"+String.valueOf(i+1)+".png";
                File image=new File(data_directory, filename);
                // BitmapFactory.decodeFile returns null for a missing or undecodable file, so a
                // null entry can be stored and later shown as no image.
                Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
				imageCache.add(bitmap);
			}
		}
		// 設定UI
		if (login_status == true) {
			btn_login_logout.setBackgroundResource(R.drawable.btn_logout);
		} else {
			btn_login_logout.setBackgroundResource(R.drawable.btn_login);
		}

		// 宣告ibeaconConusmer
		// 判定SDK版本
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
		}
		// 4.3版開始支援iBeacon
		if (version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				// Bind BLE Service
				Intent intent = new Intent(this, IBeaconConsumer.class);
				// startService, unlike binding, keeps the service running apart from this
				// activity's lifecycle.
				startService(intent);
				Log.d("ibeacon", "IBeaconConsumer Service Bind");

			} catch (Exception e) {
				Log.e("TAG_Error", e.toString());
			}
		} else {
			Toast.makeText(this, "您裝置的版本不支援iBeacon相關功能!!", Toast.LENGTH_LONG)
					.show();
		}
		// 自Push點選進入
		if (getIntent().getStringExtra("PushFlag") != null) {
			String PushType = getIntent().getStringExtra("PushFlag");
			if (PushType.compareTo("Local") == 0) {
				processLocalNotification(getIntent());
			} else if (PushType.compareTo("Net") == 0) {
				GCMIntentService.numMessages = 0;
				processNetNotification(getIntent());
			}
		}
		// 宣告GCM GCM Register
		gcmFilter = new IntentFilter();
		// Filter for the "GCM_RECEIVED_ACTION" broadcast; it is only built here.
		gcmFilter.addAction("GCM_RECEIVED_ACTION");
		registerClient();
		// 選項設定是否程式是否背景啟動
		boolean isMoveToBackground = getIntent().getBooleanExtra(
				"isMoveToBackground", false);
		if (isMoveToBackground) {
			moveTaskToBack(true);
		}
	}

	/**
	 * Handles notification taps while an instance already exists. It reads the delivered intent
	 * argument, because getIntent() keeps returning the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getStringExtra("PushFlag") != null) {
			String PushType = intent.getStringExtra("PushFlag");
			if (PushType.compareTo("Local") == 0) {
				processLocalNotification(intent);
			} else if (PushType.compareTo("Net") == 0) {
				GCMIntentService.numMessages = 0;
				processNetNotification(intent);
			}
		}
	}

	// 本地型Push notification
	private void processLocalNotification(Intent intent) {
		String StoreNum = "";
		String Power = "";
		BeaconInfo = "";
		iBeacon_Count = 0;
		String serialnumber = "";
		String couponId="";
		currentBeacon = null;
		if (intent.getStringExtra("StoreNum") != null) {
			StoreNum = intent.getStringExtra("StoreNum");
		}
		if (intent.getStringExtra("Power") != null) {
			Power = intent.getStringExtra("Power");
		}
		
		if (intent.getStringExtra("couponId") != null) {
			couponId = intent.getStringExtra("couponId");
		}

		if (intent.getStringExtra("PushMessage") != null) {

		String	iBeaconID = intent.getStringExtra("PushMessage");

		}

		if (intent.getStringExtra("serialnumber") != null) {

		serialnumber = intent.getStringExtra("serialnumber");

		}


		// The id comes from the tapped notification, so only that notification is cancelled.
		// Without the extra, NOTIFICATION_ID (123) is cancelled.
		if (notificationManager != null) {
			int id = intent.getIntExtra("NOTIFICATION_ID", NOTIFICATION_ID);
			notificationManager.cancel(id);
		}

		// Removes the beaconList entry stored under that MAC. Notifications built by
		// postNotificationTask send "", which removes only an entry with an empty key.
		if (intent.getStringExtra("MAC") != null) {
			String MAC = intent.getStringExtra("MAC");
			beaconList.remove(MAC);
		}
		Intent intent_news = new Intent();
		intent_news.setClass(this, NewsActivity.class);
		// NewsActivity gets PushFlag as a boolean true, not the string "Local"; the source is
		// passed separately in "PushContent".
		intent_news.putExtra("PushFlag", true);
		intent_news.putExtra("PushContent", "Local");
		intent_news.putExtra("StoreNum", StoreNum);
		intent_news.putExtra("Power", Power);
		intent_news.putExtra("serialnumber", serialnumber);
		intent_news.putExtra("couponId", couponId);
		startActivity(intent_news);

	}

	// 網路型Push notification
	private void processNetNotification(Intent intent) {
		String StoreNum = "";
		String serialnumber = "";
		String couponId="";
		if (intent.getStringExtra("StoreNum") != null) {
			StoreNum = intent.getStringExtra("StoreNum");

		}
		if (intent.getStringExtra("serialnumber") != null) {

			serialnumber = intent.getStringExtra("serialnumber");

		}

		if (intent.getStringExtra("couponId") != null) {
			couponId = intent.getStringExtra("couponId");
		}
		
		if (notificationManager != null) {
			int id = intent.getIntExtra("NOTIFICATION_ID", NOTIFICATION_ID);
			notificationManager.cancel(id);
		}
		Intent intent_news = new Intent();
		intent_news.setClass(this, NewsActivity.class);
		intent_news.putExtra("PushFlag", true);
		intent_news.putExtra("PushContent", "Net");
		intent_news.putExtra("StoreNum", StoreNum);
		intent_news.putExtra("serialnumber", serialnumber);
		intent_news.putExtra("couponId", couponId);
		startActivity(intent_news);
	}

	/**
	 * Builds the beacon region list from Config.list_item_ibeacon, loading that list from the
	 * database only when it is empty, and then makes sure the consumer service is running.
	 */
	private void iBeaconRegister() {
		if (Config.list_item_ibeacon.size() == 0) {
			DBAdapter dbHelper = new DBAdapter(this);
			dbHelper.open();
			Cursor cursor = dbHelper.fetchAlliBeaconData();
			cursor.moveToFirst();
			Config.list_item_ibeacon.clear();
			// Moves through the cursor row by row; getCount() of 0 skips the loop, leaving the
			// list empty.
			for (int i = 0; i < cursor.getCount(); i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("rowid",
						cursor.getInt(cursor.getColumnIndex("_id")));
				String bID = cursor.getString(cursor
						.getColumnIndex("iBeaconId"));
				String StoreNum = cursor.getString(cursor
						.getColumnIndex("StoreNum"));
				String StoreName = cursor.getString(cursor
						.getColumnIndex("StoreName"));
				String title = cursor.getString(cursor
						.getColumnIndex("title"));
				String couponId = cursor.getString(cursor
						.getColumnIndex("couponId"));
				item.put("iBeaconId", bID);
				item.put("StoreNum", StoreNum);
				item.put("StoreName", StoreName);
				item.put("title", title);
				item.put("couponId", couponId);
				Log.i("ibeacon", "iBeaconID:" + bID + " StoreNum:" + StoreNum
						+ " StoreName:" + StoreName + " title:" + title
						+ " couponId" + couponId);
				// iBeaconId 格式為 UUID_Major_Minor
				String[] bInfo = bID.split("_");
				if (bInfo != null) {
					if (bInfo.length >= 3) {
						item.put("UUID", bInfo[0]);
						item.put("Major", bInfo[1]);
						item.put("Minor", bInfo[2]);
						Log.i("ibeacon", "UUID:" + bInfo[0] + " Major:"
								+ bInfo[1] + " Minor:" + bInfo[2]);
					}
				}
				Config.list_item_ibeacon.add(item);
				cursor.moveToNext();
			}

			dbHelper.close();
		}
		// 製作iBeacon List
		if (Config.list_item_ibeacon.size() > 0) {
			// Cleared only when there are items, so an empty list leaves the previous regions in
			// place.
			regionList.clear();
		}
		for (int i = 0; i < Config.list_item_ibeacon.size(); i++) {
			String UUID = "";
			int Major = 0;
			int Minor = 0;
			if (Config.list_item_ibeacon.get(i).get("UUID") != null) {
				UUID = (String) Config.list_item_ibeacon.get(i).get("UUID");
			}
			if (Config.list_item_ibeacon.get(i).get("Major") != null) {
				// Integer.valueOf throws NumberFormatException if Major or Minor is not a decimal
				// number, which ends the method.
				Major = Integer.valueOf((String) Config.list_item_ibeacon.get(i)
						.get("Major"));
			}
			if (Config.list_item_ibeacon.get(i).get("Minor") != null) {
				Minor = Integer.valueOf((String) Config.list_item_ibeacon.get(i)
						.get("Minor"));
			}
			// The region's unique id is the list index as a string ("0", "1", …), so ids change if
			// the list order changes.
			Region tempbeacon = new Region(String.valueOf(i),
					Identifier.parse(UUID),
					Identifier.parse(String.valueOf(Major)),
					Identifier.parse(String.valueOf(Minor)));
			regionList.add(tempbeacon);
			beaconMacList.put(
					(String) Config.list_item_ibeacon.get(i).get("iBeaconId"),
					tempbeacon);
		}

		// Guards against starting the service a second time when it is already running.
		if (isMyServiceRunning(IBeaconConsumer.class) == false) {
			// Bind BLE Service
			Intent intent = new Intent(this, IBeaconConsumer.class);
			startService(intent);
			Log.d("ibeacon", "IBeaconConsumer Service Bind");
		} else {
			Log.d("ibeacon", "IBeaconConsumer Service is already Bind");
		}

	}

//判斷Service是否執行中
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	// 更新上傳資訊
	private void updatelogiBeaconDuration(String beaconId) {
		DBAdapter dbHelper = new DBAdapter(this);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchlogiBeaconDatabyiBeaconId(beaconId);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				if (cursor.getString(
						cursor.getColumnIndex("DurationTime"))
						.compareTo("0") == 0) {
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String sStartTime = cursor.getString(cursor
							.getColumnIndex("StartTime"));
					// The current time is formatted and parsed back with the same yyyyMMddHHmmss
					// pattern. This drops milliseconds, so both times are whole seconds in the
					// same zone.
					String sCurrentTime = format.format(Calendar.getInstance()
							.getTime());
					Date dCurrentTime;
					try {
						dCurrentTime = format.parse(sCurrentTime);
						long StartTimeLong = format.parse(sStartTime).getTime();
						long CurrentTimeLong = dCurrentTime.getTime();

						// For example StartTime …100000 and a current time of …100230 differ by
						// 150000 ms, so 150 is stored. A zero or negative difference leaves the
						// row open.
						long Duration = CurrentTimeLong - StartTimeLong;
						if (Duration > 0) {
							long _id = cursor.getInt(cursor
									.getColumnIndex("_id"));
							int mDuration = (int) (Duration / 1000);
							// Update Duration and isComplete
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("DurationTime",
									String.valueOf(mDuration));
							item.put("isComplete", 1);
							dbHelper.updatelogiBeaconData(_id, item);

							Log.d("ibeacon", "Update Duration:" + beaconId
									+ " StartTime:"
									+ String.valueOf(StartTimeLong)
									+ " CurrentTime:"
									+ String.valueOf(CurrentTimeLong)
									+ " Duration:" + String.valueOf(mDuration));
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Stops after the first open row, even if its duration was not positive or its
					// time failed to parse, so any later open rows stay untouched.
					break;
				}
				cursor.moveToNext();
			}
		}
		dbHelper.close();

	}

	/**
	 * Ensures the device holds a GCM registration id and returns true only when one is known by
	 * the end. checkDevice and checkManifest throw on an unsupported device or manifest; the catch
	 * turns that into registrationStatus.
	 */
	public boolean registerClient(){
		boolean registered = false;
		try{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means no registration is stored; an id the push server has not taken is
			// registered again, so that it is sent again. register() delivers its result later
			// through a broadcast, so the id read right after may still be empty or old.
			if (regId.equals("") || !GCMRegistrar.isRegisteredOnServer(this)){
				registrationStatus = "Registering...";
				Log.d("GCM", registrationStatus);
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				regId = GCMRegistrar.getRegistrationId(this);
				if (!regId.equals("")){
					registrationStatus = "Registration Acquired";
					Log.d("GCM", registrationStatus);
					registered = true;
				}
			}else{
				registrationStatus = "Already registered";
				Log.d("GCM", registrationStatus);
				registered = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			registrationStatus = e.getMessage();
		}
		Log.d("GCM", registrationStatus);
		// regId stays "" if an exception came before it was read.
		Log.d("GCM", regId);
		return registered;
		
	}
	//Alert Dialog
	private void showProgressDialog(String content) {
		mLoadingDialog = new ProgressDialog(this, R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
	}
	
	/**
	 * Logout confirmation dialog. The OK button logs out and the cancel button only closes the
	 * dialog.
	 */
	private void showMyDialog(String content){
		dialog=new Dialog(this,R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog);
		//設定Diaog長寬
		Window dialogWindow=dialog.getWindow();
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);
		WindowManager m=getWindowManager();
		Display d=m.getDefaultDisplay();
		Point size=new Point();
		d.getSize(size);
		// Sized from the screen: a 1080×1920 display gives 576 px high (30%) and 972 px wide
		// (90%), at 75% opacity.
		lp.height=(int)(size.y*0.3);
		lp.width=(int)(size.x*0.9);
		lp.alpha=0.75f;
		
		TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
		txt_dialog.setText(content);

		Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_btn_ok);
		btn_dialog_ok.setText("確定");
		btn_dialog_ok.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Signs out at the shop with the account and hashcode still in login_data, then
				// clears the in-memory fields; onPause writes them to login_data.
				new LogoutTask().execute();
				login_status = false;
				btn_login_logout.setBackgroundResource(R.drawable.btn_login);
				username = "";
				password = "";
				email = "";
				regDate = "";
				dialog.cancel();
			}
		});
		
		Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_btn_cancel);
		btn_dialog_cancel.setText("取消");
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	// 從登入Activity，接收回傳參數
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		if (resultCode == RESULT_OK) {
			login_status = true;
			btn_login_logout.setBackgroundResource(R.drawable.btn_logout);
			// 繼承登入返回之參數
			username = it.getStringExtra("帳號");
			password = it.getStringExtra("密碼");
			email = it.getStringExtra("電子郵件");
			regDate = it.getStringExtra("註冊時間");
		}
	}

	// UI: 按鈕監聽事件
	private OnClickListener btnDoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_LoginLogout) {
				if (login_status == false) {
					try {
						startActivityForResult(it_login, 100);
					} catch (Exception e) {
					}
				} else {
						showMyDialog("是否確定要登出");
				}
			}
			else if(v.getId() == R.id.btn_MyFavor){
				if (login_status == false) {
					try {
						startActivityForResult(it_login, 100);
					} catch (Exception e) {
					}
				} else {
					try {
						startActivity(it_myfavor);
					} catch (Exception e) {
					}
				}			
			}
			else if(v.getId() == R.id.btn_AccountInfomation){
				  if (login_status == false) {
					try {
						startActivityForResult(it_login, 100);
					} catch (Exception e) {
					}
				} else {
					try {
						it_accountInformation.putExtra("帳號", username);
						it_accountInformation.putExtra("電子郵件", email);
						// The registration date is passed under "註冊日期", while the preferences
						// store it under "註冊時間".
						it_accountInformation.putExtra("註冊日期", regDate);						
						startActivity(it_accountInformation);
					} catch (Exception e) {
					}
				}			
			}
		}
	};
	
	//Drawer開啟事件處理
	private SlidingDrawer.OnDrawerOpenListener draweropenListener = new SlidingDrawer.OnDrawerOpenListener() {
		
		@Override
		public void onDrawerOpened() {
			ViewGroup.LayoutParams params= layout.getLayoutParams();
			WindowManager m=getWindowManager();
			Display d=m.getDefaultDisplay();
			Point size=new Point();
			d.getSize(size);
			params.height=(int)(size.y*Config.Drawer_heightScale);
	
		}
	};
	
	// UI:文字按鈕監聽事件
	private OnClickListener textviewDoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			slidingdrawer_firstpage.close();
			if (v.getId() == R.id.textView_About) {
				try {
					startActivity(it_about); //關於Activity											
					//Google Analytics UI使用狀況追蹤(textview監聽事件)
					TrackerTag.buttonAction(FirstActivity.this,trackerCategory,"button_press","關於示範廣場");
				} catch (Exception e) {
				}
			} else if (v.getId() == R.id.textView_Brand) {
				try {
					//品牌資訊Activity
					startActivity(it_brand); 
					//Google Analytics UI使用狀況追蹤(textview監聽事件)
					TrackerTag.buttonAction(FirstActivity.this, trackerCategory, "button_press","品牌資訊");
				} catch (Exception e) {
				}
			} else if (v.getId() == R.id.textView_MobileCard) {
				if (login_status == false) { //未登入
					try {
						startActivityForResult(it_login, 100);
					} catch (Exception e) {
					}
				} else { //已登入
					try {
						startActivity(it_mobilecard);
					} catch (Exception e) {
					}
				}
				//Google Analytics UI使用狀況追蹤(textview監聽事件)
				TrackerTag.buttonAction(FirstActivity.this,trackerCategory,"button_press","行動會員卡");
			}else if (v.getId() == R.id.textView_Shopping) {
				try {
					//購物網Activity
					startActivity(it_shopping); 
					//Google Analytics UI使用狀況追蹤(textview監聽事件)
					TrackerTag.buttonAction(FirstActivity.this, trackerCategory, "button_press","購物網");
				} catch (Exception e) {
				}
			}else if (v.getId() == R.id.textView_Personal) {
				if (login_status == false) { //未登入
					try {
						startActivityForResult(it_login, 100);
					} catch (Exception e) {
					}
				} else { //已登入
					try {
						startActivity(it_personal);
					} catch (Exception e) {
					}
				}
				//Google Analytics UI使用狀況追蹤(textview監聽事件)
				TrackerTag.buttonAction(FirstActivity.this,trackerCategory,"button_press","個人專區");
			}else if (v.getId() == R.id.textView_News) {
				try {
					//最新消息Activity
					startActivity(it_news); 
					//Google Analytics UI使用狀況追蹤(textview監聽事件)
					TrackerTag.buttonAction(FirstActivity.this, trackerCategory, "button_press","最新消息");
				} catch (Exception e) {
				}
			}			
		}
	};

	// UI: 對話框監聽事件，登出選項
	private DialogInterface.OnClickListener logoutDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
			
				login_status = false;
				btn_login_logout.setBackgroundResource(R.drawable.btn_login);
				username = "";
				password = "";
				email = "";
				regDate = "";
			}
		}
	};

	private DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// tempActivity is this activity, saved in onCreate, so this finishes the home
				// screen.
				tempActivity.finish();
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		//Google Analytics開始追蹤
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		//Google Analytics停止追蹤
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	
	// 回到畫面時確認藍牙狀態並重新讀取登入資訊
	@Override
	public void onRestart() {
		super.onRestart();
		
		//判斷藍牙是否開啟，如果沒有開啟秀出對話視窗
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth, which falls through to reloading the
		// login data.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == false) { //當藍牙沒有開啟，秀出開啟及放棄按鈕，放棄則關閉程式
			dialog=new Dialog(this,R.style.MyDialog);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.mydialog);
			//設定Diaog長寬
			Window dialogWindow=dialog.getWindow();
			WindowManager.LayoutParams lp=dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.NO_GRAVITY);
			WindowManager m=getWindowManager();
			Display d=m.getDefaultDisplay();
			Point size=new Point();
			d.getSize(size);
			lp.height=(int)(size.y*0.3);
			lp.width=(int)(size.x*0.9);
			lp.alpha=0.75f;
			
			TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
			txt_dialog.setText("偵測到藍芽設定未開啟!!是否要開啟?"+"點選放棄將離開本程式");

			Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_btn_ok);
			btn_dialog_ok.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if (mBluetoothAdapter.isEnabled() == false) {
						// 開啟藍牙
						mBluetoothAdapter.enable();
					}
					dialog.cancel();
				}
			});
			
			Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_btn_cancel);
			btn_dialog_cancel.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// Refusing Bluetooth ends this activity.
					finish();
				}
			});
			dialog.show();
		} else {
			// 讀取登入個人資訊
			SharedPreferences myPref = getSharedPreferences(
					"login_data", MODE_PRIVATE);
			login_status = myPref.getBoolean("登入狀態", false);
			username = myPref.getString("帳號", "");
			password = myPref.getString("密碼", "");
			email = myPref.getString("電子郵件", "");
			regDate = myPref.getString("註冊時間", "");

			// 設定登入按鈕樣式
			if (login_status == true) {
				btn_login_logout.setBackgroundResource(R.drawable.btn_logout);
			} else {
				btn_login_logout.setBackgroundResource(R.drawable.btn_login);
			}
		}
		// 確認drawer
		slidingdrawer_firstpage.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 紀錄個人登入資訊
		SharedPreferences myPref = getSharedPreferences(
				"login_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPref.edit();
		editor.putBoolean("登入狀態", login_status);
		editor.putString("帳號", username);
		editor.putString("密碼", password);
		editor.putString("電子郵件", email);
		editor.putString("註冊時間", regDate);
		// commit writes synchronously, so the values are on disk before the activity can be killed
		// in the background.
		editor.commit();
		// Cancels any shown dialog so that none stays attached after the activity is hidden. A
		// pending logout confirmation is dropped without logging out.
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.cancel();
			}
	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//執行背景上傳網路ECDB
		new UploadTask().execute();
		//執行Google Analytics 追蹤設定
		TrackerTag.initTracker(this, trackerCategory);
		//隨機顯示Banner
		if(bannerNum>0){
			Random random =new Random();
			// nextInt(bannerNum) gives 0 to bannerNum-1; with 3 banners, index 0, 1 or 2 matches
			// banner1.png to banner3.png.
			int index =random.nextInt(bannerNum);
			image_banner.setImageBitmap(imageCache.get(index));	
		}else{
			// The three bundled large banners are chosen from with nextInt(3), matching the three
			// entries added in onCreate.
			int index =new Random().nextInt(3);
			image_banner.setImageResource(bannerSrcL.get(index));	
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Lets the GCM library release what it registered for this context before the activity
		// goes away.
		GCMRegistrar.onDestroy(this);
		// Drops the three configured beacon MACs from the static map and resets the count, so a
		// new instance starts without them.
		beaconList.remove(Config.beaconMAC[0]);
		beaconList.remove(Config.beaconMAC[1]);
		beaconList.remove(Config.beaconMAC[2]);
		iBeacon_Count = 0;
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/* Bluetooth Dialog Onclick */
	@Override
	public void onClick(DialogInterface arg0, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) { // click yes
			if (mBluetoothAdapter.isEnabled() == false) {
				// 開啟藍牙
				mBluetoothAdapter.enable();
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) { // click no
			finish();
		}
	}
	
	// 退出鍵按壓事件(退出應用程式)
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Back shows an exit confirmation and returns true, which keeps the default back
			// action from finishing the activity at once. Other keys go to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog=new Dialog(this,R.style.MyDialog);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.mydialog);
				//設定Diaog長寬
				Window dialogWindow=dialog.getWindow();
				WindowManager.LayoutParams lp=dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.NO_GRAVITY);
				WindowManager m=getWindowManager();
				Display d=m.getDefaultDisplay();
				Point size=new Point();
				d.getSize(size);
				lp.height=(int)(size.y*0.3);
				lp.width=(int)(size.x*0.9);
				lp.alpha=0.75f;
				
				TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
				txt_dialog.setText("確定要退出?");

				Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_btn_ok);
				btn_dialog_ok.setText("確定");
				btn_dialog_ok.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						dialog.cancel();
						finish();
					}
				});
				
				Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_btn_cancel);
				btn_dialog_cancel.setText("取消");
				btn_dialog_cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		// UIAsyncTask for Logout
		private class LogoutTask extends AsyncTask<Void, Void, Void> {

			public LogoutTask() {

			}

			protected void onPreExecute() {
				showProgressDialog("登出中....");
			}

			/**
			 * Task fields are set at construction, before onPreExecute runs, and doInBackground
			 * writes them for onPostExecute to read.
			 */
			boolean network_state_flag = false;
			boolean login_flag = false;
			HashMap<String, Object> result = null;
			
			@Override
			protected Void doInBackground(Void... unused) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					if (mNetworkInfo.isConnected()) {
						network_state_flag = true;
					} else {
						network_state_flag = false;
					}
				} else {
					network_state_flag = false;

				}
				// Without a connection nothing is sent and both flags stay false.
				if (network_state_flag) {
					SharedPreferences myPref = getSharedPreferences("login_data",
							MODE_PRIVATE);

					// Uses the account and hashcode stored in "login_data", not the cleared
					// in-memory fields; hashcode is read here but written elsewhere.
					String username = myPref.getString("帳號", "");
					String hashcode = myPref.getString("hashcode", "");
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("account", username);
					data.put("hashcode", hashcode);
					result = ECAPIService.signoutAPI(data);

					if (result != null) {
						// A "state" of 1 counts as a successful sign-out; any other value or a
						// null result sets login_flag false.
						if ((Integer) result.get("state") == 1) {
							login_flag = true;
						} else {
							login_flag = false;
						}
					} else {
						login_flag = false;
					}
				}
				return null;
			}

			/**
			 * Runs on the UI thread, so the spinner from onPreExecute can be dismissed here. The
			 * sign-out result is not shown to the user.
			 */
			protected void onPostExecute(Void unused) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				if (network_state_flag) {	
					
				}
			}
		}
		
		// UIAsyncTask for Upload Data
		private class UploadTask extends AsyncTask<Void, Void, Void> {

			public UploadTask() {

			}

			protected void onPreExecute() {
				
			}

			boolean network_state_flag = false;
			boolean update_flag = false;
			HashMap<String, Object> result=null;
			
			@Override
			protected Void doInBackground(Void... unused) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					if (mNetworkInfo.isConnected()) {
						network_state_flag = true;
					} else {
						network_state_flag = false;
					}
				} else {
					network_state_flag = false;

				}
				if (network_state_flag) {
					try {
						// The WebServiceUtil calls below use this context, so it is set first.
						WebServiceUtil.setContext(getApplicationContext());
						//互動型Beacon內容上傳
						WebServiceUtil.getlogiBeaconTable();
						
						// The beacon and category refresh below runs only when getUpdateTime
						// returns true. The marquee and banner checks after it run either way.
						update_flag = WebServiceUtil.getUpdateTime();
						if(update_flag){
							SharedPreferences myPref = getSharedPreferences(
									"data_status", MODE_PRIVATE);
							boolean beacon_isNeedUpdate = Config.beaconAdapter.isUpdate(
									myPref, "beacon_isNeedUpdate");
							boolean beaconCat_isNeedUpdate = Config.beaconCatAdapter.isUpdate(
									myPref, "beacon_cat_isNeedUpdate");				
							// 更新catList資訊
							if (beaconCat_isNeedUpdate == true && Config.beaconCatAdapter.saveiBeaconCatInfo2DB()) {
								Config.beaconCatAdapter.Update(myPref, "beacon_cat_isNeedUpdate","UpdateiBeaconCat");
							}
							// update_flag has not changed since the enclosing check, so category
							// items are added whenever this block runs.
							if (update_flag == true) {

								DBAdapter dbHelper = new DBAdapter(FirstActivity.this);
								Config.beaconCatAdapter.addCatItem(dbHelper);
								dbHelper.close();
							}
							//資料庫更新
							if (beacon_isNeedUpdate == true) {
								// update_flag is reused here for the beacon download result; the
								// beacon marker is updated only on success.
								update_flag = WebServiceUtil.getiBeaconInfo();
								if (update_flag == true) {
									SharedPreferences myPref1 = getSharedPreferences(
											"data_status",
											MODE_PRIVATE);
									Config.beaconAdapter.Update(myPref,
											"beacon_isNeedUpdate","UpdateiBeacon");
									DBAdapter dbHelper = new DBAdapter(FirstActivity.this);
									
									DBAdapter dbHelper2 = new DBAdapter(FirstActivity.this);
									dbHelper.open();
									dbHelper2.open();

									Cursor cursor = dbHelper.fetchAlliBeaconData();
									cursor.moveToFirst();
									// The cached beacon list is rebuilt from the database the same
									// way as in iBeaconRegister, so the restarted service sees the
									// new beacons.
									Config.list_item_ibeacon.clear();
									for (int i = 0; i < cursor.getCount(); i++) {
										HashMap<String, Object> item = new HashMap<String, Object>();
										item.put("rowid", cursor.getInt(cursor
												.getColumnIndex("_id")));
										String bID = cursor.getString(cursor
												.getColumnIndex("iBeaconId"));
										String StoreNum = cursor.getString(cursor
												.getColumnIndex("StoreNum"));
										String StoreName = cursor.getString(cursor
												.getColumnIndex("StoreName"));
										String title = cursor.getString(cursor
												.getColumnIndex("title"));
										String couponId = cursor.getString(cursor
												.getColumnIndex("couponId"));
										item.put("iBeaconId", bID);
										item.put("StoreNum", StoreNum);
										item.put("StoreName", StoreName);
										item.put("title", title);
										item.put("couponId", couponId);
										Log.i("ibeacon",
												"iBeaconID:" + bID + " StoreNum:"
														+ StoreNum + " StoreName:"
														+ StoreName + " title:" + title
														+ " couponId" + couponId);

										String[] bInfo = bID.split("_");
										if (bInfo != null) {
											if (bInfo.length >= 3) {
												item.put("UUID", bInfo[0]);
												item.put("Major", bInfo[1]);
												item.put("Minor", bInfo[2]);
												Log.i("ibeacon","UUID:" + bInfo[0]+ " Major:"+ bInfo[1]+ " Minor:"+ bInfo[2]);
											}
										}
										Config.list_item_ibeacon.add(item);
										cursor.moveToNext();
									}
									cursor.close();
									dbHelper.close();
									dbHelper2.close();

									// 重新啟動iBeacon服務
									IBeaconConsumer.reStartService(FirstActivity.this);
								}							
							}
						}
						
						// get data update flag
						SharedPreferences myPref = getApplicationContext().getSharedPreferences(
								"data_status", MODE_PRIVATE);
						String marquee_update = myPref.getString(
								"marquee_update", "0");

						// Day stamps are formatted in the device's zone as yyyyMMdd. The stored
						// stamp and today are parsed with the same format, so their difference is
						// whole days. One day later gives 86,400,000 ms, which is greater than 0, so
						// an update is due.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
						String Currenttime = format.format(Calendar.getInstance(
								TimeZone.getTimeZone("GMT+8")).getTime());
						Log.d("update","marquee_update!!:"+marquee_update+":"+myPref.getBoolean("marquee_isNeedUpdate", false));
						Date previousDate, CurrentDate;
						long previousLong = 0;
						long CurrentLong = 0;
						boolean marquee_isNeedUpdate = false;
						// The default "0" means no stamp was ever stored, so the first sync always
						// downloads.
						if (marquee_update.compareTo("0") == 0) {
							// first running
							marquee_isNeedUpdate = true;
							Log.i("update", "marquee_update0:"+marquee_update+" Currenttime:"+Currenttime);
						} else {
							try {										
								previousDate = format.parse(marquee_update);
								CurrentDate = format.parse(Currenttime);
								previousLong = previousDate.getTime();
								CurrentLong = CurrentDate.getTime();
								if (CurrentLong - previousLong > 0) {
									marquee_isNeedUpdate = true;
									Log.d("update", "marquee_update1:"+Currenttime+" previousLong:"+String.valueOf(previousLong)+" CurrentLong:"+String.valueOf(CurrentLong));
								} else {
									marquee_isNeedUpdate = false;
									Log.d("update", "marquee_update2:"+Currenttime+" previousLong:"+String.valueOf(previousLong)+" CurrentLong:"+String.valueOf(CurrentLong));
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						
						//開啟跑馬燈更新(此資料存放於SharedPreference)
						if (marquee_isNeedUpdate) {
							// 從網路更新資料
							String result = ECAPIService
									.getArticlesListAPI(getApplicationContext());
							// Only a non-empty result replaces "Alltitle", so a failed download
							// keeps the old marquee text that onCreate shows.
							if (result != null) {
								if(result.length()>0){
									SharedPreferences.Editor editor = myPref.edit();
									editor.putString("Alltitle", result);
									editor.commit();
								}
							}
						}
						
						boolean banner_isNeedUpdate = false;
						String banner_update= myPref.getString(
								"banner_update", "0");
						Log.d("update","banner_update!!:"+banner_update+":"+myPref.getBoolean("banner_isNeedUpdate", false));

						// Same day-stamp rule as the marquee, read from "banner_update".
						if (banner_update.compareTo("0") == 0) {
							// first running
							banner_isNeedUpdate = true;
							Log.i("update", "banner_update0:"+banner_update+" Currenttime:"+Currenttime);
						} else {
							try {										
								previousDate = format.parse(banner_update);
								CurrentDate = format.parse(Currenttime);
								previousLong = previousDate.getTime();
								CurrentLong = CurrentDate.getTime();
								if (CurrentLong - previousLong > 0) {
									banner_isNeedUpdate = true;
									Log.d("update", "banner_update1:"+Currenttime+" previousLong:"+String.valueOf(previousLong)+" CurrentLong:"+String.valueOf(CurrentLong));
								} else {
									banner_isNeedUpdate = false;
									Log.d("update", "banner_update2:"+Currenttime+" previousLong:"+String.valueOf(previousLong)+" CurrentLong:"+String.valueOf(CurrentLong));
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						if (banner_isNeedUpdate) {
							// 從網路更新資料
							HashMap<String,Object> resultList  = ECAPIService
									.getAlbumListAPI(getApplicationContext());
							if (resultList != null) {
									SharedPreferences.Editor editor = myPref.edit();
									// Only the count is stored here. A later onCreate decodes that
									// many files, banner1.png up to bannerN.png, from the app's
									// files/banner folder.
									editor.putInt("bannerNum", (Integer)resultList.get("length"));
									editor.commit();
							}
						}
						
					}  catch (Exception e) {
						Log.e("TAG_Error", e.toString());
					}
				}
				return null;
			}

			protected void onPostExecute(Void unused) {

			}
		}

		// Download UIAsyncTask
		private class downloadImageTask extends AsyncTask<Void, Void, Void> {
			ArrayList<HashMap<String, Object>> ibeacon_coupon = null;

			public downloadImageTask(
					ArrayList<HashMap<String, Object>> ibeacon_coupon) {
				this.ibeacon_coupon = ibeacon_coupon;

			}

			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... unused) {
				// 下載優惠券圖片
				if (ibeacon_coupon != null) {
					if (ibeacon_coupon.size() > 0) {
						WebServiceUtil.setContext(getApplicationContext());
						WebServiceUtil.getCouponImage(ibeacon_coupon);
					}
				}
				return null;
			}

			protected void onPostExecute(Void unused) {

			}
		}

		/**
		 * Decides whether to post a coupon notification for a beacon: it finds the coupon locally
		 * or on the server, skips it while an open visit exists for that coupon, and then posts
		 * the notification and logs the visit on the UI thread.
		 */
		private class postNotificationTask extends AsyncTask<Void, Void, Void> {
			String couponTitle = "";
			String serialnumber = "";
			String storename = "";
			String couponId = "";
			Boolean pushFlag=false;
			String storenum = "";
			HashMap<String, String> Info = null;
			ArrayList<HashMap<String, Object>> ibeacon_coupon = null;
			String beaconID;
			Region ibeacon;
			public postNotificationTask(HashMap<String, String> Info,
					Region ibeacon) {
				this.Info = Info;
				// With a null Info, beaconID stays null and couponId stays "", so the local lookup
				// below uses "".
				if (this.Info != null) {
					beaconID = this.Info.get("iBeaconId");
					couponId = this.Info.get("couponId");
				}
				this.ibeacon = ibeacon;

			}

			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... unused) {
				
				DBAdapter dbHelper = new DBAdapter(FirstActivity.this);
				dbHelper.open();
				// A local coupon row is used first; the server is asked only when there is none.
				Cursor cursor = dbHelper.fetchU1DatabyCouponId(couponId);		
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					serialnumber = cursor.getString(cursor
							.getColumnIndex("serialnumber"));
					storename = cursor.getString(cursor
							.getColumnIndex("StoreName"));
					couponTitle = cursor.getString(cursor
							.getColumnIndex("title"));
					couponId = cursor.getString(cursor
							.getColumnIndex("couponId"));
					pushFlag = true;
					dbHelper.close();
				}else{
					dbHelper.close();
					// 本地無資料時從網路取得優惠券
					WebServiceUtil.setContext(getApplicationContext());
					// Takes only the first coupon the server returns for this beacon.
					ibeacon_coupon = WebServiceUtil.getAllCoupon(beaconID);					
					if(ibeacon_coupon != null){
						if(ibeacon_coupon.size()>0){
							serialnumber = (String) ibeacon_coupon.get(0).get("serialnumber");
							storename = (String) ibeacon_coupon.get(0).get("StoreName");
							couponTitle = (String) ibeacon_coupon.get(0).get("title");
							couponId = (String) ibeacon_coupon.get(0).get("couponId");
							pushFlag = true;
						}
					}
				}
				cursor.close();
				if(pushFlag){
					// 若同一優惠券尚有未完成的紀錄則不重複推播
					DBAdapter dbHelper1 = new DBAdapter(FirstActivity.this);
					dbHelper1.open();
					cursor = dbHelper1
							.fetchlogiBeaconDatabyCouponId(couponId);
					// A log row whose DurationTime is "0" is an unfinished visit for this coupon,
					// and it stops the push. Finished rows are only logged.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						for (int i = 0; i < cursor.getCount(); i++) {
							if (cursor
									.getString(
											cursor.getColumnIndex("DurationTime"))
									.compareTo("0") == 0) {
								pushFlag = false;
								Log.d("ibeacon",
										"DupiBeaconId:" + beaconID 
										+" couponId:" + couponId
										+" serialnumber:"
												+ serialnumber
												+" StartTimer:" + cursor.getString(cursor
														.getColumnIndex("StartTime"))
												+" DeviceId:" + cursor.getString(cursor
														.getColumnIndex("DeviceId"))
												+" DurationTime:" + cursor.getString(cursor
														.getColumnIndex("DurationTime"))
												+" isComplete:" + cursor.getString(cursor
														.getColumnIndex("isComplete"))
												+" isUploaded:" + cursor.getString(cursor
														.getColumnIndex("isUploaded")
														
														));
								
								break;
								
							}else {
								
								Log.d("ibeacon",
										"InfoiBeaconId:" + beaconID 
										+" couponId:" + couponId
										+" serialnumber:"
												+ serialnumber
												+" StartTimer:" + cursor.getString(cursor
														.getColumnIndex("StartTime"))
												+" DeviceId:" + cursor.getString(cursor
														.getColumnIndex("DeviceId"))
												+" DurationTime:" + cursor.getString(cursor
														.getColumnIndex("DurationTime"))
												+" isComplete:" + cursor.getString(cursor
														.getColumnIndex("isComplete"))
												+" isUploaded:" + cursor.getString(cursor
														.getColumnIndex("isUploaded")
														
														));
								
							}
							cursor.moveToNext();
						}
					} else {
						pushFlag = true;

					}
					cursor.close();
					dbHelper1.close();
				}
				
				return null;
			}

			/**
			 * Runs on the UI thread after doInBackground, so the visit is logged and the
			 * notification posted only when pushFlag stayed true.
			 */
			protected void onPostExecute(Void unused) {
				if (pushFlag == true) {
					WebServiceUtil.setContext(getApplicationContext());
					WebServiceUtil.LogiBeaconInfo(beaconID,serialnumber,couponId);
					NotificationCompat.Builder notification = new NotificationCompat.Builder(
							FirstActivity.this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(storename + " 好康優惠來囉!!")
							.setContentText(couponTitle).setAutoCancel(true);

					// Tapping re-enters this activity with PushFlag "Local", which
					// processLocalNotification forwards to NewsActivity.
					Intent notifyIntent = new Intent(FirstActivity.this,
							FirstActivity.class);
					notifyIntent.putExtra("PushFlag", "Local");
					notifyIntent.putExtra("PushMessage", beaconID);
					notifyIntent.putExtra("StoreNum", storenum);
					notifyIntent.putExtra("serialnumber", serialnumber);
					notifyIntent.putExtra("couponId", couponId);
					DecimalFormat df = new DecimalFormat("0.000000");
					notifyIntent.putExtra("Power", "");
					// 通知ID於1~3之間輪替
					int id = (iBeacon_NotifyCount % 3) + 1;
					iBeacon_NotifyCount++;
					if(iBeacon_NotifyCount>1200) iBeacon_NotifyCount=1;
					notifyIntent.putExtra("NOTIFICATION_ID", id);
					notifyIntent.putExtra("MAC", "");
					// The id is also the request code, and FLAG_UPDATE_CURRENT makes a reused id
					// replace the earlier intent's extras.
					PendingIntent resultPendingIntent = PendingIntent
							.getActivities(FirstActivity.this, id,
									new Intent[] { notifyIntent },
									PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) FirstActivity.this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notif = notification.build();

					// The defaults are OR-ed in after build so that sound and vibration are added
					// to any defaults already set.
					notif.defaults |= Notification.DEFAULT_SOUND;
					notif.defaults |= Notification.DEFAULT_VIBRATE;

					mNotificationManager.notify(id, notif);
					// Only a coupon list fetched from the server is set, so images are downloaded
					// only for coupons that came from the network.
					if(ibeacon_coupon!=null){
						if(ibeacon_coupon.size()>0){

							new downloadImageTask(
									ibeacon_coupon).execute();
						}
					}

				}

			}
		}

		/**
		 * Clears the static currentBeacon after it has been present for 11 runs: count rises from
		 * 0 to 10 over ten runs, and the eleventh run cancels and nulls CheckBeaconTimer. Runs
		 * while no beacon is set do not count.
		 */
		public class timerTask extends TimerTask {
			int count = 0;

			public void run() {
				if (currentBeacon != null) {
					if (count >= 10) {
						if (CheckBeaconTimer != null) {
							CheckBeaconTimer.cancel();
							CheckBeaconTimer = null;
						}
						currentBeacon = null;
					} else {
						count++;
					}
				}

			}

		}
		/**
		 * Scheduled check that posts a coupon notification only if the beacon is still marked
		 * "enter" in Config.ibeaconEnteredInfo when the timer fires.
		 */
		public class timerTask2 extends TimerTask {
			String beaconID = "";
			Beacon tempBeacon = null;
			HashMap<String, String> Info = null;
			Region tempRegion=null;
			/**
			 * This constructor stores the Beacon and leaves tempRegion null, so
			 * postNotificationTask then receives a null region.
			 */
			public timerTask2(HashMap<String, String> Info, Beacon beacon) {
				this.Info = Info;
				if (Info != null)
					beaconID = Info.get("iBeaconId");
				tempBeacon = beacon;

			}
			public timerTask2(HashMap<String, String> Info, Region region) {
				this.Info = Info;
				if (Info != null)
					beaconID = Info.get("iBeaconId");
				tempRegion = region;
			}
			public void run() {
				// A beacon missing from the map, or marked anything other than "enter", posts
				// nothing.
				if (Config.ibeaconEnteredInfo.get(beaconID) != null) {
					if (Config.ibeaconEnteredInfo.get(beaconID).compareTo(
							"enter") == 0) {
						if (Info != null) {
							new postNotificationTask(
									Info, tempRegion).execute();
						}
					}

				}
			}
		}

}
