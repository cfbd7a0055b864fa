/*
 * Loads one card row from DBAdapter by the row id in the launching intent's "位置" extra, fills the
 * text views, and shows the front picture and the barcode picture from files under the app's
 * MobileCardData folder. The phone, address and email texts get click listeners only when their
 * column is non-null. Phone and email open a confirm dialog whose OK button sends a tel: or
 * mailto: intent, and the address opens MapActivity. The change button flips cardImageDirection
 * between "正面" and "背面" and swaps image_card using cardPicFront and cardPicBack. onRestart repeats
 * the load so edits made in MobileCard_EditActivity show on return, and it resets the toggle to
 * the front.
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
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows one stored card by row id, and toggles the card picture between front and back.
 */
public class MobileCardDetailActivity extends Activity {
	
	/**
	 * Application context, used only to reach getFilesDir.
	 */
	Context mcontext;
	/**
	 * Folder "MobileCardData" inside the app's private files dir; LoadImage resolves every picture
	 * name read from the database against it.
	 */
	File data_directory;
	String data_path;
	
	Button btn_back,btn_edit,btn_change;
	ImageView image_barcode,image_card;
	TextView txt_titlename,txt_name,txt_phone,txt_address,
	txt_email,txt_remark,txt_barcode;
	
	/**
	 * Side shown now, either "正面" or "背面"; after a toggle or onRestart, the change button's label
	 * names the other side.
	 */
	String cardImageDirection="正面";
	/**
	 * "default" in the front and back fields means show the bundled drawable rather than a file.
	 * cardPicBarCode stays null when the card has no barcode picture.
	 */
	String cardPicFront,cardPicBack,cardPicBarCode;
	
	/**
	 * Set once in onCreate and reused by onRestart and the edit button, so reloads and the editor
	 * address the same row.
	 */
	int rowid;
	
	/**
	 * it_edit and it_barcode are built once at the end of onCreate and reused on every click; each
	 * putExtra overwrites the same keys.
	 */
	Intent it,it_edit,it_barcode;
	
	/**
	 * Holds the dialog from the latest showDialog call so the OK listeners can cancel it; each
	 * call replaces it.
	 */
	Dialog dialog;
	
	private Cursor cursor;
	/**
	 * The cursor and helper are opened and closed within onCreate and onRestart; neither stays
	 * open between them.
	 */
	private DBAdapter dbHelper;
	
	/**
	 * Resource names resolved at runtime with getIdentifier in the current package, used when a
	 * side is "default".
	 */
	private static final String defaultCardFront = "@drawable/defaultcard_front";
	private static final String defaultCardBack = "@drawable/defaultcard_back";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_card_detail);
		
		mcontext=getApplicationContext();
		data_path="MobileCardData";
		// mkdir creates only this one level below the directory from getFilesDir.
		data_directory= new File(mcontext.getFilesDir(), data_path);
		if (!data_directory.exists())
			data_directory.mkdir();
		
		btn_back=(Button)findViewById(R.id.btn_Card_Detail_Back);
		btn_back.setOnClickListener(btnDoListener);
		btn_edit=(Button)findViewById(R.id.btn_Card_Detail_Edit);
		btn_edit.setOnClickListener(btnDoListener);
		btn_change=(Button)findViewById(R.id.btn_Card_Detail_ChangeImage);
		btn_change.setOnClickListener(btnDoListener);

		txt_titlename=(TextView)findViewById(R.id.textView_Card_Detail_TitleName);
		txt_name=(TextView)findViewById(R.id.textView_Card_Detail_Name);
		txt_phone=(TextView)findViewById(R.id.textView_Card_Detail_Phone);
		txt_address=(TextView)findViewById(R.id.textView_Card_Detail_Address);
		txt_email=(TextView)findViewById(R.id.textView_Card_Detail_Email);
		txt_remark=(TextView)findViewById(R.id.textView_Card_Detail_Remark);
		txt_barcode=(TextView)findViewById(R.id.textView_card_detail_barcode);
		image_barcode=(ImageView)findViewById(R.id.imageView_card_detail_barcode);
		image_card=(ImageView)findViewById(R.id.imageView_card_detail_card);
		
		it=getIntent();
		// A missing extra falls back to row id 0.
		rowid=it.getIntExtra("位置", 0);

        dbHelper = new DBAdapter(this);
        dbHelper.open();
        cursor = dbHelper.fetchCard(rowid);
        // moveToFirst's result is not checked, so the row must exist; every read below assumes the
        // cursor sits on it.
        cursor.moveToFirst();
        // The card name fills both the title and the name field.
        txt_titlename.setText(cursor.getString(cursor.getColumnIndex("cardName")));
        txt_name.setText(cursor.getString(cursor.getColumnIndex("cardName")));
        
        String phone=cursor.getString(cursor.getColumnIndex("cardPhone"));
        if(phone!=null){
        	// The underline is markup only; getText().toString() later returns the plain phone
        	// text without the tags, which the dial listener relies on.
        	txt_phone.setText(Html.fromHtml("<u>"+phone+"</u>"));
            txt_phone.setOnClickListener(txtPhoneListener);
        }
        
      	String address=cursor.getString(cursor.getColumnIndex("cardAddress"));
      	if(address!=null){
      		txt_address.setText(Html.fromHtml("<u>"+address+"</u>"));
      		txt_address.setOnClickListener(txtaddressListener);
      	}
        
      	String email =cursor.getString(cursor.getColumnIndex("cardEmail"));
      	if(email!=null){
      		txt_email.setText(Html.fromHtml("<u>"+email+"</u>"));
      		txt_email.setOnClickListener(txtEmailListener);
      	}
        
        txt_remark.setText(cursor.getString(cursor.getColumnIndex("cardRemark")));
        txt_barcode.setText(cursor.getString(cursor.getColumnIndex("cardBarcodeText")));

        // At row id 1 the stored front and back pictures are ignored and "default" is used. When
        // the front is "default", image_card is not set here and keeps the layout's image.
        if ( (cursor.getString(cursor.getColumnIndex("cardPicFront"))!=null) && rowid != 1) {
        	cardPicFront=cursor.getString(cursor.getColumnIndex("cardPicFront"));
        	LoadImage(image_card,cardPicFront);
        } else {
        	cardPicFront="default";
        }

        if ( (cursor.getString(cursor.getColumnIndex("cardPicBack"))!=null) && rowid != 1) {
        	cardPicBack=cursor.getString(cursor.getColumnIndex("cardPicBack"));
        } else {
        	cardPicBack="default";
        }
        
        // When this column is null, cardPicBarCode stays null and the barcode image gets no
        // listener, so Barcode1Activity opens only for cards with a barcode picture.
        if( (cursor.getString(cursor.getColumnIndex("cardBarcodePic"))!=null) ){
        	cardPicBarCode=cursor.getString(cursor.getColumnIndex("cardBarcodePic"));
        	LoadImage(image_barcode,cardPicBarCode);
        	image_barcode.setOnClickListener(imgDoListener);
        }
        // Both are closed right after reading, since every value needed later has been copied into
        // fields or views.
        cursor.close();
        dbHelper.close();
        
		it_barcode=new Intent(MobileCardDetailActivity.this, Barcode1Activity.class);
        it_edit=new Intent(MobileCardDetailActivity.this, MobileCard_EditActivity.class);
	}
	//撥打電話或寄信的對話框
	private void showDialog(String Title,String text,String Mode){
		  //設置對話方塊
    	dialog = new Dialog(MobileCardDetailActivity.this, R.style.MyDialog);
    	dialog.setCancelable(false);//不可用返回鍵取消對話方塊
    	dialog.setContentView(R.layout.mydialog_phone);
    	//設置對話方塊寬度和高度
    	Window dialogWindow=dialog.getWindow();
    	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    	dialogWindow.setGravity(Gravity.NO_GRAVITY);
    	
    	//取得螢幕的高度和寬度
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
    	// The cast truncates: on a 1080x1920 screen the dialog gets width 864 and height 768;
    	// alpha 0.75 makes the whole window partly transparent.
    	lp.height = (int) (size.y * 0.4);
    	lp.width = (int) (size.x * 0.8);
    	lp.alpha=(float) 0.75;
    	
        TextView txt_title= (TextView)dialog.findViewById(R.id.dialog_phone_textview);
        txt_title.setText(Title);
        TextView txt_content = (TextView)dialog.findViewById(R.id.dialog_phone_textview1);
        txt_content.setText(text);
        
    	Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_phone_btn_ok);
    	// compareTo is an exact, case-sensitive match; any Mode other than "phone" or "Email"
    	// leaves OK without a listener, so only Cancel closes the dialog.
    	if(Mode.compareTo("phone")==0){
    		btn_dialog_ok.setOnClickListener(btnPhoneListener);
    	}else if(Mode.compareTo("Email")==0){
    		btn_dialog_ok.setOnClickListener(btnEmailListener);
    	}
    	Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_phone_btn_cancel);
    	btn_dialog_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
    	});
    	
    	dialog.show();
	}
	//撥打電話
	private View.OnClickListener btnPhoneListener = new View.OnClickListener()	{
		@Override
		public void onClick(View v) {
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			// The number comes from the text txt_phone shows now, not from the database value.
			it.setData(Uri.parse("tel:"+txt_phone.getText().toString()));
			startActivity(it);
			// The dialog is cancelled after startActivity so it is gone when the user comes back.
			dialog.cancel();
		}
	};
	//寄信
	private View.OnClickListener btnEmailListener = new View.OnClickListener()	{
		@Override
		public void onClick(View v) {
			Intent it= new Intent();
			it.setData(Uri.parse("mailto:"+txt_email.getText().toString()));
			it.setAction(Intent.ACTION_VIEW);
			startActivity(it);
			dialog.cancel();
		}
    };
    
	//各種按鈕事件(包含切換照片)
	private View.OnClickListener btnDoListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		// Back closes this screen. Edit opens the editor for the same row id in "Update"
    		// mode. The third button swaps the shown side.
    		if (v.getId()==R.id.btn_Card_Detail_Back){
    			MobileCardDetailActivity.this.finish();
    		}else if(v.getId()==R.id.btn_Card_Detail_Edit){
    			it_edit.putExtra("位置", rowid);
    			it_edit.putExtra("Mode", "Update");
    			startActivity(it_edit);
    		}else if(v.getId()==R.id.btn_Card_Detail_ChangeImage){
    			// The direction and the button label change only inside the inner blocks,
    			// together, so they stay in step.
    			if(cardImageDirection=="正面"){
    				if(cardPicBack!=null){
	    				if(cardPicBack.compareTo("default")==0){
	    					//"default_back"
	    					int IconResource = getResources().getIdentifier(defaultCardBack, null, getPackageName());
	                        image_card.setImageResource(IconResource);
	                    }else{
	    					// Load camera card
	                        LoadImage(image_card,cardPicBack);
	                    }
	    				btn_change.setText("正面");
	    				cardImageDirection="背面";
    				}
    			}else if(cardImageDirection=="背面"){
    				if(cardPicFront!=null){
	    				if(cardPicFront.compareTo("default")==0){
	    					//"default_front"
	    					int IconResource = getResources().getIdentifier(defaultCardFront, null, getPackageName());
	                        image_card.setImageResource(IconResource);
	                    }else{
	    					// Load camera card
	                        LoadImage(image_card,cardPicFront);
	                    }
	    				btn_change.setText("背面");
	    				cardImageDirection="正面";
    				}
    			}
    		}
    	}
    };
    //撥打電話按鈕事件
    private View.OnClickListener txtPhoneListener = new View.OnClickListener()	{
		@Override
		public void onClick(View v) {
			String storePhone = txt_phone.getText().toString();
			String storeName = txt_name.getText().toString();
			// The dialog shows the name and phone as they are currently displayed.
			showDialog("撥打 "+storeName,storePhone,"phone");
		}
    };
    //電子信箱按鈕事件
  	private View.OnClickListener txtEmailListener = new View.OnClickListener()	{
  		@Override
  		public void onClick(View v) {
  			String storeName = txt_name.getText().toString();
  			String storeEmail = txt_email.getText().toString();
  			showDialog("寄信給 "+storeName,storeEmail,"Email");
  		}
    };
    //地址按鈕事件
  	private View.OnClickListener txtaddressListener = new View.OnClickListener()	{
  		@Override
  		public void onClick(View v) {
  			Intent it = new Intent(MobileCardDetailActivity.this, MapActivity.class);
			String storeName = txt_name.getText().toString();
  			// MapActivity receives the card name under "店家名稱" and "Flag" set to true; the address
  			// text itself is not passed.
  			it.putExtra("店家名稱", storeName);
  			it.putExtra("Flag", true);
  			startActivity(it);
  		}
    };
    //Barcode按鈕事件
  	private View.OnClickListener imgDoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				// Passes the barcode file name and a folder name equal to data_path so
				// Barcode1Activity can find the same file; text and title come from the views.
				it_barcode.putExtra("BarcodeImage", cardPicBarCode);
				it_barcode.putExtra("data_path", "MobileCardData");
				it_barcode.putExtra("BarcodeText", txt_barcode.getText().toString());
				it_barcode.putExtra("BarcodeName", txt_titlename.getText().toString());
				startActivity(it_barcode);
		}
    };

	private void LoadImage(ImageView image , String imagename){
    	// imagename is relative to data_directory; Uri.fromFile gives a file URI that setImageURI
    	// decodes into the view.
    	File imageFile = new File(data_directory, imagename);
        Uri uri = Uri.fromFile(imageFile);
        image.setImageURI(uri);
	}
	@Override
	public void onRestart() {
	  super.onRestart();
	  // A new DBAdapter is opened on each restart because onCreate closed its own.
	  dbHelper = new DBAdapter(this);
      dbHelper.open();
      cursor = dbHelper.fetchCard(rowid);
      cursor.moveToFirst();
      txt_titlename.setText(cursor.getString(cursor.getColumnIndex("cardName")));
      txt_name.setText(cursor.getString(cursor.getColumnIndex("cardName")));
      
      String phone=cursor.getString(cursor.getColumnIndex("cardPhone"));
      // A column that is now null keeps the previous text and listener, since only non-null values
      // are written.
      if(phone!=null){
    	  txt_phone.setText(Html.fromHtml("<u>"+phone+"</u>"));
	      txt_phone.setOnClickListener(txtPhoneListener);	      
      }
  	
  		String address=cursor.getString(cursor.getColumnIndex("cardAddress"));
  		if(address!=null){
  			txt_address.setText(Html.fromHtml("<u>"+address+"</u>"));
  			txt_address.setOnClickListener(txtaddressListener);
  		}
  	
  		String email =cursor.getString(cursor.getColumnIndex("cardEmail"));
  		if(email!=null){
  			txt_email.setText(Html.fromHtml("<u>"+email+"</u>"));
  			txt_email.setOnClickListener(txtEmailListener);
  		}
  	
      txt_remark.setText(cursor.getString(cursor.getColumnIndex("cardRemark")));
      txt_barcode.setText(cursor.getString(cursor.getColumnIndex("cardBarcodeText")));
      
      // The reloaded front is shown, so the toggle starts again from the front.
      cardImageDirection="正面";
      btn_change.setText("背面");
      if ( (cursor.getString(cursor.getColumnIndex("cardPicFront"))!=null) && rowid != 1) {
      	cardPicFront=cursor.getString(cursor.getColumnIndex("cardPicFront"));
      	LoadImage(image_card,cardPicFront);
      } else {
      	cardPicFront="default";
      	// Unlike onCreate, the default front drawable is set explicitly so a picture from the
      	// previous load is replaced.
      	image_card.setImageResource(getResources().getIdentifier(defaultCardFront, null, getPackageName()));
      }
      if ( (cursor.getString(cursor.getColumnIndex("cardPicBack"))!=null) && rowid != 1) {
      	cardPicBack=cursor.getString(cursor.getColumnIndex("cardPicBack"));
      } else {
      	cardPicBack="default";
      }
      
      // When this column is now null, cardPicBarCode and the barcode image also keep their
      // previous values.
      if( (cursor.getString(cursor.getColumnIndex("cardBarcodePic"))!=null) ){
      	cardPicBarCode=cursor.getString(cursor.getColumnIndex("cardBarcodePic"));
      	LoadImage(image_barcode,cardPicBarCode);
      	image_barcode.setOnClickListener(imgDoListener);
      }
      cursor.close();
      dbHelper.close();
	}
}
