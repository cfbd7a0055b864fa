/*
 * Shows one coupon-like item from the U1 table by row id: store name, period, content, an image
 * and a serial number with an optional barcode image, all files kept under filesDir/U1. The user
 * can add it to favorites, which copies the thumbnail into filesDir/Favor and inserts the row's
 * values into the favor table, or mark it used after a confirmation dialog, which updates both the
 * U1 row and any favor row with the same serial. The values read in onCreate are kept in the
 * information map, which addToFavor inserts as is. The field dbHelper opened in onCreate is used
 * by the use-confirm listener and closed in onDestroy. Tapping the barcode image opens
 * Barcode1Activity.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import googleAnalytics.TrackerTag;

import java.io.File;
import java.util.HashMap;

public class NewsU1Activity extends Activity {

	/**
	 * Subfolder of filesDir that holds copies of favorite thumbnails.
	 */
	private static final String Favor_data_path = "Favor";
	Button btn_back,btn_backtofirst,btn_sharetofavor,btn_use;
	Dialog dialog;
	TextView store_title,store_subtitle,store_time,store_contenttitle,store_content,store_barcode;
	ImageView store_image,store_barcode_image;
	private Cursor cursor;
	private DBAdapter dbHelper;
	Context mcontext;
	File data_directory;
	private File Favordata_directory;
	/**
	 * 1 once this item is a favorite, 0 otherwise; read from the row and set to 1 by addToFavor.
	 */
	int isAddFavor;
	int rowid;
	/**
	 * Barcode image file name; stays empty when snPic is null, and is handed to Barcode1Activity
	 * on tap.
	 */
	String PicBarCode="";
	
	/**
	 * Snapshot of the row keyed by column name, with Strings for text columns and boxed Integers
	 * for isAddFavor and isUsed.
	 */
	HashMap<String, Object> information = new HashMap<String, Object>();
	
	private final String trackerCategory="最新消息";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_u1);
		
		btn_back = (Button)findViewById(R.id.btn_NewsU1Back);
    	btn_back.setOnClickListener(btnDoListener);
    	btn_backtofirst = (Button)findViewById(R.id.btn_NewsU1BackToFirst);
    	btn_backtofirst.setOnClickListener(btnDoListener);
    	btn_sharetofavor = (Button)findViewById(R.id.btn_news_u1_sharetofavir);
    	btn_sharetofavor.setOnClickListener(btnDoListener);
    	btn_use = (Button)findViewById(R.id.btn_news_u1_use);
    	btn_use.setOnClickListener(btnDoListener);
		
		store_title = (TextView)findViewById(R.id.textView_news_u1_detailTitle);
		store_subtitle = (TextView)findViewById(R.id.textView_news_u1_detailsubTitle);
		store_time = (TextView)findViewById(R.id.textView_news_u1_detailTime);
		store_contenttitle = (TextView)findViewById(R.id.textView_news_u1_detailContentTitle);
		store_content = (TextView)findViewById(R.id.textView_news_u1_detailContent);
		store_barcode = (TextView)findViewById(R.id.textView_news_U1barcode);
		store_image = (ImageView)findViewById(R.id.imageView_news_u1_detail);
		store_barcode_image = (ImageView)findViewById(R.id.imageView_news_U1barcode);
		
		mcontext=this.getApplicationContext();
		data_directory = new File(mcontext.getFilesDir(), "U1");
		if (!data_directory.exists()) {
			data_directory.mkdir();
		}
		Favordata_directory = new File(this.getApplicationContext().getFilesDir(), Favor_data_path);
		if (!Favordata_directory.exists()) {
			// mkdirs also creates any missing parent folders, unlike the mkdir call for U1.
			Favordata_directory.mkdirs();
		}
		
		rowid = getIntent().getIntExtra("rowid",0);
		
		dbHelper = new DBAdapter(this);
    	dbHelper.open();
    	cursor=dbHelper.fetchU1Data(rowid);
    	// Precondition: the row exists; every read below uses this first row.
    	cursor.moveToFirst();
    	
    	information.put("title", cursor.getString(cursor.getColumnIndex("title")));
    	information.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
    	information.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
    	information.put("content", cursor.getString(cursor.getColumnIndex("content")));
    	information.put("pic", cursor.getString(cursor.getColumnIndex("pic")));
    	information.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
    	information.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
    	information.put("snPic", cursor.getString(cursor.getColumnIndex("snPic")));
    	information.put("StoreName", cursor.getString(cursor.getColumnIndex("StoreName")));
    	information.put("StoreNum", cursor.getString(cursor.getColumnIndex("StoreNum")));
    	information.put("isAddFavor",cursor.getInt(cursor.getColumnIndex("isAddFavor")));
    	information.put("isUsed",cursor.getInt(cursor.getColumnIndex("isUsed")));
    	
		store_title.setText((String) information.get("title"));
		// Selecting the view is what starts a marquee scroll when the layout sets marquee
		// ellipsizing, so long titles and store names can scroll.
		store_title.setSelected(true);
		store_subtitle.setText((String) information.get("StoreName"));
		store_subtitle.setSelected(true);
		String period = (String) information.get("start_day")+"~"+(String) information.get("end_day");
		store_time.setText(period);
		// Html.fromHtml turns the diamond entity into its symbol and renders the heading in bold.
		store_contenttitle.setText(Html.fromHtml("&diams;<b>活動辦法</b>"));
		store_content.setText((String) information.get("content"));
		if(cursor.getString(cursor.getColumnIndex("pic"))!=null){
			String filename = cursor.getString(cursor.getColumnIndex("pic"));
			LoadImage(store_image,filename);
		}
		store_barcode.setText((String) information.get("serialnumber"));
		if(cursor.getString(cursor.getColumnIndex("snPic"))!=null){
			PicBarCode = cursor.getString(cursor.getColumnIndex("snPic"));
			// The literal "fail" counts as no barcode image: nothing is loaded and the barcode
			// gets no click listener.
			if(PicBarCode.compareTo("fail")!=0)
			{
				LoadImage(store_barcode_image,PicBarCode);
				store_barcode_image.setOnClickListener(imgDoListener);
			}
			
		}
		isAddFavor=cursor.getInt(cursor.getColumnIndex("isAddFavor"));
		cursor.close();

	}

	/**
	 * Checks the favor table by serial number first, so an item already favored elsewhere only has
	 * its U1 flag synced and gets the duplicate notice. Otherwise it copies the thumbnail, inserts
	 * the map with isAddFavor 1 and flags the U1 row. E.g. isAddFavor 0 with no favor row for the
	 * serial leads to copy, insert, update and the added notice.
	 */
	private void addToFavor(){
		// This local helper and cursor shadow the fields. Both are closed at the end.
		DBAdapter dbHelper = new DBAdapter(this);
    	dbHelper.open();
    	
    	// The serial comes from the barcode text view, which onCreate filled from serialnumber.
    	String serial = store_barcode.getText().toString();
    	Cursor cursor = dbHelper.fetchFavorDatabySerialnumber(serial);
    	if(cursor.getCount()>0){
    		cursor.moveToFirst();
    		HashMap<String, Object> item = new HashMap<String, Object>();
    		item.put("isAddFavor", 1);
    		dbHelper.updateU1Data(rowid, item);
    		isAddFavor = 1;
    	}
		// An isAddFavor value other than 0 or 1 takes neither branch, so nothing is inserted or
		// shown.
		if(isAddFavor==1){
			showMyDialog("重複收藏",0);
		}else if(isAddFavor==0){
			if(information.get("thumbnail")!=null){
				// The thumbnail is copied from the U1 folder to the Favor folder under the same
				// file name.
				File src = new File(data_directory, (String) information.get("thumbnail"));
		        File dest = new File(Favordata_directory, (String) information.get("thumbnail"));
		        FileOperate.copyFile(src.getPath(), dest.getPath());
			}

			// Set before the insert so the new favor row records itself as added.
			information.put("isAddFavor", 1);
			dbHelper.insertRecordToFavorTable(information);
			
			HashMap<String, Object> item = new HashMap<String, Object>();
    		item.put("isAddFavor", 1);
    		dbHelper.updateU1Data(rowid, item);
    		showMyDialog("已收藏至我的最愛",0);
		}
		
		cursor.close();
		dbHelper.close();
	}
	/**
	 * Unlike NewsNetActivity, decodes through ImageProcess.getBitmap and sets the bitmap itself;
	 * both item and barcode images resolve against the U1 folder.
	 */
	private void LoadImage(ImageView image,String imagename){
		File imageFile = new File(data_directory,imagename);
        Uri uri = Uri.fromFile(imageFile);
        Bitmap bitmap = ImageProcess.getBitmap(uri, this, 800, 572);
        image.setImageBitmap(bitmap);
	}
	/**
	 * dialogType 0 gives an OK-only notice. dialogType 1 asks for confirmation before marking the coupon
	 * used. Listeners are attached only for these two values.
	 */
	private void showMyDialog(String content,int dialogType){
		dialog = new Dialog(this,R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);
	    WindowManager m = getWindowManager();
	        Display d = m.getDefaultDisplay();
	        Point size = new Point();
	        d.getSize(size);
	    // Same sizing as the other notice: 90% of screen width, 30% of height, 75% opacity.
	    lp.height = (int) (size.y * 0.3); 
	    lp.width = (int) (size.x * 0.9); 
	    lp.alpha = 0.75f;
	    
	    TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview);
	    txt_dialog.setText(content);
	    
	    Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_btn_ok);
	    btn_dialog_ok.setText("確定");
	    Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_btn_cancel);
	    
	    if(dialogType == 0){
	    	btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		    btn_dialog_cancel.setVisibility(View.GONE);
	    }else if(dialogType == 1){
	    	// Confirming marks the item used in memory, in the U1 row and in any favor row with
	    	// the same serial, then closes the activity.
	    	btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					information.put("isUsed", 1);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("isUsed", 1);
		    		dbHelper.updateU1Data(rowid, item);
		    		
		    		String serial = store_barcode.getText().toString();
		        	// Reuses the cursor field, which is closed just below.
		        	cursor = dbHelper.fetchFavorDatabySerialnumber(serial);
		        	// With no favor row for this serial, only the U1 row changes.
		        	if(cursor.getCount()>0){
		        		cursor.moveToFirst();
		        		dbHelper.updateFavorData(cursor.getInt(cursor.getColumnIndex("_id")),item);
		        	}
		        	cursor.close();
		        	
					dialog.cancel();
					// No setResult call comes before finish here, so the caller gets the default
					// RESULT_CANCELED.
					NewsU1Activity.this.finish();
				}
			});
		    btn_dialog_cancel.setText("取消");
		    btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
	    }

		dialog.show();
	}
	
	 private Button.OnClickListener btnDoListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_NewsU1Back)
			{	
				setResult(RESULT_CANCELED);
				finish();
			}
			else if(v.getId() == R.id.btn_NewsU1BackToFirst){
				setResult(RESULT_OK);
				finish();
			}
			else if(v.getId() == R.id.btn_news_u1_sharetofavir){
				// Both log and analytics labels include the title taken from the map.
				addToFavor();
				Log.e("Tracker_tag","收藏_"+information.get("title"));
				TrackerTag.buttonAction(NewsU1Activity.this, trackerCategory, "button_press", "內層收藏_"+information.get("title"));
			}
			else if(v.getId() == R.id.btn_news_u1_use){
				Log.e("Tracker_tag","使用_"+information.get("title"));
				TrackerTag.buttonAction(NewsU1Activity.this, trackerCategory, "button_press", "使用_"+information.get("title"));
				// The item is marked used only when this dialog's confirm button is pressed;
				// cancel just closes it.
				showMyDialog("是否確定使用此優惠券?",1);
			}
		}
	};
	
	/**
	 * Registered only when snPic is non-null and not "fail"; the extras carry the image name, the
	 * folder name U1, the serial and the store name.
	 */
	private View.OnClickListener imgDoListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			Intent it_barcode = new Intent(NewsU1Activity.this,Barcode1Activity.class);
			it_barcode.putExtra("BarcodeImage", PicBarCode);
			it_barcode.putExtra("data_path", "U1");
			it_barcode.putExtra("BarcodeText", store_barcode.getText().toString());
			it_barcode.putExtra("BarcodeName", store_subtitle.getText().toString());
			startActivity(it_barcode);
			
		}
	};

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

}
