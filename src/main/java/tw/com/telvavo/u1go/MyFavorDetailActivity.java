/*
 * Shows one saved coupon row from the local database, chosen by the "rowid" intent extra, and lets
 * the user go back, share it to Facebook, open its barcode image in Barcode1Activity, or mark it
 * as used. onCreate reads the whole row once into the information map, fills the views from it and
 * from the cursor, and then closes the cursor. Images are read from files in the app's files/U1
 * folder. The Facebook UiLifecycleHelper is handed every lifecycle callback so that a share dialog
 * started in shareToFb can report back through onActivityResult. Confirming use writes isUsed
 * through the DBAdapter, which stays open until onDestroy.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.HashMap;

public class MyFavorDetailActivity extends Activity{
	
	//layout按鈕物件
	Button btn_back,btn_backtofirst,btn_sharetofb,btn_use;			
	//layout文字物件
	TextView store_title,store_subtitle,store_time,store_contenttitle,store_content,store_barcode;
	//layout圖片物件
	ImageView store_image,store_barcode_image;
	
	//資料庫存取
	private DBAdapter dbHelper;
	private Cursor cursor;
	
	/**
	 * Copy of the current row keyed by column name. After onCreate closes the cursor it is the
	 * only source of row data, so shareToFb reads the title, dates, content and thumbnailUrl from
	 * here.
	 */
	HashMap<String,Object> information=new HashMap<String,Object>();
	int isAddFavor;
	
	//Context用來讀取本機圖片檔案用的
	Context mcontext;	
	//條碼圖檔名稱與本機檔案讀取路徑
	String PicBarCode="";
	/**
	 * Subfolder name under the app's internal files directory. It is also sent to Barcode1Activity
	 * as "data_path" so that activity looks for the barcode file in the same folder.
	 */
	private static final String Favor_data_path="U1";
	private File Favordata_directory;
	
	//自訂Dialog
	Dialog dialog;	
	
	//分享功能
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Row being shown, or 0 when the intent carries no "rowid" extra. It is also the key that
	 * updateU1Data uses when the coupon is confirmed as used.
	 */
	int rowid;
	File data_directory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favor_detail);

		btn_back=(Button)findViewById(R.id.btn_MyFavorDBack);
		btn_back.setOnClickListener(btnDoListener);
		
		btn_backtofirst=(Button)findViewById(R.id.btn_MyFavorDBackToFirst);
		btn_backtofirst.setOnClickListener(btnDoListener);
		
		btn_sharetofb = (Button) findViewById(R.id.btn_MyFavorDsharetoFB);
		btn_sharetofb.setOnClickListener(btnDoListener);
		
		btn_use=(Button)findViewById(R.id.btn_MyFavorDuse);
		btn_use.setOnClickListener(btnDoListener);
		
		store_title= (TextView)findViewById(R.id.textView_MyFavorDTitle);
		store_subtitle=(TextView)findViewById(R.id.textView_MyFavorDsubTitle);
		store_time=(TextView)findViewById(R.id.textView_MyFavorDTime);
		store_contenttitle=(TextView)findViewById(R.id.textView_MyFavorDContentTitle);
		store_content=(TextView)findViewById(R.id.textView_MyFavorDContent);
		store_barcode=(TextView)findViewById(R.id.textView_MyFavorDbarcode);
		
		store_image=(ImageView)findViewById(R.id.imageView_MyFavorD);
		store_barcode_image = (ImageView) findViewById(R.id.imageView_MyFavorDbarcode);
		mcontext=this.getApplicationContext();
		
		//建立本機圖檔儲存的資料夾
		// Both data_directory and Favordata_directory point to files/U1, so either of the two
		// existence checks creates it.
		data_directory=new File(mcontext.getFilesDir(),Favor_data_path);
		if(!data_directory.exists())
		{
			data_directory.mkdir();
		}
		
		//建立本機圖檔儲存的資料夾
		Favordata_directory=new File(getApplicationContext().getFilesDir(),Favor_data_path);
		if(!Favordata_directory.exists())
			Favordata_directory.mkdirs();
		
		//取得前一頁的資料
		rowid = getIntent().getIntExtra("rowid", 0);
		
		//資料庫操作： 利用rowid讀取資料
		dbHelper = new DBAdapter(this); 
        // The adapter must be open before the fetch. It is left open after onCreate because the
        // use-confirmation dialog writes through it later.
        dbHelper.open();
        cursor = dbHelper.fetchU1Data(rowid);
        // Precondition: fetchU1Data returns at least one row for rowid, because every getter below
        // reads this first row.
        cursor.moveToFirst();
        information.put("title", cursor.getString(cursor.getColumnIndex("title")));
        information.put("start_day",cursor.getString(cursor.getColumnIndex("start_day")));
        information.put("end_day",cursor.getString(cursor.getColumnIndex("end_day")));
        information.put("content",cursor.getString(cursor.getColumnIndex("content")));
        information.put("pic",cursor.getString(cursor.getColumnIndex("pic")));
        information.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
        information.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));
        information.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
        information.put("snPic", cursor.getString(cursor.getColumnIndex("snPic")));
        information.put("StoreName", cursor.getString(cursor.getColumnIndex("StoreName")));
        information.put("StoreNum", cursor.getString(cursor.getColumnIndex("StoreNum")));
        // The two flag columns are stored as boxed Integers and the rest as Strings. The (String)
        // casts below depend on that split.
        information.put("isAddFavor", cursor.getInt(cursor.getColumnIndex("isAddFavor")));
        information.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));

        store_title.setText((String)information.get("title"));	//店家的名稱
        store_title.setSelected(true);							//讓textview跑馬燈
        store_subtitle.setText((String)information.get("StoreName"));
        store_subtitle.setSelected(true);						//讓textview跑馬燈
        
        //顯示店家優惠的有效時間
        String period=((String)information.get("start_day"))+"~"+((String)information.get("end_day"));
        // Joins the two day columns with a tilde, so a start of A and an end of B show as "A~B". A
        // null day becomes the text "null" through string concatenation.
        store_time.setText(period);
        // Html.fromHtml turns the diamond entity into a symbol and bolds the heading text.
        store_contenttitle.setText(Html.fromHtml("&diams;<b>\u6d3b\u52d5\u8fa6\u6cd5</b>"));
        store_content.setText((String)information.get("content"));
        
        //在資料庫的內容不是null的時候才讀取
	if(cursor.getString(cursor.getColumnIndex("pic"))!=null)
	{
		//讀取資料庫：公司名稱對應的本機圖檔名稱
	        String filename = cursor.getString(cursor.getColumnIndex("pic"));
		LoadImage(store_image,filename);
	}
	store_barcode.setText((String) information.get("serialnumber"));
	// The barcode image and its click handler are set only when snPic is non-null and is not the
	// marker "fail". Otherwise PicBarCode stays "" and tapping the barcode area does nothing.
	if (cursor.getString(cursor.getColumnIndex("snPic")) != null)
	{
		// 資料庫檔案
		PicBarCode = cursor.getString(cursor.getColumnIndex("snPic"));
		if (PicBarCode.compareTo("fail") != 0) {
			LoadImage(store_barcode_image, PicBarCode);
			store_barcode_image.setOnClickListener(imgDoListener);
		}
	} 
	isAddFavor=cursor.getInt(cursor.getColumnIndex("isAddFavor"));
	// From here on, only the information map holds row data.
	cursor.close();
	// 分享至facebook的會用到的
	uiHelper = new UiLifecycleHelper(this, null);
	// The helper must be created before any lifecycle callback forwards to it. The null argument
	// means no session-state callback is registered.
	uiHelper.onCreate(savedInstanceState);
	}

	
	/**
	 * 將該優惠資料分享至Facebook的功能
	 */
	private void shareToFb() {
		String shareDescription="";
		String sharelink = "http://203.0.113.10/apps/u1go/index.html";
		// Uses the same "start~end" format as store_time.
		String shareCaption=(String)information.get("start_day")+"~"+(String)information.get("end_day");
		String picUrl=(String)information.get("thumbnailUrl");
		String name=(String)information.get("title");
		shareDescription=(String)information.get("content");
		// The picture is the remote thumbnailUrl rather than the local pic file, because the share
		// dialog is given a URL.
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
				.setLink(sharelink).setCaption(shareCaption).setPicture(picUrl)
				.setName(name).setDescription(shareDescription)
				.build();
		// present() launches the share dialog and returns a pending call. Tracking that call lets
		// uiHelper match the later result that arrives in onActivityResult.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}
	
	// =====================================================================
	// 分享使用的function
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Passes every activity result to the helper. Share success or failure is only logged and
		// does not change the screen.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e("Activity",
								String.format("Error: %s", error.toString()));
					}

					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i("Activity", "Success!");
					}
				});
		
	}
	// ======================================================

	@Override
	protected void onDestroy() {
		// The database is closed before the activity is torn down, and the helper is told last.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
        

	// 開啟應用程式內部抓圖片
	private void LoadImage(ImageView image,String imagename) {
		// Always resolves the name inside Favordata_directory, so both the store picture and the
		// barcode file must live in files/U1.
		File imageFile = new File(Favordata_directory, imagename);
		Uri uri = Uri.fromFile(imageFile);
		image.setImageURI(uri);
	}
	
	// ===================================================================	
	/*
	 * 按鈕監聽器
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_MyFavorDBack) {
				// 用setResult的方式寫入resultcode 即可回到指定的activity, 若為0的話回到myFavorActivity
				setResult(RESULT_CANCELED);
				finish();
			} else if (v.getId() == R.id.btn_MyFavorDBackToFirst) {
				// 直接回到首頁
				setResult(RESULT_OK);
				finish();
			}
			else if(v.getId()==R.id.btn_MyFavorDsharetoFB) {
				shareToFb();
			}
			else if(v.getId()==R.id.btn_MyFavorDuse){
				// Type 1 is the confirm-or-cancel form; confirming marks the coupon as used.
				showMyDialog("是否確定使用此優惠券?",1);
			}
		}
	};

	private View.OnClickListener imgDoListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Sends the barcode file name, its folder, the serial number text and the store name
			// as they currently appear on screen.
			Intent it_barcode = new Intent(MyFavorDetailActivity.this,Barcode1Activity.class);			
			it_barcode.putExtra("BarcodeImage", PicBarCode);
			it_barcode.putExtra("data_path", Favor_data_path);
			it_barcode.putExtra("BarcodeText", store_barcode.getText().toString());
			it_barcode.putExtra("BarcodeName", store_subtitle.getText().toString());
			startActivity(it_barcode);
		}
	};
	
	// ==============================================================================================
	private void showMyDialog(String content,final int dialogType) {
		// Builds a dialog that cannot be cancelled from the mydialog layout. Type 0 shows only OK,
		// which closes it. Type 1 asks for confirmation. For any other type the buttons get no
		// listeners.
		dialog = new Dialog(this,R.style.MyDialog);
		// 使Dialog不能取消
		dialog.setCancelable(false);
		// 以mydialog為model
		dialog.setContentView(R.layout.mydialog);
		// 透過Dialog取出model中的layoutParams相關資料
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);

		// getwindow
		WindowManager m = getWindowManager();
		// Display getwindow
		Display d = m.getDefaultDisplay();
		// For a 1080x1920 display the code below sets lp to 972 wide (1080*0.9) and 576 high
		// (1920*0.3), with 0.75 alpha.
		Point size = new Point();
		// 透過getsize存入size變數中
		d.getSize(size);

		// 設定高度為螢幕的0.3
		lp.height = (int) (size.y * 0.3);
		// 設定寬度為螢幕的0.9
		lp.width = (int) (size.x * 0.9);
		// 設定透明度
		lp.alpha = 0.75f;
		TextView txt_dialog = (TextView) dialog
				.findViewById(R.id.dialog_textview);
		txt_dialog.setText(content);
		Button btn_dialog_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
		btn_dialog_ok.setText("確定");
		Button btn_dialog_cancel = (Button) dialog
				.findViewById(R.id.dialog_btn_cancel);
		// A pure notice needs no cancel button, so it is hidden.
		if (dialogType == 0) {
			btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			btn_dialog_cancel.setVisibility(View.GONE);
		} else if (dialogType == 1) {
			btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Updates the in-memory copy, then writes only the isUsed column for this row.
					// The activity then finishes without calling setResult, so the caller gets
					// RESULT_CANCELED, the same code the back button sends.
					information.put("isUsed",1);
					HashMap<String, Object> item = new HashMap<String, Object>();
					// 放入是否已使用的資訊
					item.put("isUsed", 1);
					dbHelper.updateU1Data(rowid, item);
					dialog.cancel();
					finish();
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

	

}
