/*
 * Shows one news item read from the database by the row id passed in the launching intent. It
 * fills the title, period, content and an optional image kept in the app's private Net folder, and
 * lets the user share the item through the Facebook share dialog. onCreate reads the row once and
 * closes the cursor, but the DBAdapter stays open until onDestroy. The UiLifecycleHelper gets
 * every lifecycle callback and the activity result, so the share dialog's outcome reaches
 * onActivityResult, which shows a notice when a post id comes back.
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

public class NewsNetActivity extends Activity{

	Button btn_back,btn_backtofirst,btn_sharefb;
	Dialog dialog;
	private UiLifecycleHelper uiHelper;
	TextView store_title,store_time,store_content;
	ImageView store_image;
	private Cursor cursor;
	private DBAdapter dbHelper;
	Context mcontext;
	File data_directory;
	int rowid;
	/**
	 * Default picture for the share dialog; onCreate replaces it when the row's thumbnailUrl is
	 * non-null.
	 */
	String imageUrl="http://www.retail.example";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_net);
		btn_back = (Button)findViewById(R.id.btn_NewsNetBack);
    	btn_back.setOnClickListener(btnDoListener);
    	btn_backtofirst = (Button)findViewById(R.id.btn_NewsNetBackToFirst);
    	btn_backtofirst.setOnClickListener(btnDoListener);
    	btn_sharefb = (Button)findViewById(R.id.btn_news_net_sharefb);
    	btn_sharefb.setOnClickListener(btnDoListener);
    	
		store_title = (TextView)findViewById(R.id.textView_news_net_detailTitle);
		store_time = (TextView)findViewById(R.id.textView_news_net_detailTime);
		store_content = (TextView)findViewById(R.id.textView_news_net_detailContent);
		store_image = (ImageView)findViewById(R.id.imageView_news_net_detail);
		
		mcontext=this.getApplicationContext();
		// Images live under filesDir/Net; mkdir makes only this one level, whose parent is the app
		// files directory.
		data_directory = new File(mcontext.getFilesDir(), "Net");
		if (!data_directory.exists()) {
			data_directory.mkdir();
		}
		
		// A missing extra gives row id 0, which is passed to the query unchanged.
		rowid = getIntent().getIntExtra("rowid",0);
		
		dbHelper = new DBAdapter(this);
    	dbHelper.open();
    	cursor=dbHelper.fetchNetData(rowid);
    	// Precondition: the query returned a row; the getString calls below read from this first
    	// row.
    	cursor.moveToFirst();
		store_title.setText(cursor.getString(cursor.getColumnIndex("title")));
		// Start and end day are joined by a tilde, e.g. start S and end E show as "S~E".
		String period = cursor.getString(cursor.getColumnIndex("start_day"))+"~"+cursor.getString(cursor.getColumnIndex("end_day"));
		store_time.setText(period);
		store_content.setText(cursor.getString(cursor.getColumnIndex("content")));
		// pic holds a file name relative to data_directory, not a full path; when it is null no
		// image is set.
		if(cursor.getString(cursor.getColumnIndex("pic"))!=null){
			String filename = cursor.getString(cursor.getColumnIndex("pic"));
			LoadImage(store_image,filename);
		}
		if(cursor.getString(cursor.getColumnIndex("thumbnailUrl"))!=null){
			imageUrl=cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
		}
		// Every value has already been copied into the views, so the cursor is not needed after
		// this point.
		cursor.close();
    	
    	// With a null callback, session changes go unreported; the helper is used here to track
    	// the share dialog's pending call.
    	uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Resolves the name against data_directory and hands a file Uri to the ImageView, which loads
	 * it itself.
	 */
	private void LoadImage(ImageView image,String imagename){
		File imageFile = new File(data_directory,imagename);
        Uri uri = Uri.fromFile(imageFile);
        image.setImageURI(uri);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper matches this result to the call registered by trackPendingDialogCall and
        // reports it through the callback below.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                String postId = data.getString("post_id");
                // Only a returned post_id triggers the on-screen notice; without one the
                // completion is just logged.
                if (postId != null) {
                	showMyDialog("已分享至Facebook");
                	Log.i("Activity", "Success!");
                } else {
                    Log.i("Activity", "Success!123");
                }
            }
        });
    }
	
	/**
	 * Builds a non-cancelable notice sized to 90% of screen width and 30% of height at 75%
	 * opacity, e.g. a 1080x1920 display gives 972x576.
	 */
	private void showMyDialog(String content){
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
	    lp.height = (int) (size.y * 0.3); 
	    lp.width = (int) (size.x * 0.9); 
	    lp.alpha = 0.75f;
	    
	    TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview);
	    txt_dialog.setText(content);
	    
	    Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_btn_ok);
	    btn_dialog_ok.setText("確定");
	    btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	    
	    Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_btn_cancel);
	    // A notice needs only the OK button, so the cancel button is removed from the layout.
	    btn_dialog_cancel.setVisibility(View.GONE);
	    
		dialog.show();
	}
	
	 /**
	  * One listener serves all three buttons and dispatches on the clicked view's id.
	  */
	 private Button.OnClickListener btnDoListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_NewsNetBack)
			{	
				// The two back buttons finish with different result codes, RESULT_CANCELED and
				// RESULT_OK, so the caller can tell them apart.
				setResult(RESULT_CANCELED);
				finish();
			}
			else if(v.getId() == R.id.btn_NewsNetBackToFirst){
				setResult(RESULT_OK);
				finish();
			}
			else if (v.getId() == R.id.btn_news_net_sharefb){
				String url = "http://www.retail.example/news.php?id=3313";
				// Caption, name and description are read back from the text views filled in
				// onCreate; the picture is imageUrl.
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(NewsNetActivity.this)
    		    .setLink(url).setCaption(store_time.getText().toString())
    		    .setPicture(imageUrl)
    		    .setName(store_title.getText().toString())
    		    .setDescription(store_content.getText().toString())
    		    .build();
				// present() opens the share dialog; tracking the returned call lets
				// onActivityResult route its result back.
				uiHelper.trackPendingDialogCall(shareDialog.present());
			}
		}
	};

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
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
	public void onDestroy() {
	    // Closes the adapter opened in onCreate, which stays open for the whole life of the
	    // activity.
	    dbHelper.close();
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
}
