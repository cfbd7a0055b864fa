/*
 * Shows three tabbed lists in one ListView: shopping-site news ("Net"), U1 coupons ("U1") and
 * online DM flyers ("DM"). Each tab's rows are read from SQLite through DBAdapter into an
 * ArrayList of HashMaps and drawn by that tab's own BaseAdapter. The tab buttons and startup
 * launch AsyncTasks that download new data through WebServiceUtil in the background, but only when
 * a "data_status" SharedPreferences flag says an update is needed and the network is connected. On
 * the UI thread, each task then rebuilds its list and adapter and puts them in the shared
 * ListView. The current_selection string records which tab is showing and decides where item
 * clicks go. When the screen is opened from a push with PushFlag set, the U1 tab is forced and the
 * matching coupon's detail screen is opened; thumbnails are decoded off the UI thread into per-tab
 * bitmap caches.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class NewsActivity extends Activity
{
	/**
	 * 由推播開啟此頁時為true
	 */
	private boolean PushFlag=false;
	/**
	 * 是否已登入
	 */
	boolean login_status=false;
	/**
	 * Tab indicator images. The tab handlers, the push paths and onCreate each leave exactly one
	 * of them VISIBLE, and it always matches the tab whose button has the buttonstyle_news1
	 * background.
	 */
	ImageView image_Net,image_U1,image_DM;
	/**
	 * Holds the dialog most recently built by showMyDialog so that its OK button listener can
	 * cancel it. Each showMyDialog call replaces this reference.
	 */
	Dialog dialog;
	/**
	 * 頂端按鈕
	 */
	Button btn_back,btn_backtofirst,btn_net,btn_U1,btn_DM,btn_myfavor,btn_accountinformation;
	/**
	 * 下方主選單
	 */
	SlidingDrawer slidingdrawer_news;
	LinearLayout llnews;
	/**
	 * Drawer-area layout. onCreate passes it to DrawerOpenListener, and draweropenListener resizes
	 * it when the drawer opens.
	 */
	RelativeLayout layout;
	/**
	 * Each name below is a subdirectory of the app's internal files directory, and onCreate
	 * creates any that are missing. The image loaders read thumbnails from the Net, U1 and DM
	 * directories. addToFavor copies U1 image files into the Favor directory under the same
	 * filenames.
	 */
	private static final String Net_data_path = "Net";
	private File Netdata_directory;
	private static final String U1_data_path = "U1";
	private File U1data_directory;
	private static final String Favor_data_path = "Favor";
	private File Favordata_directory;
	private static final String DM_data_path = "DM";
	private File DMdata_directory;
	/**
	 * listview顯示
	 */
	ListView listview_news;
	/**
	 * 購物網範例資料
	 */
	private static final String[] storeLogo_Net={"","","","","","","",""};
	private static final String[] storeTitle_Net = {
		"伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折",
		"伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折"
	};
	private static final String[] storeTime_Net={
		"2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31",
		"2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31"
	};
	
	/**
	 * 線上DM範例資料
	 */
	private static final String[] storeLogo_DM={"","","","","","","",""};
	/**
	 * makeData walks these DM arrays in step using the index range of storeLogo_DM, so all three
	 * must keep the same length (eight entries each). storeTime_DM supplies both the start and the
	 * end day of each sample row.
	 */
	private static final String[] storeTitle_DM = {
		"五月馨情","年中慶","五月馨情","年中慶",
		"五月馨情","年中慶","五月馨情","年中慶"
	};
	private static final String[] storeTime_DM={
		"2014-05-01","2014-05-31","2014-05-01","2014-05-31",
		"2014-05-01","2014-05-31","2014-05-01","2014-05-31"
	};
	
	
	/**
	 * U1好康範例資料
	 */
	private static final String[] storeLogo_U1 = {"","","","","","","",""};
	/*
	 * 是否過期
	 */
	private static final Boolean[] storeExpired_U1={false,false,true,false,
													false,true,true,false};
	private static final String[] storeTitle_U1 = {
		"伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折",
		"伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折","伯朗咖啡拿鐵第二杯8折"
	};
	private static final String[] storeSubTitle_U1={
		"伯朗咖啡館","伯朗咖啡館","伯朗咖啡館","伯朗咖啡館",
		"伯朗咖啡館","伯朗咖啡館","伯朗咖啡館","伯朗咖啡館"
	};
	private static final String[] storeTime_U1={
		"2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31",
		"2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31","2014/05/01~2014/05/31"
	};
	/**
	 * 設定buttonlistener，切換分頁或跳至新頁
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener()
	{
		// Every tap closes the bottom drawer before dispatching on the view id. A tab button does
		// nothing when its tab is already current, so repeated taps do not restart loading or log
		// another tracker event.
		public void onClick(View v)
		{
			slidingdrawer_news.close();
			// The back and back-to-first buttons both finish this screen. They differ only in the
			// result code handed back to the caller: RESULT_CANCELED here and RESULT_OK below.
			if(v.getId()==R.id.btn_NewsBack)
			{
				// 設置回傳值，將result帶回呼叫端
				setResult(RESULT_CANCELED);
				// 結束目前的Activity
				finish();
				
			}
			else if(v.getId()==R.id.btn_NewsBackToFirst)
			{
				setResult(RESULT_OK);
				finish();
			}
			else if(v.getId()==R.id.btn_NewsNet)
			{
				// compareTo returns 0 only for an equal string, so the restyle and reload below
				// run only when the user switches here from another tab. The selected button gets
				// the buttonstyle_news1 background and white text; the other two are reset to
				// buttonstyle_news and btn_font.
				if(current_selection.compareTo("Net")!=0)
				{
					btn_net.setBackgroundResource(R.drawable.buttonstyle_news1);
					btn_U1.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_DM.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_net.setTextColor(getResources().getColor(R.color.white));
					btn_U1.setTextColor(getResources().getColor(R.color.btn_font));
					btn_DM.setTextColor(getResources().getColor(R.color.btn_font));
					image_Net.setVisibility(View.VISIBLE);
					image_U1.setVisibility(View.INVISIBLE);
					image_DM.setVisibility(View.INVISIBLE);
					// The adapter built by the last load is shown at once, and the task then
					// replaces it with a freshly built one. The task is kept in the updateTask
					// field, which is what lets onDestroy cancel it.
					listview_news.setAdapter(adapter_Net);
					current_selection="Net";
					updateTask=new UpdateNewsTask();
					updateTask.execute();
					TrackerTag.buttonAction(NewsActivity.this, "最新消息", "category_press","慶城購物網");
				}
			}
			else if(v.getId()==R.id.btn_NewsU1Card)
			{
				if(current_selection.compareTo("U1")!=0)
				{
					btn_net.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_U1.setBackgroundResource(R.drawable.buttonstyle_news1);
					btn_DM.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_net.setTextColor(getResources().getColor(R.color.btn_font));
					btn_U1.setTextColor(getResources().getColor(R.color.white));
					btn_DM.setTextColor(getResources().getColor(R.color.btn_font));
					image_Net.setVisibility(View.INVISIBLE);
					image_U1.setVisibility(View.VISIBLE);
					image_DM.setVisibility(View.INVISIBLE);
					listview_news.setAdapter(adapter_U1);
					current_selection="U1";
					// Unlike the Net task, this task is held only in a local variable, so
					// onDestroy does not cancel it.
					UpdateU1Task u1Task=new UpdateU1Task();
					u1Task.execute();
					TrackerTag.buttonAction(NewsActivity.this, "最新消息", "category_press","U1好康");
				}
			
			}
			else if(v.getId()==R.id.btn_NewsDM)
			{
				if(current_selection.compareTo("DM")!=0)
				{
					btn_net.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_U1.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_DM.setBackgroundResource(R.drawable.buttonstyle_news1);
					btn_net.setTextColor(getResources().getColor(R.color.btn_font));
					btn_U1.setTextColor(getResources().getColor(R.color.btn_font));
					btn_DM.setTextColor(getResources().getColor(R.color.white));
					image_Net.setVisibility(View.INVISIBLE);
					image_U1.setVisibility(View.INVISIBLE);
					image_DM.setVisibility(View.VISIBLE);
					listview_news.setAdapter(adapter_DM);
					current_selection="DM";
					UpdateDMTask dmTask=new UpdateDMTask();
					dmTask.execute();
					TrackerTag.buttonAction(NewsActivity.this, "最新消息", "category_press","線上DM");
				}
			}
			else if(v.getId()==R.id.btn_MyFavor_news)
			{
				// login_status is read once in onCreate. Without a stored login, both this button
				// and the account button open LoginActivity with request code 100, and
				// onActivityResult finishes this screen if the login screen returns RESULT_OK.
				if(login_status==false)
				{
					startActivityForResult(it,100);
				}
				else
				{
					// When logged in, favorites and account info are started without a result, so
					// coming back from them does not trigger the finish logic in onActivityResult.
					startActivity(it_myfavor);
				}
				
			}
			else if(v.getId()==R.id.btn_AccountInfomation_news)
			{
				if(login_status==false)
				{
					startActivityForResult(it,100);
				}
				else
				{
					startActivity(it_accountInformation);
				}
				
			}
		}
	};
	/**
	 * 設定listener，點開進入新Activity
	 */
	private AdapterView.OnItemClickListener ItemDoListener = new AdapterView.OnItemClickListener()
	{
		// Routes the click by current_selection. Each adapter holds the same ArrayList object as
		// its list_item field, which is only cleared and refilled and never reassigned, so
		// position indexes the row shown on screen.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			if(current_selection.compareTo("Net")==0)
			{
				// rowid is the row's SQLite _id. Request codes are 100 for Net, 101 for U1 and 102
				// for DM, and onActivityResult finishes this activity when any of them returns
				// RESULT_OK.
				it_net.putExtra("rowid", (Integer)list_item_Net.get(position).get("rowid"));
				TrackerTag.buttonAction(NewsActivity.this, "最新消息", "item_press","慶城購物網_"+list_item_Net.get(position).get("title"));
				startActivityForResult(it_net,100);
			}
			else if(current_selection.compareTo("U1")==0)
			{

				// A coupon whose isUsed is 1 ignores taps; MyAdapter_U1 draws the used badge over
				// those rows. Any other isUsed value opens the detail screen.
				if(((Integer)list_item_U1.get(position).get("isUsed"))!=1)
				{
					// it_u1 is reused for every launch, and putExtra replaces the rowid left by
					// the previous launch.
					it_u1.putExtra("rowid", (Integer)list_item_U1.get(position).get("rowid"));
					TrackerTag.buttonAction(NewsActivity.this, "最新消息", "item_press","U1好康_"+list_item_U1.get(position).get("title"));
					startActivityForResult(it_u1,101);
				}
			
			}
			else if(current_selection.compareTo("DM")==0)
			{
				it_DM.putExtra("rowid", (Integer)list_item_DM.get(position).get("rowid"));
				TrackerTag.buttonAction(NewsActivity.this, "最新消息", "item_press","線上DM_"+list_item_DM.get(position).get("title"));
				startActivityForResult(it_DM,102);
			}
			
		}
	};

	/**
	 * 滑出選單時調整layout高度
	 */
	private SlidingDrawer.OnDrawerOpenListener draweropenListener = new SlidingDrawer.OnDrawerOpenListener()
	{
		// Sets the drawer area to a fixed height of 150 pixels, the unit that LayoutParams.height
		// uses, whenever the drawer opens.
		public void onDrawerOpened()
		{
			layout.getLayoutParams().height=150;
		}
	};

	/**
	 * Intents are created once in onCreate and reused. Extras added before each launch overwrite
	 * earlier values under the same key.
	 */
	Intent it_net;
	Intent it_u1;
	Intent it_DM;
	Intent it_accountInformation,it_myfavor,it;
	/**
	 * Shared cursor field, reassigned by every task's onPostExecute and by onResume. All those
	 * callers run on the UI thread, so they never touch it at the same time.
	 */
	private Cursor cursor;
	
	/**
	 * Each adapter stays null until some load builds it, and every reload of its tab replaces it
	 * with a new adapter.
	 */
	private MyAdapter_DM adapter_DM;
	private MyAdapter_Net adapter_Net;
	private MyAdapter_U1 adapter_U1;
	/**
	 * Holds "Net", "U1" or "DM". onCreate starts it at "Net", and the tab buttons and load tasks
	 * update it whenever they change the ListView's adapter.
	 */
	String current_selection;
	/**
	 * 列表資料與縮圖快取
	 */
	ArrayList<HashMap<String,Object>> list_item_Net=new ArrayList<HashMap<String,Object>>();
	/**
	 * Bitmap caches keyed by the bare thumbnail filename, one per tab. Nothing in this class
	 * removes entries, so a decoded thumbnail is kept for the life of the activity.
	 */
	HashMap< String,Bitmap> imageCache_U1=new HashMap< String,Bitmap>();
	HashMap< String,Bitmap> imageCache_Net=new HashMap< String,Bitmap>();
	HashMap< String,Bitmap> imageCache_DM=new HashMap< String,Bitmap>();
	ArrayList<HashMap<String,Object>> list_item_DM=new ArrayList<HashMap<String,Object>>();
	ArrayList<HashMap<String,Object>> list_item_U1=new ArrayList<HashMap<String,Object>>();
	/**
	 * 從sqlite讀取所有資料，依目前分頁顯示
	 */
	private class UpdateDBTask extends AsyncTask<Void,Void,Void>
	{
		/**
		 * Loads all three tabs in one pass. doInBackground is empty, so every query below runs in
		 * onPostExecute on the UI thread.
		 */
		public UpdateDBTask()
		{
		}
		protected void onPreExecute()
		{
		}
		protected Void doInBackground(Void... unused)
		{
			return null;
		}
		protected void onPostExecute(Void unused)
		{
			// One DBAdapter connection serves all three queries and the push lookup, and it is
			// closed only after the last cursor is used.
			DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
			dbHelper.open();
			
			cursor=dbHelper.fetchAllNetData();
			// moveToFirst followed by getCount iterations of moveToNext reads each row exactly
			// once. An empty table gives zero iterations and leaves the list empty.
			cursor.moveToFirst();
			list_item_Net.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
				item.put("content",cursor.getString(cursor.getColumnIndex("content")));
				item.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
				item.put("picUrl",cursor.getString(cursor.getColumnIndex("picUrl")));
				item.put("thumbnail",cursor.getString(cursor.getColumnIndex("thumbnail")));
				item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
				list_item_Net.add(item);
				cursor.moveToNext();
			}
			// list_item_Net is set at declaration and never reassigned, so this check passes and a
			// new adapter is always built.
			if(list_item_Net!=null)
			{
				adapter_Net=new MyAdapter_Net(NewsActivity.this,list_item_Net,"Net");
			}
			
			cursor=dbHelper.fetchAllU1Data();
			cursor.moveToFirst();
			list_item_U1.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
				item.put("content",cursor.getString(cursor.getColumnIndex("content")));
				item.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
				item.put("picUrl",cursor.getString(cursor.getColumnIndex("picUrl")));
				item.put("thumbnail",cursor.getString(cursor.getColumnIndex("thumbnail")));
				item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
				// U1 rows also carry the serial number, serial picture, store and status flags.
				// Favorites, sharing and the used badge read these later.
				item.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
				item.put("snPic",cursor.getString(cursor.getColumnIndex("snPic")));
				item.put("StoreName",cursor.getString(cursor.getColumnIndex("StoreName")));
				item.put("StoreNum",cursor.getString(cursor.getColumnIndex("StoreNum")));
				item.put("isAddFavor",cursor.getInt(cursor.getColumnIndex("isAddFavor")));
				item.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));
				item.put("isGetFromBeacon",cursor.getInt(cursor.getColumnIndex("isGetFromBeacon")));
				item.put("isHidden",cursor.getInt(cursor.getColumnIndex("isHidden")));
				list_item_U1.add(item);
				cursor.moveToNext();
			}
			if(list_item_U1!=null)
			{
				adapter_U1=new MyAdapter_U1(NewsActivity.this,list_item_U1);
			}
			
			cursor=dbHelper.fetchAllDMData();
			cursor.moveToFirst();
			list_item_DM.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
				// DM rows have different columns from Net and U1: DMPicName and NumOfDM replace
				// the content and picture fields.
				item.put("DMPicName",cursor.getString(cursor.getColumnIndex("DMPicName")));
				item.put("NumOfDM",cursor.getInt(cursor.getColumnIndex("NumOfDM")));
				item.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
				list_item_DM.add(item);
				cursor.moveToNext();
			}
			if(list_item_DM!=null)
			{
				adapter_DM=new MyAdapter_DM(NewsActivity.this,list_item_DM);
			}
			
			// Closes a loading dialog that another task's onPreExecute may still be showing.
			if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
				mLoadingDialog.dismiss();
			
			// When PushFlag is true, the code needs a PushContent extra: getStringExtra returns
			// null for a missing key, and compareTo on null would throw. "Local" and "Net" both
			// force the U1 tab.
			if(getIntent().getBooleanExtra("PushFlag", false))
			{
				if(getIntent().getStringExtra("PushContent").compareTo("Local")==0
						||getIntent().getStringExtra("PushContent").compareTo("Net")==0)
				{
					listview_news.setAdapter(adapter_U1);
					current_selection="U1";
					btn_net.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_U1.setBackgroundResource(R.drawable.buttonstyle_news1);
					btn_DM.setBackgroundResource(R.drawable.buttonstyle_news);
					btn_net.setTextColor(getResources().getColor(R.color.btn_font));
					btn_U1.setTextColor(getResources().getColor(R.color.white));
					btn_DM.setTextColor(getResources().getColor(R.color.btn_font));
					image_Net.setVisibility(View.INVISIBLE);
					image_U1.setVisibility(View.VISIBLE);
					image_DM.setVisibility(View.INVISIBLE);
					String couponId=getIntent().getStringExtra("couponId");
					// The coupon detail screen opens only when couponId matches a row. With zero
					// rows the U1 list stays on screen.
					cursor = dbHelper.fetchU1DatabyCouponId(couponId);
					if(cursor.getCount()>0)
					{
						cursor.moveToFirst();
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						it_u1.putExtra("rowid", id);
						startActivityForResult(it_u1,101);
					}
				}
			}
			else if(current_selection.compareTo("Net")==0)
			{
				listview_news.setAdapter(adapter_Net);
				current_selection="Net";
			}
			else if(current_selection.compareTo("U1")==0)
			{
				listview_news.setAdapter(adapter_U1);
				current_selection="U1";
			}
			else if(current_selection.compareTo("DM")==0)
			{
				listview_news.setAdapter(adapter_DM);
				current_selection="DM";
			}
			dbHelper.close();
		}
	}
	/**
	 * 下載更新網路上資料至sqlite中，完成後再顯示內容至adapter中。
	 */
	private class UpdateTask extends AsyncTask<Void,Void,Void> 
	{
		/**
		 * Startup task for a launch that is not from a push. It checks connectivity and, if
		 * connected, calls WebServiceUtil.getUpdateTime in the background; afterwards it always
		 * chains to UpdateNewsTask.
		 */
		ArrayList<HashMap<String,Object>> list_item_temp=null;
		boolean update_flag=false;
		boolean network_state_flag=true;
		public UpdateTask()
		{
		}
		protected void onPreExecute()
		{		
		}
		protected Void doInBackground(Void... unused)
		{
			// 檢查網路是否正常		
			ConnectivityManager mConnectivityManager = (ConnectivityManager) NewsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);				
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();				
			// The network counts as up only when an active network exists and reports that it is
			// connected. A null active network counts as offline.
			if(mNetworkInfo!=null)
			{
				if(mNetworkInfo.isConnected())
					network_state_flag=true;
				else
					network_state_flag=false;
			}
			else
				network_state_flag=false;
			if(network_state_flag)
			{				
				// WebServiceUtil is given the application context rather than the activity, then
				// the update-time request runs.
				WebServiceUtil.setContext(NewsActivity.this.getApplicationContext());				
				update_flag=WebServiceUtil.getUpdateTime();
			}	
			return null;
		}
		/**
		 * The loading dialog is dismissed on both paths. The following UpdateNewsTask is kept in
		 * the updateTask field so onDestroy can cancel it.
		 */
		protected void onPostExecute(Void unused)
		{
			if(network_state_flag==true)
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			else
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			updateTask=new UpdateNewsTask();
			updateTask.execute();
		}
	}
	/**
	 * 下載Coupon
	 */
	private class UpdateU1Task extends AsyncTask<Void,Void,Void> 
	{
		ArrayList<HashMap<String,Object>> list_item_temp=null;
		boolean update_flag=false;
		boolean network_state_flag=true;	
		public UpdateU1Task()
		{
		}
		/**
		 * onPreExecute runs on the UI thread, so the progress dialog can be shown here. It appears
		 * only when coupon_isNeedUpdate is true; a missing key reads as false.
		 */
		protected void onPreExecute()
		{		
			// 顯示進度條樣式對話框
			SharedPreferences settings=getSharedPreferences("data_status",Context.MODE_PRIVATE);
			boolean isNeedUpdate=settings.getBoolean("coupon_isNeedUpdate",false);
			if(isNeedUpdate)
				showProgressDialog("更新U1好康資料中....");
		}
		protected Void doInBackground(Void... unused)
		{
			// 檢查網路是否正常
			SharedPreferences settings=getSharedPreferences("data_status",Context.MODE_PRIVATE);
			// The flag is read again on the background thread. With it false, no network check or
			// download happens, and onPostExecute just reloads what is already in the database.
			boolean isNeedUpdate=settings.getBoolean("coupon_isNeedUpdate",false);
			if(isNeedUpdate)
			{
				ConnectivityManager mConnectivityManager = (ConnectivityManager) NewsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);				
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();				
				if(mNetworkInfo!=null)
				{
					if(mNetworkInfo.isConnected())
					{
						network_state_flag=true;
					}
					else
						network_state_flag=false;
				}
				else
					network_state_flag=false;
				if(network_state_flag)
				{				
					WebServiceUtil.setContext(NewsActivity.this.getApplicationContext());				
					// The flag is cleared only when getAllCoupon reports success. A failed
					// download or an offline device leaves it true, so the next opening of the U1
					// tab tries again.
					update_flag=WebServiceUtil.getAllCoupon();
					if(update_flag)
					{
						//update完成
						SharedPreferences myPref1 = getSharedPreferences("data_status",Context.MODE_PRIVATE);			     
						SharedPreferences.Editor editor = myPref1.edit();			     
					     editor.putBoolean("coupon_isNeedUpdate",false);
					     // commit writes synchronously, which is acceptable here because this runs
					     // on the background thread.
					     editor.commit();
					}
				}
			}
			return null;
		}
		/**
		 * Rebuilds the U1 list from the database whether or not a download happened, so coupons
		 * already stored still show when offline.
		 */
		protected void onPostExecute(Void unused)
		{
			DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
			dbHelper.open();
		     
			cursor=dbHelper.fetchAllU1Data();
			cursor.moveToFirst();
			list_item_U1.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				// end_day is kept in a local so the expiry check below can use it. A null end_day
				// is never checked and counts as not expired.
				String end_day=cursor.getString(cursor.getColumnIndex("end_day"));
				item.put("end_day",end_day);
				item.put("content",cursor.getString(cursor.getColumnIndex("content")));
				item.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
				item.put("picUrl",cursor.getString(cursor.getColumnIndex("picUrl")));
				item.put("thumbnail",cursor.getString(cursor.getColumnIndex("thumbnail")));
				item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
				item.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
				item.put("snPic",cursor.getString(cursor.getColumnIndex("snPic")));
				item.put("StoreName",cursor.getString(cursor.getColumnIndex("StoreName")));
				item.put("StoreNum",cursor.getString(cursor.getColumnIndex("StoreNum")));
				item.put("isAddFavor",cursor.getInt(cursor.getColumnIndex("isAddFavor")));
				item.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));
				item.put("isGetFromBeacon",cursor.getInt(cursor.getColumnIndex("isGetFromBeacon")));
				item.put("isHidden",cursor.getInt(cursor.getColumnIndex("isHidden")));
				// Expired coupons are deleted from the database and left out of the list. For
				// example, with an end_day of 2014-05-31, a current date of 2014-05-31 keeps the
				// coupon and 2014-06-01 deletes it; see CheckExpired.
				boolean isExpired=false;
				if(end_day!=null)
				{
					isExpired=CheckExpired(end_day);
				}
				if(isExpired==true)//過期
				{
					long rowid=(int)cursor.getInt(cursor.getColumnIndex("_id"));
					dbHelper.deleteU1Data(rowid);
					
				}
				else//沒有過期
				{
					// Filter for coupons that are not expired. isGetFromBeacon 1 is always shown;
					// isGetFromBeacon 0 is shown only when isHidden is 0; any other
					// isGetFromBeacon value is left out. onResume and UpdateU1byCouponIdTask use
					// the same rule.
					int isHidden=cursor.getInt(cursor.getColumnIndex("isHidden"));
					int isGetFromBeacon=cursor.getInt(cursor.getColumnIndex("isGetFromBeacon"));
					if(isGetFromBeacon==1)
					{
						list_item_U1.add(item);
					}
					else if((isGetFromBeacon==0)&&(isHidden==0))
					{
						list_item_U1.add(item);
					}
				}
				
				cursor.moveToNext();
			}
			cursor.close();
			
			// The check always passes because the field is never null. When the task completes,
			// the list and current_selection are set to U1.
			if(list_item_U1!=null)
			{
				adapter_U1=new MyAdapter_U1(NewsActivity.this,list_item_U1);
				listview_news.setAdapter(adapter_U1);
				current_selection="U1";
			}	
			if(network_state_flag==true)
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			else
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			
			// If opened from a push, restyles the tabs to U1 and opens the coupon's detail screen,
			// but only when its isUsed is 0. A used coupon is only logged. An isUsed value other
			// than 0 or 1 opens nothing and logs nothing.
			PushFlag=getIntent().getBooleanExtra("PushFlag", false);
			//由推播開啟時顯示該優惠券
			if(PushFlag&&(getIntent().getStringExtra("PushContent").compareTo("Local")==0
					||getIntent().getStringExtra("PushContent").compareTo("Net")==0))
			{
				listview_news.setAdapter(adapter_U1);
				current_selection="U1";
				btn_net.setBackgroundResource(R.drawable.buttonstyle_news);
				btn_U1.setBackgroundResource(R.drawable.buttonstyle_news1);
				btn_DM.setBackgroundResource(R.drawable.buttonstyle_news);
				btn_net.setTextColor(getResources().getColor(R.color.btn_font));
				btn_U1.setTextColor(getResources().getColor(R.color.white));
				btn_DM.setTextColor(getResources().getColor(R.color.btn_font));
				image_Net.setVisibility(View.INVISIBLE);
				image_U1.setVisibility(View.VISIBLE);
				image_DM.setVisibility(View.INVISIBLE);
				String couponId=getIntent().getStringExtra("couponId");
				cursor = dbHelper.fetchU1DatabyCouponId(couponId);
				if(cursor.getCount()>0)
				{
					cursor.moveToFirst();
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int isUsed=cursor.getInt(cursor.getColumnIndex("isUsed"));
					if(isUsed==0)
					{
						it_u1.putExtra("rowid", id);
						startActivityForResult(it_u1,101);
					}
					else if(isUsed==1)
					{
						Log.d("ibeacon","this coupon is used , no show");
					}
					
					// Writing the extra into getIntent() changes the activity's stored intent, so
					// later reads of PushFlag return false and the detail screen is not reopened.
					// Both the flag and the field are cleared only when the coupon was found.
					getIntent().putExtra("PushFlag", false);
					PushFlag=false;
				}
				cursor.close();
			}
			dbHelper.close();
		}
	}
	/**
	 * 下載購物網資料
	 */
	private class UpdateNewsTask extends AsyncTask<Void,Void,Void> 
	{
		ArrayList<HashMap<String,Object>> list_item_temp=null;
		boolean update_flag=false;
		boolean network_state_flag=true;
		
		public UpdateNewsTask()
		{
		}
		
		/**
		 * Same pattern as UpdateU1Task, gated by the news_isNeedUpdate flag and calling
		 * getAllNews. The flag is cleared only on a successful download.
		 */
		protected void onPreExecute()
		{		
			// 顯示進度條樣式對話框
			SharedPreferences settings=getSharedPreferences("data_status",Context.MODE_PRIVATE);
			boolean isNeedUpdate=settings.getBoolean("news_isNeedUpdate",false);
			if(isNeedUpdate)
				showProgressDialog("更新購物網資料中....");
		}
		protected Void doInBackground(Void... unused)
		{
			// 檢查網路是否正常
			SharedPreferences settings=getSharedPreferences("data_status",Context.MODE_PRIVATE);
			boolean isNeedUpdate=settings.getBoolean("news_isNeedUpdate",false);
			if(isNeedUpdate)
			{
				ConnectivityManager mConnectivityManager = (ConnectivityManager) NewsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);				
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();				
				if(mNetworkInfo!=null)
				{
					if(mNetworkInfo.isConnected())
					{
						network_state_flag=true;
					}
					else
						network_state_flag=false;
				}
				else
					network_state_flag=false;
				if(network_state_flag)
				{				
					WebServiceUtil.setContext(NewsActivity.this.getApplicationContext());				
					update_flag=WebServiceUtil.getAllNews();
					if(update_flag)
					{
						//update完成
						SharedPreferences myPref1 = getSharedPreferences("data_status",Context.MODE_PRIVATE);			     
						SharedPreferences.Editor editor = myPref1.edit();			     
					     editor.putBoolean("news_isNeedUpdate",false);
					     editor.commit();
					}
				}
			}
			return null;
		}
		protected void onPostExecute(Void unused)
		{
			// Both the cursor and the database are closed before the adapter is touched, because
			// the adapter reads only the copied HashMaps.
			DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
			dbHelper.open();
		  
			cursor=dbHelper.fetchAllNetData();
			cursor.moveToFirst();
			list_item_Net.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
				item.put("content",cursor.getString(cursor.getColumnIndex("content")));
				item.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
				item.put("picUrl",cursor.getString(cursor.getColumnIndex("picUrl")));
				item.put("thumbnail",cursor.getString(cursor.getColumnIndex("thumbnail")));
				item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
				list_item_Net.add(item);
				cursor.moveToNext();
			}
			cursor.close();
			dbHelper.close();
			
			if(list_item_Net!=null)
			{
				// When this task completes, it puts the Net adapter in the ListView and sets
				// current_selection to Net.
				adapter_Net=new MyAdapter_Net(NewsActivity.this,list_item_Net,"Net");
				listview_news.setAdapter(adapter_Net);
				current_selection="Net";
			}	
			if(network_state_flag==true)
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			else
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			
		}
	}
	private class UpdateDMTask extends AsyncTask<Void,Void,Void> 
	{
		ArrayList<HashMap<String,Object>> list_item_temp=null;
		boolean update_flag=false;
		boolean network_state_flag=true;
		/**
		 * Unlike the other load tasks, the flag is read once in onPreExecute and kept in this
		 * field. onPreExecute finishes before doInBackground starts, so the background thread sees
		 * the value.
		 */
		boolean dm_isNeedUpdate=false;
		public UpdateDMTask()
		{
		}
		
		protected void onPreExecute()
		{		
			// 顯示進度條樣式對話框
			SharedPreferences settings=getSharedPreferences("data_status",Context.MODE_PRIVATE);
			dm_isNeedUpdate=settings.getBoolean("dm_isNeedUpdate",false);
			if(dm_isNeedUpdate)
				showProgressDialog("更新線上DM資料中....");
		}
		protected Void doInBackground(Void... unused)
		{
			// 檢查網路是否正常
			if(dm_isNeedUpdate)
			{
				ConnectivityManager mConnectivityManager = (ConnectivityManager) NewsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);				
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();				
				if(mNetworkInfo!=null)
				{
					if(mNetworkInfo.isConnected())
					{
						network_state_flag=true;
					}
					else
						network_state_flag=false;
				}
				else
					network_state_flag=false;
				if(network_state_flag)
				{				
					WebServiceUtil.setContext(NewsActivity.this.getApplicationContext());				
					// getAllDM runs only when the flag is set and the network is connected. On
					// success, dm_isNeedUpdate is cleared so later visits skip the download.
					update_flag=WebServiceUtil.getAllDM();
					if(update_flag)
					{
						//update完成
						SharedPreferences myPref1 = getSharedPreferences("data_status",Context.MODE_PRIVATE);			     
						SharedPreferences.Editor editor = myPref1.edit();			     
					     editor.putBoolean("dm_isNeedUpdate",false);
					     editor.commit();
					}
				}
			}
			return null;
		}
		protected void onPostExecute(Void unused)
		{
			// Rebuilds the DM list from the database, then puts the DM adapter in the ListView and
			// sets current_selection to DM.
			DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
			dbHelper.open();
		     
			cursor=dbHelper.fetchAllDMData();
			cursor.moveToFirst();
			list_item_DM.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
				item.put("DMPicName",cursor.getString(cursor.getColumnIndex("DMPicName")));
				item.put("NumOfDM",cursor.getInt(cursor.getColumnIndex("NumOfDM")));
				item.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
				list_item_DM.add(item);
				// Debug log of each DM row's id and thumbnail filename.
				Log.d("TAG","DM data: id:"+String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))+" thumbnail:"+cursor.getString(cursor.getColumnIndex("thumbnail")));
				cursor.moveToNext();
			}
			cursor.close();
			dbHelper.close();
			
			if(list_item_DM!=null)
			{
				adapter_DM=new MyAdapter_DM(NewsActivity.this,list_item_DM);
				listview_news.setAdapter(adapter_DM);
				current_selection="DM";
			}	
			if(network_state_flag==true)
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			else
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			
		}
	}
	class ItemButton_Click implements View.OnClickListener
	{
		/**
		 * getView builds a new listener for each bind, so this position always refers to the row
		 * the button is currently drawn on. It indexes list_item_U1, the same list the U1 adapter
		 * shows.
		 */
		private int position;
		ItemButton_Click(int pos) 
		{ 
			position = pos; // 取得目前 Button 於在 ListView 的第幾個項目
		}
		@Override
		public void onClick(View v)
		{
			// The favorite button calls markAsFavor and the share button calls shareToFb. Each
			// first logs and sends a tracker event carrying the coupon title.
			if(v.getId()==R.id.btn_newsU1Favor)
			{
				Log.e("Tracker_tag","收藏2_"+list_item_U1.get(position).get("title"));
				TrackerTag.buttonAction(NewsActivity.this, "最新消息", "item_press","外層收藏_"+list_item_U1.get(position).get("title"));
				markAsFavor(position);
			}
			else if(v.getId()==R.id.btn_newsU1Share)
			{
				Log.e("Tracker_tag","分享_"+list_item_U1.get(position).get("title"));
				TrackerTag.buttonAction(NewsActivity.this, "最新消息", "item_press","分享_"+list_item_U1.get(position).get("title"));
				shareToFb(position);
			}
		}
	}
	/**
	 * Facebook SDK lifecycle helper. It is created in onCreate, and every lifecycle callback below
	 * forwards to it so that a pending share dialog can report its result through
	 * onActivityResult.
	 */
	private UiLifecycleHelper uiHelper;
	private void shareToFb(int position)
	{
		String link="http://203.0.113.10/apps/u1go/index.html";
		// The caption joins the coupon dates with "~", for example "2014-05-01" and "2014-05-31"
		// give "2014-05-01~2014-05-31". The picture is the coupon's remote thumbnailUrl, not the
		// local file.
		String caption=(String)list_item_U1.get(position).get("start_day")+"~"+(String)list_item_U1.get(position).get("end_day");
		String picture=(String)list_item_U1.get(position).get("thumbnailUrl");
		String name=(String)list_item_U1.get(position).get("title");
		String description=(String)list_item_U1.get(position).get("content");
		
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			.setName(name).setLink(link).setPicture(picture).setDescription(description).setCaption(caption).build();
		// present() shows the share dialog. Its pending call is handed to uiHelper, which matches
		// the result when onActivityResult arrives.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}
	/**
	 * Only sets isAddFavor on the U1 row, in memory and in the database; it does not write the
	 * favorites table. A value of 1 shows the duplicate message, 0 saves and shows the saved
	 * message, and any other value does nothing.
	 */
	private void markAsFavor(int position)
	{
		DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
     	dbHelper.open();
     	if((int)list_item_U1.get(position).get("isAddFavor")==1)
     	{
     		showMyDialog("重複收藏");
     	}
     	else if((int)list_item_U1.get(position).get("isAddFavor")==0)
     	{
     		// The in-memory row is updated along with the database. updateU1Data receives a map
     		// that holds only isAddFavor.
     		list_item_U1.get(position).put("isAddFavor",1);
     		HashMap<String,Object> item=new HashMap<String,Object>();
     		item.put("isAddFavor",1);
     		dbHelper.updateU1Data((int)list_item_U1.get(position).get("rowid"), item);
     		showMyDialog("已收藏至我的最愛");
     	}
     	dbHelper.close();
	}
	/**
	 * Checks the favorites table by serial number first. A match sets the U1 row's isAddFavor to
	 * 1, so the check below then reports a duplicate instead of inserting the coupon twice.
	 */
	private void addToFavor(int position)
	{
		DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
     	dbHelper.open();
     	String serial=(String)list_item_U1.get(position).get("serialnumber");
     	Cursor cursor=dbHelper.fetchFavorDatabySerialnumber(serial);
     	if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			list_item_U1.get(position).put("isAddFavor", 1);
			HashMap<String,Object> item=new HashMap<String,Object>();
			item.put("isAddFavor", 1);
			dbHelper.updateU1Data((int)list_item_U1.get(position).get("rowid"), item);
		}
     	if((int)list_item_U1.get(position).get("isAddFavor")==1)
     	{
     		showMyDialog("重複收藏");
     	}
     	else if((int)list_item_U1.get(position).get("isAddFavor")==0)
     	{
     		// Copies the coupon's fields into a new favorites record. Each image file that is
     		// present (pic, thumbnail, snPic) is copied from the U1 directory into the Favor
     		// directory under the same filename.
     		HashMap<String,Object> item_add=new HashMap<String,Object>();
     		item_add.put("title",list_item_U1.get(position).get("title"));
     		item_add.put("start_day",list_item_U1.get(position).get("start_day"));
     		item_add.put("end_day",list_item_U1.get(position).get("end_day"));
     		item_add.put("content",list_item_U1.get(position).get("content"));
     		if(list_item_U1.get(position).get("pic")!=null)
     		{
     			item_add.put("picUrl",list_item_U1.get(position).get("picUrl"));
     			item_add.put("pic",list_item_U1.get(position).get("pic"));
     			File src_file=new File(U1data_directory,(String)list_item_U1.get(position).get("pic"));
				File dest_file=new File(Favordata_directory,(String)list_item_U1.get(position).get("pic"));
				FileOperate.copyFile(src_file.getPath(),dest_file.getPath());
     		}
     		if(list_item_U1.get(position).get("thumbnail")!=null)
     		{
     			item_add.put("thumbnailUrl",list_item_U1.get(position).get("thumbnailUrl"));
     			item_add.put("thumbnail",list_item_U1.get(position).get("thumbnail"));
     			File src_file=new File(U1data_directory,(String)list_item_U1.get(position).get("thumbnail"));
				File dest_file=new File(Favordata_directory,(String)list_item_U1.get(position).get("thumbnail"));
				FileOperate.copyFile(src_file.getPath(),dest_file.getPath());
     		}
     		item_add.put("serialnumber",list_item_U1.get(position).get("serialnumber"));
     		if(list_item_U1.get(position).get("snPic")!=null)
     		{
     			item_add.put("snPic", list_item_U1.get(position).get("snPic"));
     			File src_file=new File(U1data_directory,(String)list_item_U1.get(position).get("snPic"));
				File dest_file=new File(Favordata_directory,(String)list_item_U1.get(position).get("snPic"));
				FileOperate.copyFile(src_file.getPath(),dest_file.getPath());
     		}
     		item_add.put("StoreName",list_item_U1.get(position).get("StoreName"));
     		item_add.put("StoreNum",list_item_U1.get(position).get("StoreNum"));
     		item_add.put("isAddFavor",1);
     		item_add.put("isUsed", list_item_U1.get(position).get("isUsed"));

     		// The favorites record is inserted before the U1 row is flagged, and then the saved
     		// message is shown.
     		dbHelper.insertRecordToFavorTable(item_add);
     		list_item_U1.get(position).put("isAddFavor",1);
     		HashMap<String,Object> item=new HashMap<String,Object>();
     		item.put("isAddFavor",1);
     		dbHelper.updateU1Data((int)list_item_U1.get(position).get("rowid"), item);
     		showMyDialog("已收藏至我的最愛");
     	}
     	dbHelper.close();
	}
	/**
	 * Caches a U1 row's child views in the row's tag so recycled rows skip findViewById. loader
	 * holds the most recent thumbnail loader started for that row.
	 */
	public final class ViewHolder_U1 
	{  
		public Button btn_share;
		public Button btn_favor;
		public ImageView store_logo;
		public ImageView store_expired;
		public TextView store_time;
		public TextView store_title;
		public TextView store_subtitle;
		public MyImageLoader loader;
	}
	public static class ViewHolder_Net 
	{  
		public ImageView store_logo;
		public TextView store_title;
		public TextView store_time;
		public MyDMImageLoader loader;
	}
	/**
	 * The item click listener and button listeners read rows straight from the list fields by
	 * position, not through getItem or getItemId.
	 */
	public class MyAdapter_U1 extends BaseAdapter 
	{  
	    private LayoutInflater mInflater;
	    private ArrayList<HashMap<String,Object>> list_item;

	    public MyAdapter_U1(Context context,ArrayList<HashMap<String,Object>> items)
	    {  
	        this.mInflater = LayoutInflater.from(context);
	        list_item=items;
	    }
	        
	        public int getCount() 
	        { 
	            return list_item.size(); 
	        }  
	        
	        public Object getItem(int arg0) 
	        {  
	            return null;
	        }  
	        
	        public long getItemId(int arg0) 
	        {  
	            return 0;  
	        }  
	        
	        public boolean areAllItemsEnabled () 
	        {  
	            return true;  
	        }
	        
	        public boolean isEnabled (int position) 
	        {  
	            return true;  
	        }
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {  
	            ViewHolder_U1 holder=null;  
	            // A view is inflated and its children looked up only when the ListView has no
	            // recycled view to offer. A recycled view brings its holder in its tag.
	            if (convertView == null) 
	            {    
	      
	                holder=new ViewHolder_U1();   
	                convertView = mInflater.inflate(R.layout.mylistview_news_u1, null);
	                holder.store_logo=(ImageView)convertView.findViewById(R.id.imageView_newU1);
	                holder.store_expired=(ImageView)convertView.findViewById(R.id.imageView_newU1_expired);
	                holder.store_title = (TextView)convertView.findViewById(R.id.list_text_newsU1Title);
	                holder.store_subtitle= (TextView)convertView.findViewById(R.id.list_text_newsU1subTitle);
	                holder.store_time = (TextView)convertView.findViewById(R.id.list_text_newsU1Time);
	                holder.btn_share=(Button)convertView.findViewById(R.id.btn_newsU1Share);
	                holder.btn_favor= (Button)convertView.findViewById(R.id.btn_newsU1Favor);
	                
	                convertView.setTag(holder);  
	            }
	            else 
	            {
	                holder = (ViewHolder_U1)convertView.getTag();
	            }
	            // The listeners are replaced on every bind so a recycled row's buttons act on the
	            // new position rather than the row it showed before.
	            holder.btn_share.setOnClickListener(new ItemButton_Click(position));
	            holder.btn_favor.setOnClickListener(new ItemButton_Click(position));
	            // Alternates row colors. Odd positions get brand_item_bg and even ones get
	            // brand_item_bg1, so position 3 gets brand_item_bg and position 4 gets
	            // brand_item_bg1.
	            if(position%2==1)
	                convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg));
	            else
	            	convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg1));
				if(holder.store_logo!=null)
				{
					// Each bind starts a new loader, which takes the bitmap from imageCache_U1 or
					// decodes it from the U1 directory off the UI thread, then sets the image.
					holder.loader = new MyImageLoader(list_item.get(position),holder.store_logo,U1data_directory);
					holder.loader.execute();
					
				}
	         
	            // The badge is explicitly hidden for coupons that are not used, so a recycled row
	            // does not keep the used badge from an earlier coupon.
	            if((int)list_item.get(position).get("isUsed")==1)
	            {
	            	holder.store_expired.setImageResource(R.drawable.pic_used);
	            	holder.store_expired.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	            	holder.store_expired.setVisibility(View.INVISIBLE);
	            }
	        
	            holder.store_title.setText((String) list_item.get(position).get("title"));
	            // Marks the text as selected, which marquee scrolling needs if the layout sets
	            // that ellipsize mode for long titles and store names.
	            holder.store_title.setSelected(true);
	            holder.store_subtitle.setText((String) list_item.get(position).get("StoreName"));
	            holder.store_subtitle.setSelected(true);
	            String period=(String)list_item.get(position).get("start_day")+"~"+(String)list_item.get(position).get("end_day");
	            holder.store_time.setText(period);
	            return convertView;  
	        }  
	    }  
	/**
	 * Src, either "Net" or "DM", chooses the image directory and the cache for thumbnails. With
	 * any other value no loader starts and the logo is left as it was.
	 */
	public class MyAdapter_Net extends BaseAdapter 
	{  
	    private LayoutInflater mInflater;
	    private ArrayList<HashMap<String,Object>> list_item; 
	    private String Src;

	    public MyAdapter_Net(Context context,ArrayList<HashMap<String,Object>> items,String Src) 
	    {  
	        this.mInflater = LayoutInflater.from(context);
	        list_item=items;
	        this.Src=Src;
	    }
	        public int getCount() 
	            { return list_item.size(); }  
	          
	            public Object getItem(int arg0) {  
	                return null; 
	            }  
	          
	            public long getItemId(int arg0) {  
	                return 0;  
	            }  
	          
	            public View getView(int position, View convertView, ViewGroup parent) 
	            {  
					ViewHolder_Net holder=null;
					if (convertView == null) 
					{         
						holder=new ViewHolder_Net();    
						convertView = mInflater.inflate(R.layout.mylistview_news_net, null);
						holder.store_logo=(ImageView)convertView.findViewById(R.id.imageView_newNet);
						holder.store_title = (TextView)convertView.findViewById(R.id.list_text_newsNetTitle);
						holder.store_time = (TextView)convertView.findViewById(R.id.list_text_newsNetTime);
			         
						convertView.setTag(holder);  
					}
					else 
					{
						holder = (ViewHolder_Net)convertView.getTag();
					}
					if(position%2==1)
						convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg));
					else
						convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg1));
					
	                if (holder.store_logo!=null) 
					{
	                	if(Src.compareTo("Net")==0)
	                	{
	                		holder.loader=new MyDMImageLoader(list_item.get(position),holder.store_logo,Netdata_directory,"Net");
	                		holder.loader.execute();
	                	}
	                	else if(Src.compareTo("DM")==0)
	                	{
	                		holder.loader=new MyDMImageLoader(list_item.get(position),holder.store_logo,DMdata_directory,"DM");
	                		holder.loader.execute();
	                	}
				         
					}
	                
					holder.store_title.setText((String) list_item.get(position).get("title"));
					holder.store_title.setSelected(true);
					String period=(String)list_item.get(position).get("start_day")+"~"+(String)list_item.get(position).get("end_day");
					holder.store_time.setText(period);
					return convertView;
	            }  
	    } 
	/**
	 * Uses the same row layout and holder as the Net adapter, but always loads thumbnails from the
	 * DM directory into the DM cache.
	 */
	public class MyAdapter_DM extends BaseAdapter 
	{
	    private LayoutInflater mInflater;
	    private ArrayList<HashMap<String,Object>> list_item; 

	    public MyAdapter_DM(Context context,ArrayList<HashMap<String,Object>> items) 
	    {  
	        this.mInflater = LayoutInflater.from(context);
	        list_item=items;
	    }
	    
	        public int getCount() 
	            { return list_item.size(); }  
	          
	            public Object getItem(int arg0) {  
	                return null; 
	            }  
	          
	            public long getItemId(int arg0) {  
	                return 0;  
	            }  
	          
	            public View getView(int position, View convertView, ViewGroup parent) 
	            {  
					ViewHolder_Net holder=null;
					if (convertView == null) 
					{         
						holder=new ViewHolder_Net();    
						convertView = mInflater.inflate(R.layout.mylistview_news_net, null);
						holder.store_logo=(ImageView)convertView.findViewById(R.id.imageView_newNet);
						holder.store_title = (TextView)convertView.findViewById(R.id.list_text_newsNetTitle);
						holder.store_time = (TextView)convertView.findViewById(R.id.list_text_newsNetTime);
			         
						convertView.setTag(holder);  
					}
					else 
					{
						holder = (ViewHolder_Net)convertView.getTag();
					}
					if(position%2==1)
						convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg));
					else
						convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg1));
					
					if (holder.store_logo!=null) 
					{
						holder.loader=new MyDMImageLoader(list_item.get(position),holder.store_logo,DMdata_directory,"DM");
						holder.loader.execute();
					}
				         
					holder.store_title.setText((String) list_item.get(position).get("title"));
					holder.store_title.setSelected(true);
					String period=(String)list_item.get(position).get("start_day")+"~"+(String)list_item.get(position).get("end_day");
					holder.store_time.setText(period);
					return convertView;
	            }  
	    }  
	
	/**
	 * 以AsyncTask載入縮圖
	 */
	
	public class MyImageLoader extends AsyncTask<Void, Void, Void>
	{
		private boolean cancel=false;
		private ImageView img;
		private Bitmap bitmap;
		private HashMap<String,Object> item;
		private File image_dir,image;
		private String filename;
		private Uri uri;
		
		/**
		 * item is the row map whose "thumbnail" names a file in image_dir. img is the view that
		 * receives the bitmap.
		 */
		public MyImageLoader(HashMap<String,Object> item,ImageView img,File image_dir)
		{
			this.img=img;
			this.item=item;
			this.image_dir=image_dir;
		}
		public void cancel() 
		{
			cancel=true;
		}	
		
		protected Void doInBackground(Void... params) 
		{
			
			// Rows with a null or empty thumbnail skip loading, and onPostExecute clears the image
			// for them.
			if(((String)item.get("thumbnail")!=null)&&((String)item.get("thumbnail")).compareTo("")!=0)
			{
				filename=(String)item.get("thumbnail");
				// U1 thumbnails are cached in imageCache_U1 under the bare filename. Each decoded
				// bitmap is requested at 292 by 208.
				if(imageCache_U1.containsKey(filename))
				{
					bitmap=imageCache_U1.get(filename);
				}
				else
				{
					image=new File(image_dir, filename);
					uri=Uri.fromFile(image);
					// On a cache miss, the file is decoded at the requested 292 by 208 and stored.
					// Later binds of any row with the same filename then reuse the result without
					// decoding again.
					bitmap=ImageProcess.getBitmap(uri,NewsActivity.this,292,208);
					imageCache_U1.put(filename, bitmap);	
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// The thumbnail check is repeated on the UI thread. Rows without a thumbnail get their
			// image cleared, so a recycled view does not show the previous row's picture.
			if(((String)item.get("thumbnail")!=null)&&((String)item.get("thumbnail")).compareTo("")!=0)
			{
				img.setImageBitmap(bitmap);
			}
			else
			{
				img.setImageBitmap(null);
			}
		}
	}
	public class MyDMImageLoader extends AsyncTask<Void, Void, Void>
	{
		private boolean cancel=false;
		private ImageView img;
		private Bitmap bitmap;
		private HashMap<String,Object> item;
		private File image_dir,image;
		private String filename;
		private Uri uri;
		private String Src;
		
		/**
		 * Src is "Net" or "DM" and decides which cache doInBackground uses. image_dir should be
		 * the matching tab's directory.
		 */
		public MyDMImageLoader(HashMap<String,Object> item,ImageView img,File image_dir,String Src)
		{
			this.img=img;
			this.item=item;
			this.image_dir=image_dir;	
			this.Src=Src;
		}
		
		public void cancel() 
		{
			cancel=true;
		}	
		
		protected Void doInBackground(Void... params) 
		{
			
			// Net and DM thumbnails use separate caches, imageCache_Net and imageCache_DM, chosen
			// by Src. A Src other than "Net" or "DM" loads nothing.
			if(((String)item.get("thumbnail")!=null)&&((String)item.get("thumbnail")).compareTo("")!=0)
			{
				filename=(String)item.get("thumbnail");
				if(Src.compareTo("Net")==0)
				{
					if(imageCache_Net.containsKey(filename))
					{
						bitmap=imageCache_Net.get(filename);
					}
					else
					{
						image=new File(image_dir, filename);
						uri=Uri.fromFile(image);
						bitmap=ImageProcess.getBitmap(uri,NewsActivity.this,292,208);
						imageCache_Net.put(filename, bitmap);	
					}
				}
				else if(Src.compareTo("DM")==0)
				{
					if(imageCache_DM.containsKey(filename))
					{
						bitmap=imageCache_DM.get(filename);
					}
					else
					{

						image=new File(image_dir, filename);
						uri=Uri.fromFile(image);
						bitmap=ImageProcess.getBitmap(uri,NewsActivity.this,292,208);
						imageCache_DM.put(filename, bitmap);	
					}
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// Sets the decoded or cached bitmap, or clears the image for rows that have no
			// thumbnail.
			if(((String)item.get("thumbnail")!=null)&&((String)item.get("thumbnail")).compareTo("")!=0)
			{
				img.setImageBitmap(bitmap);
			}
			else
			{
				img.setImageBitmap(null);
			}
		}
	}  
	/**
	 * Appends one sample DM row per array index, using the same date for start and end, without
	 * clearing list_item_DM first.
	 */
	public void makeData()
	{
		for(int i=0;i<storeLogo_DM.length;i++)
		{
			HashMap<String,Object> item=new HashMap<String,Object>();
			item.put("thumbnail",storeLogo_DM[i]);
			item.put("title",storeTitle_DM[i]);
			item.put("start_day", storeTime_DM[i]);
			item.put("end_day", storeTime_DM[i]);
			list_item_DM.add(item);
		}
	}
	private class UpdateU1byCouponIdTask extends AsyncTask<Void,Void,Void>
	{
		ArrayList<HashMap<String,Object>> list_item_temp=null;
		ArrayList<HashMap<String,Object>> ibeacon_coupon=null;
		boolean network_state_flag=true;
		/**
		 * Coupon id carried in from a push. An empty string skips both the progress dialog and the
		 * download.
		 */
		String CouponId="";//ibeacon 順便上傳的參數
		
		public UpdateU1byCouponIdTask(String CouponId)
		{
			this.CouponId=CouponId;
		}
		
		protected void onPreExecute()
		{		
			// 顯示進度條樣式對話框
			if(CouponId.length()>0)
			{
				showProgressDialog("擷取U1好康資料中....");
			}
		}
		protected Void doInBackground(Void... unused)
		{
			// 檢查網路是否正常
			if(CouponId.length()>0)
			{
				ConnectivityManager mConnectivityManager = (ConnectivityManager) NewsActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);				
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();				
				if(mNetworkInfo!=null)
				{
					if(mNetworkInfo.isConnected())
					{
						network_state_flag=true;
					}
					else
						network_state_flag=false;
				}
				else
					network_state_flag=false;
				if(network_state_flag)
				{				
					WebServiceUtil.setContext(NewsActivity.this.getApplicationContext());				
					// getCouponByID runs only when CouponId is not empty and the network is
					// connected.
					ibeacon_coupon=WebServiceUtil.getCouponByID(CouponId);
				}
			}
			return null;
		}
		/**
		 * Reloads U1 from the database with the same visibility filter as UpdateU1Task but without
		 * the expiry check, so no rows are deleted here.
		 */
		protected void onPostExecute(Void unused)
		{
			DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
			dbHelper.open();
		     
			cursor=dbHelper.fetchAllU1Data();
			cursor.moveToFirst();
			list_item_U1.clear();
			for(int i=0;i<cursor.getCount();i++)
			{
				HashMap<String,Object> item=new HashMap<String,Object>();
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				item.put("title",cursor.getString(cursor.getColumnIndex("title")));
				item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
				item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
				item.put("content",cursor.getString(cursor.getColumnIndex("content")));
				item.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
				item.put("picUrl",cursor.getString(cursor.getColumnIndex("picUrl")));
				item.put("thumbnail",cursor.getString(cursor.getColumnIndex("thumbnail")));
				item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
				item.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
				item.put("snPic",cursor.getString(cursor.getColumnIndex("snPic")));
				item.put("StoreName",cursor.getString(cursor.getColumnIndex("StoreName")));
				item.put("StoreNum",cursor.getString(cursor.getColumnIndex("StoreNum")));
				item.put("isAddFavor",cursor.getInt(cursor.getColumnIndex("isAddFavor")));
				item.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));
				item.put("isGetFromBeacon",cursor.getInt(cursor.getColumnIndex("isGetFromBeacon")));
				int isHidden=cursor.getInt(cursor.getColumnIndex("isHidden"));
				int isGetFromBeacon=cursor.getInt(cursor.getColumnIndex("isGetFromBeacon"));
				item.put("isHidden", isHidden);
				if(isGetFromBeacon==1)
				{
					list_item_U1.add(item);
				}
				else if((isGetFromBeacon==0)&&(isHidden==0))
				{
					list_item_U1.add(item);
				}
				
				cursor.moveToNext();
			}
			cursor.close();
			if(list_item_U1!=null)
			{
				adapter_U1=new MyAdapter_U1(NewsActivity.this,list_item_U1);
				listview_news.setAdapter(adapter_U1);
				current_selection="U1";
			}	
			if(network_state_flag==true)
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			else
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
			}
			
			// Push handling as in UpdateU1Task, except that the coupon's detail screen opens
			// whatever its isUsed value is. PushFlag is cleared only when the coupon is found.
			PushFlag=getIntent().getBooleanExtra("PushFlag", false);
			//由推播開啟時顯示該優惠券
			if(PushFlag&&(getIntent().getStringExtra("PushContent").compareTo("Local")==0
					||getIntent().getStringExtra("PushContent").compareTo("Net")==0))
			{
				listview_news.setAdapter(adapter_U1);
				current_selection="U1";
				btn_net.setBackgroundResource(R.drawable.buttonstyle_news);
				btn_U1.setBackgroundResource(R.drawable.buttonstyle_news1);
				btn_DM.setBackgroundResource(R.drawable.buttonstyle_news);
				btn_net.setTextColor(getResources().getColor(R.color.btn_font));
				btn_U1.setTextColor(getResources().getColor(R.color.white));
				btn_DM.setTextColor(getResources().getColor(R.color.btn_font));
				image_Net.setVisibility(View.INVISIBLE);
				image_U1.setVisibility(View.VISIBLE);
				image_DM.setVisibility(View.INVISIBLE);
				String couponId=getIntent().getStringExtra("couponId");
				cursor = dbHelper.fetchU1DatabyCouponId(couponId);
				if(cursor.getCount()>0)
				{
					cursor.moveToFirst();
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					it_u1.putExtra("rowid", id);
					startActivityForResult(it_u1,101);
					getIntent().putExtra("PushFlag", false);
					PushFlag=false;
				}
				cursor.close();
			}
			dbHelper.close();
		}
	}
	
	/**
	 * 顯示進度條
	 */
	ProgressDialog mLoadingDialog;
	private void showProgressDialog(String msg)
	{
		// Each call creates a new dialog and replaces mLoadingDialog. It cannot be cancelled, so
		// it stays up until a task's onPostExecute or onDestroy dismisses it.
		mLoadingDialog = new ProgressDialog(this,R.style.ProgressBar);
		mLoadingDialog.setMessage(msg);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
	}
	
	/**
	 * 顯示訊息
	 */
	private void showMyDialog(String msg) 
	{
		// Builds a modal message dialog with only an OK button. setCancelable(false) means back
		// does not close it; only OK does.
		dialog=new Dialog(this,R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.NO_GRAVITY);
        WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
        // The size is taken from the display. For a 1080 by 1920 display, the height is 1920 × 0.3
        // = 576 and the width is 1080 × 0.9 = 972. The alpha of 0.75 makes the window partly
        // transparent.
        lp.height=(int) (size.y*0.3); 
        lp.width = (int) (size.x*0.9); 
        lp.alpha = 0.75f;
        
		TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
		txt_dialog.setText(msg);
		Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_btn_ok);
		btn_dialog_ok.setText("確定");
		btn_dialog_ok.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		
		// The layout's cancel button is removed with GONE, so it takes no space and OK is the only
		// action.
		Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_btn_cancel);
		btn_dialog_cancel.setVisibility(View.GONE);
		dialog.show();
	}
	
	/**
	 * 組出beacon上傳所需的參數字串
	 */
	private String getBeaconHttpParm(int StoreIndex,String power)
	{
		// Returns a query string of the form "unikey=IT&puuid=...&bname=...&power=...". puuid is
		// the Wi-Fi MAC address reported by WifiManager, and bname is
		// Config.beaconMD5[StoreIndex], so StoreIndex must be a valid index into that array.
		String unikey="IT";
		String bname=Config.beaconMD5[StoreIndex];
		WifiManager wifiMan=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf=wifiMan.getConnectionInfo();
		String puuid=wifiInf.getMacAddress();
		StringBuilder sb=new StringBuilder();
		sb.append("unikey=").append(unikey).append("&");
		sb.append("puuid=").append(puuid).append("&");
		sb.append("bname=").append(bname).append("&");
		sb.append("power=").append(power);
		return sb.toString();
	}
	
	private class UpLoadBeaconInfoTask extends AsyncTask<Void,Void,Void>
	{
		/**
		 * The store index and power value are handed to getBeaconHttpParm on the background
		 * thread.
		 */
		int StoreIndex;
		String power;
		public UpLoadBeaconInfoTask(int StoreIndex,String pow)
		{
			this.StoreIndex=StoreIndex;
			power=pow;
		}
		protected void onPreExecute()
		{
		}
		protected Void doInBackground(Void... unused)
		{
			// The parameter string is built in the background.
			getBeaconHttpParm(StoreIndex,power);
			return null;
		}
		protected void onPostExecute(Void unused)
		{
		}
		protected void onProgressUpdate(Integer... progress)
		{
		}
	}
    
    /**
     * Category passed to TrackerTag.initTracker in onResume. It is the same text the click
     * handlers pass to TrackerTag.buttonAction.
     */
    private final String trackerCategory="最新消息";
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		btn_back=(Button)findViewById(R.id.btn_NewsBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_backtofirst=(Button)findViewById(R.id.btn_NewsBackToFirst);
		btn_backtofirst.setOnClickListener(btnDoListener);
		btn_net=(Button)findViewById(R.id.btn_NewsNet);
		btn_net.setOnClickListener(btnDoListener);
		btn_U1=(Button)findViewById(R.id.btn_NewsU1Card);
		btn_U1.setOnClickListener(btnDoListener);
		btn_DM=(Button)findViewById(R.id.btn_NewsDM);
		btn_DM.setOnClickListener(btnDoListener);
		btn_myfavor=(Button)findViewById(R.id.btn_MyFavor_news);
		btn_myfavor.setOnClickListener(btnDoListener);
		btn_accountinformation=(Button)findViewById(R.id.btn_AccountInfomation_news);
		btn_accountinformation.setOnClickListener(btnDoListener);
			
		image_Net=(ImageView)findViewById(R.id.imageView_news_Net);
		image_U1=(ImageView)findViewById(R.id.imageView_news_U1);
		image_DM=(ImageView)findViewById(R.id.imageView_news_DM);
		layout=(RelativeLayout)findViewById(R.id.RelativeLayout_Newsdrawer);
		slidingdrawer_news=(SlidingDrawer)findViewById(R.id.slidingDrawer_news);
		// The drawer uses a DrawerOpenListener built with the drawer layout and this activity.
		slidingdrawer_news.setOnDrawerOpenListener(new DrawerOpenListener(layout,
				NewsActivity.this));
		image_Net.setVisibility(View.VISIBLE);
		image_U1.setVisibility(View.INVISIBLE);
		image_DM.setVisibility(View.INVISIBLE);
		
		llnews=(LinearLayout)findViewById(R.id.LL_News);
		
		listview_news=(ListView)findViewById(R.id.listView_news);			
		
		
		it_net=new Intent(NewsActivity.this,NewsNetActivity.class);
		it_u1=new Intent(NewsActivity.this,NewsU1Activity.class);
		it_DM=new Intent(NewsActivity.this,NewsDMActivity.class);
		it_accountInformation=new Intent(NewsActivity.this,AccountInformationActivity.class);
		it_myfavor=new Intent(NewsActivity.this,MyFavorActivity.class);
		it=new Intent(NewsActivity.this,LoginActivity.class);
		// The login state is read once, under the "登入狀態" key in "login_data". It is not read again
		// when returning from LoginActivity.
		SharedPreferences settings1=getSharedPreferences("login_data",Context.MODE_PRIVATE);
		login_status=settings1.getBoolean("登入狀態",false);
		// Creates each data directory that is missing before any loader or addToFavor call can
		// read from it or copy into it.
		Netdata_directory=new File(this.getApplicationContext().getFilesDir(), Net_data_path);
		if(!Netdata_directory.exists())
			Netdata_directory.mkdirs();
		U1data_directory=new File(this.getApplicationContext().getFilesDir(), U1_data_path);
		if(!U1data_directory.exists())
			U1data_directory.mkdirs();
		Favordata_directory=new File(this.getApplicationContext().getFilesDir(), Favor_data_path);
		if(!Favordata_directory.exists())
			Favordata_directory.mkdirs();
		DMdata_directory=new File(this.getApplicationContext().getFilesDir(), DM_data_path);
		if(!DMdata_directory.exists())
			DMdata_directory.mkdirs();
		
		
		// The default tab is Net, and the click listener is attached before any task can fill the
		// list.
		current_selection="Net";
		listview_news.setOnItemClickListener(ItemDoListener);
		
		// On a push, PushContent must be set. "Local" marks a stored coupon as from a beacon, or
		// fetches it by id when it is not stored; "Net" always runs UpdateU1Task. Without a push,
		// UpdateTask runs and chains to UpdateNewsTask.
		PushFlag=getIntent().getBooleanExtra("PushFlag", false);
		if(PushFlag)
		{
			if(getIntent().getStringExtra("PushContent").compareTo("Local")==0)
			{
				String StoreNum=getIntent().getStringExtra("StoreNum");
				String serialnumber=getIntent().getStringExtra("serialnumber");
				String Power=getIntent().getStringExtra("Power");
				String couponId=getIntent().getStringExtra("couponId");
				DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
				dbHelper.open();
				Cursor cursor=dbHelper.fetchU1DatabyCouponId(couponId);
				Log.d("ibeacon","enter couponId by beacon"+couponId);
				if(cursor.getCount()>0)
				{
					//本機端存在此coupon，isGetFromBeacon設為1
					Log.d("ibeacon","this coupon is in database");
					cursor.moveToFirst();
					
					// Setting isGetFromBeacon to 1 makes the coupon pass the visibility filter
					// even when isHidden is 1. It is written before UpdateU1Task reloads the list.
					long rowid = (long)cursor.getInt(cursor.getColumnIndex("_id"));
					HashMap<String,Object> item=new HashMap<String,Object>();
					item.put("isGetFromBeacon",1);
					dbHelper.updateU1Data(rowid, item);
					
					cursor.close();
					dbHelper.close();
					UpdateU1Task u1Task=new UpdateU1Task();
					u1Task.execute();
				}
				else
				{
					cursor.close();
					dbHelper.close();
					Log.d("ibeacon","this coupon is no in database, start get data");
					UpdateU1byCouponIdTask couponTask=new UpdateU1byCouponIdTask(couponId);
					couponTask.execute();
				}
			}
			else if(getIntent().getStringExtra("PushContent").compareTo("Net")==0)
			{
				String StoreNum=getIntent().getStringExtra("StoreNum");
				String serialnumber=getIntent().getStringExtra("serialnumber");
				String Power=getIntent().getStringExtra("Power");
				String couponId=getIntent().getStringExtra("couponId");
				DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
				dbHelper.open();
				Cursor cursor=dbHelper.fetchU1DatabyCouponId(couponId);
				if(cursor.getCount()>0)
				{
					cursor.moveToFirst();
					cursor.close();
					dbHelper.close();
					
					UpdateU1Task u1Task=new UpdateU1Task();
					u1Task.execute();
				}
				else
				{

					cursor.close();
					dbHelper.close();
					UpdateU1Task u1Task=new UpdateU1Task();
					u1Task.execute();
					
				}	
			}
		}
		else
		{	
			UpdateTask updatetask=new UpdateTask();
			updatetask.execute();
		}	
		
		// uiHelper is created at the end of onCreate, before any click can call shareToFb or any
		// result can reach onActivityResult.
		uiHelper=new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it)
	{
		if(resultCode==RESULT_OK)
		{
			// A detail or login screen that returns RESULT_OK under request code 100, 101 or 102
			// also finishes this activity. For example, RESULT_OK from NewsU1Activity, code 101,
			// closes both screens.
			boolean fromU1Detail=(requestCode==101);
			boolean fromLoginOrNetDetail=(requestCode==100);
			boolean fromDMDetail=(requestCode==102);
			// The non-short-circuit | evaluates all three booleans; the result is the same as with
			// ||.
			if(fromU1Detail|fromLoginOrNetDetail|fromDMDetail)
			{
				finish();
				
			}
			
		}
		// Every result is forwarded to the Facebook helper, which ignores codes that are not its
		// own and reports share outcomes to the callbacks below.
		uiHelper.onActivityResult(requestCode, resultCode, it, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });
	}	
	@Override
	public void onRestart()
	{
		super.onRestart();	
		// Closes the drawer when the user comes back to this screen, so it never reopens expanded.
		slidingdrawer_news.close();			
	}
	@Override
	protected void onDestroy()
	{
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed here first.
		if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
		// Only the Net task kept in updateTask is cancelled. The U1 and DM tasks are held only as
		// locals and run until they finish.
		if(updateTask!=null&&(!(updateTask.isCancelled())))
		{
			updateTask.cancel(true);
		}
		super.onDestroy();	
		uiHelper.onDestroy();
	}
	UpdateNewsTask updateTask;	
	private boolean CheckExpired(String end_day)
	{
		// df formats the current instant in the device's default time zone, and both strings are
		// parsed back to midnight, so only whole calendar days are compared.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		Calendar c=Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		String Currenttime=df.format(c.getTime());
		try
		{
			Date previousDate=df.parse(end_day);
			Date CurrentDate=df.parse(Currenttime);
			long end_dayLong=previousDate.getTime();
			long CurrentLong=CurrentDate.getTime();
			// A coupon is expired only when today is strictly after end_day. An end_day of
			// 2014-05-31 gives 0 on 2014-05-31, which is not expired, and 86400000 on 2014-06-01,
			// which is expired.
			if((CurrentLong-end_dayLong)>0)
			{
				Log.d("update","This coupon is expired: Today:"+Currenttime+" Expired day:"+end_day+" end_dayLong:"+String.valueOf(end_dayLong)+" CurrentLong:"+String.valueOf(CurrentLong));
				return true;
			}
			else
			{
				Log.d("update","This coupon is not expired: Today:"+Currenttime+" Expired day:"+end_day+" end_dayLong:"+String.valueOf(end_dayLong)+" CurrentLong:"+String.valueOf(CurrentLong));
				return false;
			}
				
		}
		catch(ParseException e)
		{
			// An end_day not in yyyy-MM-dd form, for example "2014/05/31", throws here and falls
			// through to false, so the coupon is kept.
			e.printStackTrace();
		}
		return false;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    // Lets the Facebook helper save the state of a pending share call.
	    uiHelper.onSaveInstanceState(outState);
	}
	@Override
	public void onPause() 
	{
	    super.onPause();
	    
	    uiHelper.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// The tracker starts with this screen's category before the U1 reload.
		TrackerTag.initTracker(this, trackerCategory);
		uiHelper.onResume();
		// Reloads U1 from the database on every resume, so coupons marked used or favorited on the
		// detail screen show current flags. It uses the same visibility filter as the tasks, with
		// no expiry deletion.
		DBAdapter dbHelper=new DBAdapter(NewsActivity.this);
    	dbHelper.open();
     
		cursor=dbHelper.fetchAllU1Data();
		cursor.moveToFirst();
		list_item_U1.clear();
		for(int i=0;i<cursor.getCount();i++)
		{
			HashMap<String,Object> item=new HashMap<String,Object>();
			item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
			item.put("title",cursor.getString(cursor.getColumnIndex("title")));
			item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
			item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
			item.put("content",cursor.getString(cursor.getColumnIndex("content")));
			item.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
			item.put("picUrl",cursor.getString(cursor.getColumnIndex("picUrl")));
			item.put("thumbnail",cursor.getString(cursor.getColumnIndex("thumbnail")));
			item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
			item.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
			item.put("snPic",cursor.getString(cursor.getColumnIndex("snPic")));
			item.put("StoreName",cursor.getString(cursor.getColumnIndex("StoreName")));
			item.put("StoreNum",cursor.getString(cursor.getColumnIndex("StoreNum")));
			item.put("isAddFavor",cursor.getInt(cursor.getColumnIndex("isAddFavor")));
			item.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));
			item.put("isGetFromBeacon",cursor.getInt(cursor.getColumnIndex("isGetFromBeacon")));
			int isHidden=cursor.getInt(cursor.getColumnIndex("isHidden"));
			int isGetFromBeacon=cursor.getInt(cursor.getColumnIndex("isGetFromBeacon"));
			item.put("isHidden", isHidden);
			if(isGetFromBeacon==1)
			{
				list_item_U1.add(item);
			}
			else if((isGetFromBeacon==0)&&(isHidden==0))
			{
				list_item_U1.add(item);
			}
			
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
		// adapter_U1 holds the same list object that was just refilled, so notifyDataSetChanged is
		// enough to redraw it. Before the first U1 load, the adapter is null and nothing is
		// redrawn.
		if(adapter_U1!=null)
		{
			adapter_U1.notifyDataSetChanged();
		}
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Reports the activity's start to Google Analytics, matched by reportActivityStop in
		// onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
