/*
 * Lists stores by floor (B1 and 1F to 4F) in one ListView, whose adapter the floor buttons swap.
 * onCreate reads the saved login state, opens the local store database and starts UpdateStoreTask.
 * That task may first refresh the store table over the network, then splits every database row
 * into five per-floor lists, each wrapped in a MyAdapter. Tapping a row or store name opens
 * StoreActivity with that store's id, name and phone, and tapping a phone opens a confirm dialog
 * that hands the number to a dialer. The shared current_floor field decides which floor list a
 * tapped position indexes, and thumbnails load in the background through a shared imageCache.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BrandActivity extends Activity implements OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Holds the same object as this; it is set early in onCreate so inner classes can use it as
	 * the Context for intents and tracking.
	 */
	BrandActivity mActivity;
    SlidingDrawer slidingdrawer_brand;
    RelativeLayout layout;
    Button btn_myfavor,btn_accountinformation,btn_back,btn_home,btn_B1,btn_1F,btn_2F,btn_3F,btn_4F;	
	ListView listview_brand;
	LinearLayout llayout;
	/**
	 * Each adapter is null until UpdateStoreTask.onPostExecute builds it from the matching
	 * list_item_ list.
	 */
	private MyAdapter adapter_B1,adapter_1F,adapter_2F,adapter_3F,adapter_4F;
	Dialog dialog;
	/**
	 * it leads to LoginActivity and is reused by both drawer buttons whenever the user is not
	 * logged in.
	 */
	Intent it,it_accountInformation,it_myfavor,it_storeinformation;
	private DBAdapter dbHelper;
	private File Storedata_directory;
	private Cursor cursor;
	boolean login_status=false;
	String username="", password="", email="", regDate="";
	private final static String Store_data_path="Store";
	UpdateStoreTask updateTask;
	private ProgressDialog mLoadingDialog;
	//暫時用假資料存放
	private static final String[] storeName_B1={"樂食小舖","藍象廷 泰鍋","極味棧", "Paco Bear", "大象山", "COFFEE SMITH", 
		"頂呱呱", "韓二寶", "銀城日式拉麵", "皇廚一品牛排", "誠記越南麵食館", "和漢北海道鐵板燒"};
	private static final String[] storePhone_B1={"02-5550-0101","02-5550-0101","02-5550-0101","02-5550-0101",
		"02-5550-0101","02-5550-0101","02-5550-0101","02-5550-0101","02-5550-0101","02-5550-0101","02-5550-0101","02-5550-0101"};
	private static final String[] storeName_1F={"商家名稱4","商家名稱5","商家名稱6"};
	private static final String[] storePhone_1F={"02-5550-0102","02-5550-0102","02-5550-0102"};
	private static final String[] storeName_2F={"商家名稱7","商家名稱8","商家名稱9"};
	private static final String[] storePhone_2F={"02-5550-0103","02-5550-0103","02-5550-0103"};
	private static final String[] storeName_3F={"商家名稱10","商家名稱11","商家名稱12"};
	private static final String[] storePhone_3F={"02-5550-0104","02-5550-0104","02-5550-0104"};
	private static final String[] storeName_4F={"商家名稱13","商家名稱14","商家名稱15"};
	private static final String[] storePhone_4F={"02-5550-0104","02-5550-0104","02-5550-0104"};		
	
	/**
	 * Each map is one store row: "rowid" as an Integer, and "StoreName", "StoreTelephone1" and
	 * "thumbnail" as Strings that are empty when the column is null. The adapters hold these same
	 * list objects, so clearing or filling a list changes what its adapter shows.
	 */
	ArrayList<HashMap<String, Object>> list_item_B1=new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> list_item_1F=new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> list_item_2F=new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> list_item_3F=new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> list_item_4F=new ArrayList<HashMap<String, Object>>();
	/**
	 * Only the five literals "B1", "1F", "2F", "3F" and "4F" are ever assigned here, and the click
	 * handlers compare against those same literals with ==. Any new value must come from a literal
	 * too.
	 */
	String current_floor="B1";
	/**
	 * Maps a thumbnail file name to its decoded Bitmap so the same file is decoded once per
	 * activity; it is emptied in onDestroy.
	 */
	HashMap<String, Bitmap> imageCache=new HashMap<String, Bitmap>();
	
	private final String trackerCategory="品牌資訊";
	//預設圖
	private static final String default_Icon="@drawable/shop_default";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand);
		mActivity=this;
		
		btn_back=(Button)findViewById(R.id.btn_brand_back);
		btn_back.setOnClickListener(this);
		btn_home=(Button)findViewById(R.id.btn_brand_home);
		btn_home.setOnClickListener(this);
		btn_B1=(Button)findViewById(R.id.btn_B1);
		btn_B1.setOnClickListener(this);
		// setHeight takes pixels, so this button's height does not scale with screen density.
		btn_B1.setHeight(78);
		btn_1F=(Button)findViewById(R.id.btn_1F);
		btn_1F.setOnClickListener(this);
		btn_2F=(Button)findViewById(R.id.btn_2F);
		btn_2F.setOnClickListener(this);
		btn_3F=(Button)findViewById(R.id.btn_3F);
		btn_3F.setOnClickListener(this);
		btn_4F=(Button)findViewById(R.id.btn_4F);
		btn_4F.setOnClickListener(this);
		llayout=(LinearLayout)findViewById(R.id.LinearLayout_brand);
		btn_myfavor=(Button)findViewById(R.id.btn_MyFavor_brand);
		// The drawer buttons use btnDoListener rather than this, because they branch on login
		// state instead of switching floors.
		btn_myfavor.setOnClickListener(btnDoListener);
		btn_accountinformation=(Button)findViewById(R.id.btn_AccountInfomation_brand);
		btn_accountinformation.setOnClickListener(btnDoListener);
		layout=(RelativeLayout) findViewById(R.id.RelativeLayout_brandDrawer);
	    slidingdrawer_brand=(SlidingDrawer)this.findViewById(R.id.slidingDrawer_brand);
	    // DrawerOpenListener is given the drawer's RelativeLayout and this activity.
	    slidingdrawer_brand.setOnDrawerOpenListener(new DrawerOpenListener(layout,this));
	    it=new Intent(BrandActivity.this,LoginActivity.class);
	    it_accountInformation=new Intent(BrandActivity.this,AccountInformationActivity.class);
	    it_myfavor=new Intent(BrandActivity.this,MyFavorActivity.class);
		SharedPreferences myPref=getSharedPreferences(
				"login_data", MODE_PRIVATE);
		// Login state is read here and again in onRestart, so a login made from a store page is seen
		// on return.
		login_status=myPref.getBoolean("登入狀態", false);
		username=myPref.getString("帳號", "");
		password=myPref.getString("密碼", "");
		email=myPref.getString("電子郵件", "");
		regDate=myPref.getString("註冊時間", "");
		listview_brand=(ListView)findViewById(R.id.listView_brand);		
		
		//獲取存取Store路徑
		Storedata_directory=new File(getApplicationContext().getFilesDir(), Store_data_path);
		if(!Storedata_directory.exists()) Storedata_directory.mkdirs();
		//獲取資料庫
		dbHelper=new DBAdapter(this);
		// The database must be open before the task starts, because onPostExecute queries dbHelper
		// on the UI thread.
		dbHelper.open();
		
		updateTask=new UpdateStoreTask();
		// The ListView stays empty until this task's onPostExecute sets the B1 adapter.
		updateTask.execute();
	}
	@Override
	public void onClick(View v) {
		// Every click handled here closes the drawer first, including back and home, which both
		// just finish this activity.
		slidingdrawer_brand.close();
		if(v.getId()==R.id.btn_brand_back)
		{
			this.finish();
			
		}
		else if(v.getId()==R.id.btn_brand_home)
		{
			this.finish();
			
		}
		else if(v.getId()==R.id.btn_B1)
		{			
			// Each floor branch swaps the adapter, highlights its own button with buttonstyle1,
			// resets the other four to buttonstyle, and records the floor so later taps index the
			// right list.
			listview_brand.setAdapter(adapter_B1);	
			btn_B1.setBackgroundResource(R.drawable.buttonstyle1);
	        btn_1F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_2F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_3F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_4F.setBackgroundResource(R.drawable.buttonstyle);
	        current_floor="B1";
		}
		else if(v.getId()==R.id.btn_1F)
		{			
			listview_brand.setAdapter(adapter_1F);			
			btn_B1.setBackgroundResource(R.drawable.buttonstyle);
	        btn_1F.setBackgroundResource(R.drawable.buttonstyle1);
	        btn_2F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_3F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_4F.setBackgroundResource(R.drawable.buttonstyle);	
	        current_floor="1F";
		}
		else if(v.getId()==R.id.btn_2F)
		{			
			listview_brand.setAdapter(adapter_2F);
			btn_B1.setBackgroundResource(R.drawable.buttonstyle);
	        btn_1F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_2F.setBackgroundResource(R.drawable.buttonstyle1);
	        btn_3F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_4F.setBackgroundResource(R.drawable.buttonstyle);	
	        current_floor="2F";
		}
		else if(v.getId()==R.id.btn_3F)
		{			
			listview_brand.setAdapter(adapter_3F);
			btn_B1.setBackgroundResource(R.drawable.buttonstyle);
	        btn_1F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_2F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_3F.setBackgroundResource(R.drawable.buttonstyle1);
	        btn_4F.setBackgroundResource(R.drawable.buttonstyle);	
	        current_floor="3F";
		}
		else if(v.getId()==R.id.btn_4F)
		{			
			listview_brand.setAdapter(adapter_4F);
			btn_B1.setBackgroundResource(R.drawable.buttonstyle);
	        btn_1F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_2F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_3F.setBackgroundResource(R.drawable.buttonstyle);
	        btn_4F.setBackgroundResource(R.drawable.buttonstyle1);	
	        current_floor="4F";
		}	
	}	
	
	/**
	 * Not cancelable, so it stays up until onPostExecute or onDestroy dismisses it. Each call
	 * replaces the mLoadingDialog reference.
	 */
	private void showProgressDialog(String content) {
		mLoadingDialog = new ProgressDialog(this,R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
	}
	/**
	 * Both drawer buttons require login. When logged out they start LoginActivity with request
	 * code 100, which StoreActivity also uses, so onActivityResult cannot tell the two apart.
	 */
	private OnClickListener btnDoListener=new OnClickListener()
	{
		public void onClick(View v) {		
	    	if(v.getId()==R.id.btn_MyFavor_brand)
	    	{    		
	    		if(!login_status)
	    		{
	    			BrandActivity.this.startActivityForResult(it, 100);
	    		}
	    		else
	    		{  			
	    			BrandActivity.this.startActivity(it_myfavor);	
	    		}
	    		
	    	}
	    	else if(v.getId()==R.id.btn_AccountInfomation_brand)
	    	{
	    		if(!login_status)
	    		{
	    			BrandActivity.this.startActivityForResult(it, 100);
	    		}
	    		else
	    		{
	    			// The account screen gets the cached username, email and regDate that were
	    			// read once in onCreate.
	    			it_accountInformation.putExtra("帳號", username);
	  			    it_accountInformation.putExtra("電子郵件", email);
	  			    it_accountInformation.putExtra("註冊日期", regDate);
	  			    BrandActivity.this.startActivity(it_accountInformation);	
	    		}
	    	}		
		}
	};

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		
	}
    /**
     * A RESULT_OK from either child started with code 100 (login or store page) closes this
     * activity. Any other result keeps it open.
     */
    @Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent it)
	{		
    	if(resultCode==RESULT_OK)
    	{
    		BrandActivity.this.finish();
    	}
	}
   
    private OnDrawerOpenListener draweropenListener=new OnDrawerOpenListener()
    {
		@Override
		public void onDrawerOpened() {			
			layout.getLayoutParams().height=150;	
		}
    };
      
    /**
     * Builds a file URI under the Store directory and lets ImageView decode it on the calling
     * thread. A missing file leaves the view without an image.
     */
    private void LoadImage(ImageView image,String imagename)
    {
    	File imageFile = new File(Storedata_directory,imagename) ;
    	Uri uri = Uri.fromFile(imageFile);
    	image.setImageURI(uri);
    }
    
    @Override  
    public void onStart() {  
        super.onStart();  
        // Paired with reportActivityStop in onStop so analytics sees when this screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);  
    }   
    @Override  
    public void onStop() {  
        super.onStop();           
        GoogleAnalytics.getInstance(this).reportActivityStop(this);  
    }  
	@Override
	protected void onResume() {
		super.onResume();
	    // Runs on every resume, so the tracker is set to this screen's category each time the user
	    // returns.
	    TrackerTag.initTracker(mActivity, trackerCategory);
	}
	@Override
	public void onRestart(){
		super.onRestart();
		// Only the login flag is reloaded here; username, email and regDate keep the values read
		// in onCreate.
		slidingdrawer_brand.close();
		login_status=getSharedPreferences("login_data", MODE_PRIVATE).getBoolean("登入狀態", false);
	}
	@Override
	protected void onDestroy(){
		// Dismissing before the window goes away keeps the progress dialog from outliving the
		// activity.
		if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the task no
		// longer queries dbHelper once it is closed below.
		if(updateTask!=null&&(!updateTask.isCancelled()))
			updateTask.cancel(true);
		if (dbHelper != null)
			dbHelper.close();
		if(imageCache.size()>0)
			imageCache.clear();
		super.onDestroy();
	}
    /**
     * Builds the two-button phone or email dialog. Its size is taken from the screen: on a
     * 1080×1920 display the height is (int)(1920*0.4)=768 and the width is (int)(1080*0.8)=864, at
     * 0.75 alpha.
     */
    private void showDialog(String title,String content, String type)
    {
    	dialog=new Dialog(this,R.style.MyDialog);
	    dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog_phone);
		Window dialogWindow=dialog.getWindow();
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);
		WindowManager m=getWindowManager();
		Display d=m.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		int height = size.y;
		lp.height=(int)(height*0.4);
		int width = size.x;
		lp.width=(int)(width*0.8);
	   	lp.alpha=0.75f;
    	TextView txt_title=(TextView)dialog.findViewById(R.id.dialog_phone_textview);
    	txt_title.setText(title);
    	TextView txt_content=(TextView)dialog.findViewById(R.id.dialog_phone_textview1);
    	txt_content.setText(content);
		Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_phone_btn_ok);
		// Only "phone" and "Email" attach an action to the OK button; any other type leaves OK
		// with no listener, so only Cancel closes the dialog.
		if(type.compareTo("phone")==0)
			btn_dialog_ok.setOnClickListener(new PhoneDialog_Click(content,"phone"));
		else if(type.compareTo("Email")==0)
			btn_dialog_ok.setOnClickListener(new PhoneDialog_Click(content,"Email"));
		Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_phone_btn_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}						    		    		
		});
	    dialog.show();
    }
    
    /**
     * A single-button notice dialog sized at 30% of screen height and 90% of width. The cancel
     * button is hidden and OK just closes the dialog.
     */
    private void showMyDialog(String content)
    {
    	dialog=new Dialog(this,R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog);
		Window dialogWindow=dialog.getWindow();
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);
	    WindowManager m=getWindowManager();
	    Display d=m.getDefaultDisplay();
	    Point size = new Point();
	    d.getSize(size);
	    int height = size.y;
	    lp.height=(int)(height*0.3);
	    int width = size.x;
	    lp.width=(int)(width*0.9);
	   	lp.alpha=0.75f;
	   	TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
	   	txt_dialog.setText(content);
		Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_btn_ok);
		btn_dialog_ok.setText("確定");
		btn_dialog_ok.setOnClickListener(new OnClickListener()
		{
		    @Override
		    public void onClick(View v) {
		    	dialog.cancel();
		    }						    		    		
		});
		Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_btn_cancel);
		btn_dialog_cancel.setVisibility(View.GONE);
	    dialog.show();
    }  
    
    //電話按鈕
    class PhoneDialog_Click implements OnClickListener
    {
    	/**
    	 * content is the phone number or email address that was shown in the dialog; type selects
    	 * the tel: or mailto: URI.
    	 */
    	private String content;
    	private String type;
    	PhoneDialog_Click(String con,String ty)
    	{
    		content=con;
    		type=ty;
    	}
		@Override
		public void onClick(View v) {
			Intent it=new Intent();			
			it.setAction("android.intent.action.VIEW");
			if(type.compareTo("phone")==0)
			{
				// The extension marker becomes a comma, which dialers read as a pause. For
				// example, "02-5550-0101分機123" becomes "tel:02-5550-0101,123".
				if(content.contains("分機"))
				{
					content=content.replace("分機", ",");
				}				
				it.setData(Uri.parse("tel:"+content));				
				startActivity(it);
			}
			else if(type.compareTo("Email")==0)
			{
				it.setData(Uri.parse("mailto:"+content));				
				startActivity(it);
			}
			
			// This cancels the dialog field, which holds the most recently built dialog, the one
			// whose button was pressed.
			dialog.cancel();
		}
    	
    }
 
	//店家請求
    private class UpdateStoreTask extends AsyncTask<Void, Void, Void>
    {	    	    	
    	ArrayList<HashMap<String,String>> list_item_temp=null;
    	/**
    	 * update_flag is set only when a download was tried, and only then can it clear the
    	 * need-update preference.
    	 */
    	boolean update_flag=false;
    	/**
    	 * Starts true, so when no update is needed the connectivity check is skipped and the flag
    	 * stays true.
    	 */
    	boolean network_state_flag=true;
    	public UpdateStoreTask()
    	{    		
    	}
        @Override
        protected void onPreExecute()
        {        	
        	// Reads the same preference that doInBackground reads, and shows the spinner only when
        	// a refresh will be attempted.
        	SharedPreferences myPref=getSharedPreferences("data_status", Context.MODE_PRIVATE);
        	boolean store_isNeedUpdate=myPref.getBoolean("store_isNeedUpdate", false);
    		if(store_isNeedUpdate)       	
    		{
    			showProgressDialog("更新店家資料中....");
    		}                
        }
        
		@Override
		protected Void doInBackground(Void... unused)
		{        								
			// Re-read on the worker thread; with no update pending the method does nothing and
			// onPostExecute just loads the current database.
			SharedPreferences myPref=getSharedPreferences("data_status", Context.MODE_PRIVATE);
        	boolean store_isNeedUpdate=myPref.getBoolean("store_isNeedUpdate", false);
    		if(store_isNeedUpdate)    			
    		{	        			
    			ConnectivityManager mConnectivityManager=(ConnectivityManager)BrandActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);	 
    			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
    			// No active network or a disconnected one both count as offline, and then no
    			// download is attempted.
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
    				WebServiceUtil.setContext(BrandActivity.this.getApplicationContext()); 
    				// WebServiceUtil needs a context set before getAllStore runs; the application
    				// context is used so the call does not hold the activity.
    				update_flag=WebServiceUtil.getAllStore();
    				if(update_flag==true)
    				{
    					// The flag is cleared only on a successful fetch, so a failed or offline
    					// attempt leaves it set and the next launch tries again.
    					SharedPreferences myPref1=getSharedPreferences("data_status", Context.MODE_PRIVATE);
    					SharedPreferences.Editor editor=myPref1.edit();    	                   	
    					editor.putBoolean("store_isNeedUpdate", false); 
    					editor.commit();
    				}  				
    			}    			
    				
    		}
    		return null;
		}
		
        @Override
        protected void onPostExecute(Void unused){
        	
        	// Runs whether or not the refresh succeeded and rebuilds all five lists from the local
        	// table, so the screen shows whatever data is stored.
        	cursor=dbHelper.fetchAllStoreData();
	    	cursor.moveToFirst();	    	
	    	list_item_B1.clear();
	    	list_item_1F.clear();
	    	list_item_2F.clear();
	    	list_item_3F.clear();
	    	list_item_4F.clear();
	    	// With an empty table the loop runs zero times, and all five adapters get empty lists.
	    	for(int i=0;i<cursor.getCount();++i)
	    	{    		
	    		HashMap<String, Object> item = new HashMap<String, Object>();		
	    		String StoreName="", StoreTelephone1="", thumbnail="";
	    		item.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));    		
	    		if(cursor.getString(cursor.getColumnIndex("StoreName"))!=null)
	    			StoreName=cursor.getString(cursor.getColumnIndex("StoreName"));
	    		if(cursor.getString(cursor.getColumnIndex("StoreTelephone1"))!=null)
	    			StoreTelephone1=cursor.getString(cursor.getColumnIndex("StoreTelephone1"));
	    		if(cursor.getString(cursor.getColumnIndex("thumbnail"))!=null)
	    			thumbnail=cursor.getString(cursor.getColumnIndex("thumbnail"));
	    		item.put("StoreName", StoreName);
				item.put("StoreTelephone1", StoreTelephone1);
				item.put("thumbnail", thumbnail);
				// A row whose StoreFloor matches none of the five strings is dropped from every
				// list and never shown.
				String Floor=cursor.getString(cursor.getColumnIndex("StoreFloor"));
				if(Floor.compareTo("B1")==0)
				{
					list_item_B1.add(item);
				}
				else if(Floor.compareTo("1F")==0)
				{
					list_item_1F.add(item);
				}
				else if(Floor.compareTo("2F")==0)
				{
					list_item_2F.add(item);
				}
				else if(Floor.compareTo("3F")==0)
				{
					list_item_3F.add(item);
				}
				else if(Floor.compareTo("4F")==0)
				{
					list_item_4F.add(item);
				}
	    		cursor.moveToNext();
	    	}
	    	cursor.close();
	    	// New adapters are made on every run. They wrap the same list objects that were just
	    	// cleared and refilled.
	    	adapter_B1=new MyAdapter(BrandActivity.this,list_item_B1);
	    	adapter_1F=new MyAdapter(BrandActivity.this,list_item_1F);
	    	adapter_2F=new MyAdapter(BrandActivity.this,list_item_2F);
	    	adapter_3F=new MyAdapter(BrandActivity.this,list_item_3F);
	    	adapter_4F=new MyAdapter(BrandActivity.this,list_item_4F);
	    	listview_brand.setAdapter(adapter_B1);
	    	// Only adapter_B1 is registered as the item listener, and it stays registered after
	    	// floor switches. That still works because onItemClick indexes whichever list
	    	// current_floor names, not its own list.
	    	listview_brand.setOnItemClickListener(adapter_B1);  
	    	// The view is reset to B1 here, but the floor buttons' backgrounds are not changed.
	    	current_floor="B1";
	    	if(network_state_flag)
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
	    			mLoadingDialog.dismiss();
	    		}
			}
			else
			{
				if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
	    			mLoadingDialog.dismiss();
	    		}
			}
        }                
    }

    class ItemText_Click implements OnClickListener{
    	private int position;
        
        ItemText_Click(int pos) {
            position=pos;
        }
        @Override
    	public void onClick(View v)
    	{
        	String storeName="", storePhone="";
        	int rowid=0;
        	// Picks the tapped store from the current floor's list. position comes from getView of
        	// the adapter now shown, so it indexes that same list.
        	if(current_floor=="B1")
        	{
        		rowid=(Integer)list_item_B1.get(position).get("rowid");
        		storeName=(String)list_item_B1.get(position).get("StoreName");        		
        		storePhone=(String)list_item_B1.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="1F")
        	{
        		rowid=(Integer)list_item_1F.get(position).get("rowid");
        		storeName=(String)list_item_1F.get(position).get("StoreName");
	    		storePhone=(String)list_item_1F.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="2F")
        	{
        		rowid=(Integer)list_item_2F.get(position).get("rowid");
        		storeName=(String)list_item_2F.get(position).get("StoreName");
	    		storePhone=(String)list_item_2F.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="3F")
        	{
        		rowid=(Integer)list_item_3F.get(position).get("rowid");
        		storeName=(String)list_item_3F.get(position).get("StoreName");
	    		storePhone=(String)list_item_3F.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="4F")
        	{
        		rowid=(Integer)list_item_4F.get(position).get("rowid");
        		storeName=(String)list_item_4F.get(position).get("StoreName");
	    		storePhone=(String)list_item_4F.get(position).get("StoreTelephone1");
        	}
        	// The name text opens the store page, and the phone text opens the dial dialog. Both
        	// are logged to the tracker with the store name.
        	if(v.getId()==R.id.list_text1)
	    	{
        		it_storeinformation=new Intent(mActivity, StoreActivity.class);
    	    	it_storeinformation.putExtra("rowid", rowid);   	    			    	
    			it_storeinformation.putExtra("店家名稱", storeName);
    			it_storeinformation.putExtra("店家電話", storePhone);
        		BrandActivity.this.startActivityForResult(it_storeinformation, 100);
        		TrackerTag.buttonAction(BrandActivity.this, trackerCategory, "item_press", storeName);
	    	}
	    	else if(v.getId()==R.id.list_text2)
	    	{
	    		showDialog("撥打 "+storeName,storePhone,"phone");
	    		TrackerTag.buttonAction(BrandActivity.this, trackerCategory, "phone_press", storeName+"_"+storePhone);
	    		
	    	}
        	
        }
        
    }
    
    /**
     * Cached in each row view's tag so getView can skip findViewById on recycled rows. loader is
     * the thumbnail task last started for that row.
     */
    public final class ViewHolder{   
        public TextView store_name;   
        public TextView store_phone;   
        public ImageView icon_image;   
        public MyImageLoader loader; 
    }  

    /**
     * Shows one floor's list. getItem and getItemId return placeholders, so callers must read rows
     * from the list_item_ fields by position instead.
     */
    public class MyAdapter extends BaseAdapter implements OnClickListener, AdapterView.OnItemClickListener{
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, Object>> list_item;
        
        public MyAdapter(Context context,ArrayList<HashMap<String, Object>> list) {
            this.mInflater = LayoutInflater.from(context);
            list_item = list;
        }
        
        @Override
        public int getCount()
        {
            return list_item.size();
        }
       
        @Override
        public Object getItem (int position)
        {
            return null;
        }
       
        @Override
        public long getItemId (int position)
        {
            return 0;
        }
       
        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
        	ViewHolder holder = null;
            // A null convertView means a fresh row: inflate it and store a new holder in its tag.
            // Otherwise reuse the holder already attached to the recycled view.
            if (convertView == null)
            {
        	    holder = new ViewHolder(); 
        	    convertView = mInflater.inflate(R.layout.mylistview3, null);
                holder.store_name=(TextView) convertView.findViewById(R.id.list_text1);
                holder.store_phone=(TextView) convertView.findViewById(R.id.list_text2);   
                holder.icon_image=(ImageView) convertView.findViewById(R.id.StoreIconImage);   
                convertView.setTag(holder); 
            }
            else 
            {                
                holder = (ViewHolder)convertView.getTag();                                              
            }
            // Rows alternate colours: even positions such as 0 and 2 use brand_item_bg1, odd
            // positions such as 1 and 3 use brand_item_bg.
            if(position%2==1)
        	{
        		convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg)); 
        	}
        	else
        	{
        		convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg1)); 
        	}
        	
            holder.store_name.setText((String)list_item.get(position).get("StoreName"));
            // Selecting the text views lets marquee-style scrolling run on long names and numbers,
            // if the layout enables it.
            holder.store_name.setSelected(true);
            // The phone number is wrapped in <u> through Html.fromHtml so it shows underlined like
            // a link.
            holder.store_phone.setText(Html.fromHtml("<u>"+list_item.get(position).get("StoreTelephone1")+"</u>"));
            // New listeners are bound each time because a recycled view now shows a different
            // position.
            holder.store_name.setOnClickListener(new ItemText_Click(position));
            holder.store_phone.setOnClickListener(new ItemText_Click(position));
            holder.store_phone.setSelected(true);
            // Every bind starts a new loader, including binds of recycled rows; the cache spares
            // repeated decodes of the same file. A recycled row's old loader is cancelled and its
            // image cleared, so no other store's thumbnail shows in it.
            if (holder.icon_image != null) { // 背景載入店家縮圖
            	if (holder.loader != null) holder.loader.cancel(false);
            	holder.icon_image.setImageDrawable(null);
            	holder.loader = new MyImageLoader(list_item.get(position), holder.icon_image);     
            	holder.loader.execute();      
            }  
            return convertView;
        }

		/**
		 * Handles a tap on the row outside the two text views. It sends the same extras and
		 * request code as a name tap in ItemText_Click.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {			
		
			String storeName="", storePhone="";
			int rowid=0;
			if(current_floor=="B1")
        	{
        		rowid=(Integer)list_item_B1.get(position).get("rowid");
        		storeName=(String)list_item_B1.get(position).get("StoreName");
        		storePhone=(String)list_item_B1.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="1F")
        	{
        		rowid=(Integer)list_item_1F.get(position).get("rowid");
        		storeName=(String)list_item_1F.get(position).get("StoreName");
	    		storePhone=(String)list_item_1F.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="2F")
        	{
        		rowid=(Integer)list_item_2F.get(position).get("rowid");
        		storeName=(String)list_item_2F.get(position).get("StoreName");
	    		storePhone=(String)list_item_2F.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="3F")
        	{
        		rowid=(Integer)list_item_3F.get(position).get("rowid");
        		storeName=(String)list_item_3F.get(position).get("StoreName");
	    		storePhone=(String)list_item_3F.get(position).get("StoreTelephone1");
        	}
        	else if(current_floor=="4F")
        	{
        		rowid=(Integer)list_item_4F.get(position).get("rowid");
        		storeName=(String)list_item_4F.get(position).get("StoreName");
	    		storePhone=(String)list_item_4F.get(position).get("StoreTelephone1");
        	}
			
			it_storeinformation=new Intent(mActivity, StoreActivity.class);
	    	it_storeinformation.putExtra("rowid", rowid);   	    			    	
			it_storeinformation.putExtra("店家名稱", storeName);
			it_storeinformation.putExtra("店家電話", storePhone);
    		BrandActivity.this.startActivityForResult(it_storeinformation, 100);
    		TrackerTag.buttonAction(BrandActivity.this, trackerCategory, "item_press", storeName);
			
	    }
		@Override
		public void onClick(View v) {
			
		}
    }
    
    /**
     * Decodes one row's thumbnail off the UI thread, then sets it on the ImageView it was given in
     * onPostExecute.
     */
    private class MyImageLoader extends AsyncTask<Void, Void, Void>{
		private HashMap<String,Object> item;
		private ImageView img;
		private String filename = "";
		private Bitmap bitmap = null;
    	private File image = null;
		public MyImageLoader(HashMap<String,Object> item, ImageView img){
			this.img = img;
			this.item = item;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Skips decoding when the thumbnail is empty or the literal "fail". The view then
			// stays cleared, because getView already set its drawable to null.
			if( item.get("thumbnail") != null
					&& ((String)item.get("thumbnail")).length()>0
					&& ((String)item.get("thumbnail")).compareTo("fail")!=0){
				filename = (String)item.get("thumbnail");
				// imageCache is read and written from these background threads as well as cleared
				// on the UI thread in onDestroy.
				if(imageCache.containsKey(filename)){
					bitmap = imageCache.get(filename);
				}else{
					image = new File(Storedata_directory,filename) ;
					bitmap = BitmapFactory.decodeFile(image.getPath());
					// The result is cached even when decodeFile returns null, so later binds of
					// that file name skip decoding and also show no image.
					imageCache.put(filename, bitmap);
				}
			}
			return null;
		}
		 @Override
	        protected void onPostExecute(Void unused){
			 // Runs only if the task was not cancelled, so a row recycled in the meantime does not
			 // get this stale bitmap.
			 if(bitmap!=null){
				 img.setImageBitmap(bitmap);
			 }
		 }
    }
}
