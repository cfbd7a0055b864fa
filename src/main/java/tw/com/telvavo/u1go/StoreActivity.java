/*
 * Shows one store's details, read from the local database by the "rowid" extra, with its picture
 * loaded from the app's "Store" files directory. Phone numbers and the address are shown
 * underlined; tapping a number opens a confirm dialog whose OK dials it, and tapping the address
 * or the map button opens the map screen with the store name. A sliding drawer offers favourites
 * and account information, both of which send the user to the login screen when the login flag in
 * the "login_data" preferences is false. The two back buttons finish with RESULT_CANCELED and
 * RESULT_OK, so the caller can tell them apart.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import java.io.File;

public class StoreActivity extends Activity {
	/**
	 * First holds the launching intent to read "rowid", then is reassigned in onCreate to the
	 * login intent that the drawer buttons start.
	 */
	Intent it ;
	Intent itit;
	Intent it_accountInformation;
	Intent it_myfavor ;
	Intent it_map;
	File data_directory;
	/**
	 * Set by showDialog; btnPhoneListener reads the number from it, so it is only usable after
	 * showDialog has run.
	 */
	Dialog dialog;
   
	// Store data read from the database
	String storeName = "" ;
    String storePhone = "" ;
    String storePhone1 = "" ;
    String StoreDescription = "" ;
    String StoreAddress = "";
    String StoreHours= "" ;
    
	Button btn_back;
	Button btn_backtofirst;
	Button btn_phone;
	Button btn_map;
	ImageView imageView_store;
	TextView txt_storename;
	TextView txt_phone;
	TextView txt_address;
	TextView txt_time;
	TextView txt_description;
	TextView txt_phone1;
	RelativeLayout layout;
	SlidingDrawer slidingdrawer_store;
	View scroll_store_content;
	LinearLayout llayout;
	Button btn_accountinformation;
	Button btn_myfavor;
	Context mcontext;
	WebView wv_storeinformation;
	private DBAdapter dbHelper;
	private Cursor cursor;

	// Login data of the current user
	boolean login_status = false;
	/**
	 * The user name, email and registration date are read only in onCreate; onRestart refreshes
	 * only login_status.
	 */
	String username = "";
	String password = "";
	String email = "";
	String regDate = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		btn_back = (Button)findViewById(R.id.btn_StoreBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_backtofirst = (Button)findViewById(R.id.btn_StoreBackToFirst);
		btn_backtofirst.setOnClickListener(btnDoListener);
		btn_phone = (Button)findViewById(R.id.btn_StorePhone);
		btn_phone.setOnClickListener(btnDoListener);
		btn_map = (Button)findViewById(R.id.btn_StoreMap);
		btn_map.setOnClickListener(btnDoListener);
		
		llayout = (LinearLayout)findViewById(R.id.LinearLayout_store_content);
		// The content layout is inflated and added to the container, so its child views are looked
		// up through scroll_store_content rather than the activity.
		scroll_store_content = View.inflate(this, R.layout.store_content1, null);
		llayout.removeAllViews();
		llayout.addView(scroll_store_content);
		
		imageView_store = (ImageView) scroll_store_content.findViewById(R.id.imageView_store);
		// Directory holding the store images
		mcontext = getApplicationContext();
		data_directory = new File(mcontext.getFilesDir(), "Store");
		// mkdir creates only this one level inside the app files directory, which is enough for
		// LoadImage's path.
		if (data_directory.exists() == false) {
			data_directory.mkdir();
		}
		it = getIntent();
		// A rowid of 0, the default when the extra is missing, skips the database and leaves every
		// field empty.
		int rowid = it.getIntExtra("rowid", 0);
		if (rowid != 0){
			dbHelper = new DBAdapter(this);
			dbHelper.open();
			cursor = dbHelper.fetchStoreData(rowid);
			// All values below are read from the first row of the result.
			cursor.moveToFirst();
			storeName = cursor.getString(cursor.getColumnIndex("StoreName"));
			storePhone = cursor.getString(cursor.getColumnIndex("StoreTelephone1"));
			storePhone1 = cursor.getString(cursor.getColumnIndex("StoreTelephone2"));
	    
			StoreDescription = cursor.getString(cursor.getColumnIndex("StoreDescription"));
			StoreAddress = cursor.getString(cursor.getColumnIndex("StoreAddress"));
			StoreHours= cursor.getString(cursor.getColumnIndex("StoreHours"));
			// pic1 holds a file name relative to the Store directory; with no name the image view
			// keeps its layout default.
			if(cursor.getString(cursor.getColumnIndex("pic1")) != null) {
				LoadImage(imageView_store,cursor.getString(cursor.getColumnIndex("pic1")));
			}
			// The cursor and database are closed right after reading, so nothing stays open for
			// the activity's lifetime.
			cursor.close();
			dbHelper.close();
			}
		
		txt_phone = (TextView)scroll_store_content.findViewById(R.id.textView_store_phone2);
		// The underline tags make the number look tappable; the store text is placed into the HTML
		// as it is.
		txt_phone.setText(Html.fromHtml("<u>" + storePhone + "</u>"));
		txt_phone.setOnClickListener(txtPhoneListener);
		txt_phone1 = (TextView)scroll_store_content.findViewById(R.id.textView_store_phone3);
		txt_phone1.setText(Html.fromHtml("<u>" + storePhone1 + "</u>"));
		txt_phone1.setOnClickListener(txtPhoneListener1);
		txt_address = (TextView)scroll_store_content.findViewById(R.id.textView_store_address2);
		txt_address.setText(Html.fromHtml("<u>" + StoreAddress + "</u>"));
		txt_address.setOnClickListener(txtaddressListener);
		txt_time = (TextView)scroll_store_content.findViewById(R.id.textView_store_time3);
		txt_time.setText(StoreHours);
		txt_description = (TextView)scroll_store_content.findViewById(R.id.textView_store_description2);
		txt_description.setText("\u5E97\u5BB6\u4ECB\u7D39: " + StoreDescription);
		txt_storename = (TextView)findViewById(R.id.textView_StoreName);
		txt_storename.setText(storeName);
		// Selected so that a long store name scrolls as a marquee
		txt_storename.setSelected(true);
		
		btn_myfavor = (Button)findViewById(R.id.btn_MyFavor_store);
		btn_myfavor.setOnClickListener(btnDoListener);
		btn_accountinformation = (Button)findViewById(R.id.btn_AccountInfomation_store);
		btn_accountinformation.setOnClickListener(btnDoListener);
		layout = (RelativeLayout)findViewById(R.id.RelativeLayout_storeDrawer);
		slidingdrawer_store = (SlidingDrawer)findViewById(R.id.slidingDrawer_store);
		// Drawer opening is handled by DrawerOpenListener, given the drawer's layout and this
		// activity.
		slidingdrawer_store.setOnDrawerOpenListener(new DrawerOpenListener(layout,this));
		it = new Intent (this ,LoginActivity.class);
		it_accountInformation = new Intent (this, AccountInformationActivity.class);
		it_myfavor = new Intent (this, MyFavorActivity.class);
		it_map = new Intent(this, MapStoreActivity.class);
		
		// Login data stored by the login activity
		SharedPreferences myPref = getSharedPreferences("login_data", MODE_PRIVATE);
		// Defaults are false and empty strings when the user has never logged in.
		login_status = myPref.getBoolean("\u767b\u5165\u72c0\u614b", false);
		username = myPref.getString("\u5e33\u865f", "");
		password = myPref.getString("\u5bc6\u78bc", "");
		email = myPref.getString("\u96fb\u5b50\u90f5\u4ef6", "");
		regDate = myPref.getString("\u8a3b\u518a\u6642\u9593", "");
	}

	// Shows an image from the store data directory
	private void LoadImage(ImageView image, String imagename) {
        // The file is shown through a file URI built from the Store directory and the given name.
        File imageFile = new File(data_directory, imagename);
        Uri uri = Uri.fromFile(imageFile);
        image.setImageURI(uri);
}
	
	private OnClickListener btnDoListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btn_StoreBack){
				setResult(RESULT_CANCELED);
				finish(); 
			}else if (v.getId() == R.id.btn_StoreBackToFirst){
				
				setResult(RESULT_OK);
				finish(); 
			}else if (v.getId() == R.id.btn_MyFavor_store){
				// Favourites need a login first
				if (!login_status){
				// The login screen is started with request code 100; when it closes, onRestart
				// reads the login flag again.
				startActivityForResult(it,100);
				}
				else
				{	
				startActivity(it_myfavor);
				}
			}else if (v.getId() == R.id.btn_AccountInfomation_store){
				// Account information needs a login first
				if (!login_status){
				startActivityForResult(it,100);
				}
				else{
					// The account screen gets the values read from preferences in onCreate.
					it_accountInformation.putExtra("\u5e33\u865f", username);
					it_accountInformation.putExtra("\u96fb\u5b50\u90f5\u4ef6",email);
					it_accountInformation.putExtra("\u8a3b\u518a\u65e5\u671f",regDate);
					startActivity(it_accountInformation);
				}
			}else if (v.getId() == R.id.btn_StorePhone){
				// The phone button has no action here
			}else if (v.getId() == R.id.btn_StoreMap){
				// Extras on a reused intent are overwritten by key, so the latest store name is
				// always sent.
				it_map.putExtra("\u5e97\u5bb6\u540d\u7a31", storeName);
				startActivity(it_map);
				}
		}
	};
		

	private OnDrawerOpenListener draweropenListener = new OnDrawerOpenListener(){

		@Override
		public void onDrawerOpened() {
			// Sets the drawer layout height to 150 pixels on its existing layout params.
			layout.getLayoutParams().height = 150;
		}};
	
	// Dials the number shown in the dialog, turning the extension marker into a pause
	private OnClickListener btnPhoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView txt_dialog_number = (TextView)dialog.findViewById(R.id.dialog_phone_textview1);
			String phone = txt_dialog_number.getText().toString();
			// For example, a number followed by the marker and then 123 becomes the number, a
			// comma and 123, and the comma makes the dialer pause before sending 123.
			if (phone.contains("\u5206\u6a5f")) {
				phone = phone.replace("\u5206\u6a5f", ",");
			}
			Intent it = new Intent();
			// ACTION_VIEW with a tel URI opens the dialer with the number filled in, without
			// placing the call itself.
			it.setAction(Intent.ACTION_VIEW);
			it.setData(Uri.parse("tel:"+phone));
            startActivity(it);
            // The dialog is closed after the dialer has been launched.
            dialog.cancel();
		}
	};
	
	private OnClickListener btnEmailListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.cancel();
		}
	};
	
	private OnClickListener txtaddressListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does the same as the map button in btnDoListener.
			it_map.putExtra("\u5e97\u5bb6\u540d\u7a31", storeName);
			startActivity(it_map);
		}
	};
	
	private OnClickListener txtPhoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title is a fixed prefix plus the store name, the content is the first number,
			// and the type "phone" gives OK the dialing action.
			showDialog("\u64A5\u6253 " + storeName,storePhone,"phone");
			
		}
	};
		private OnClickListener txtPhoneListener1 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog("\u64A5\u6253 " + storeName,storePhone1,"phone");
				
			}
		};
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Closing the drawer on return means the screen always comes back with the drawer shut.
		slidingdrawer_store.close();
		// A log-in made from this screen's drawer is seen on return
		login_status = getSharedPreferences("login_data", MODE_PRIVATE).getBoolean("\u767b\u5165\u72c0\u614b", false);
	}
	// Shows a confirm dialog with a title and content; the type selects the OK action
	private void showDialog(String title,String content,String type) {
		// Each call builds a new Dialog and replaces the field; because it is not cancelable, only
		// its buttons close it.
		dialog = new Dialog(StoreActivity.this,R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog_phone);
		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		// Sized from the screen: on a 1080 by 1920 screen the dialog is 864 wide and 768 high, and
		// alpha 0.75 makes it partly see-through.
		lp.height = (int) (size.y * 0.4);
		lp.width = (int) (size.x * 0.8);
		lp.alpha = 0.75f;
		
		TextView txt_title = (TextView)dialog.findViewById(R.id.dialog_phone_textview);
		txt_title.setText(title);
		
		TextView txt_content = (TextView)dialog.findViewById(R.id.dialog_phone_textview1);
		txt_content.setText(content);
		
		Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_phone_btn_ok);
		// compareTo is exact and case-sensitive, so any type other than "phone" or "Email" leaves
		// OK with no listener.
		if (type.compareTo("phone") == 0){
		btn_dialog_ok.setOnClickListener(btnPhoneListener);}
		else if (type.compareTo("Email") == 0){
		btn_dialog_ok.setOnClickListener(btnEmailListener);}
		
		Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_phone_btn_cancel);
		// Cancel only closes the dialog, whatever the type.
		btn_dialog_cancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}});
		
		dialog.show();
	}
}
