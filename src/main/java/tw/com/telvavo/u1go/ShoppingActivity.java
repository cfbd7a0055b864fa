/*
 * Shows one fixed web page in a WebView, with a spinner dialog until the page finishes or fails
 * and a window progress bar fed by load progress. Links open inside the same WebView, and the back
 * key walks its history before leaving the screen. A background thread started by startLoadTimeout
 * posts a message to the handler after fifteen seconds, which dismisses the spinner, stops loading
 * and shows an error toast. Analytics are reported on start and stop, and a tracker is set up on
 * every resume.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

public class ShoppingActivity extends Activity {
	WebView wv_shopping;
	Button btn_back;
	Button btn_backtofirst;
	/**
	 * Created by showProgressDialog; dismissed on page finish, load error, the timeout message or
	 * onDestroy.
	 */
	ProgressDialog mLoadingDialog;
	final Activity MyActivity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The progress feature must be requested before setContentView, or requestFeature throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_shopping);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
		btn_back = (Button)findViewById(R.id.btn_ShoppingBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_backtofirst = (Button)findViewById(R.id.btn_ShoppingBackToFirst);
		btn_backtofirst.setOnClickListener(btnDoListener);
		
		wv_shopping = (WebView)findViewById(R.id.webView_Shopping);
		wv_shopping.getSettings().setBuiltInZoomControls(true);
		wv_shopping.getSettings().setJavaScriptEnabled(true);
		wv_shopping.invokeZoomPicker();
		wv_shopping.getSettings().setUseWideViewPort(true);		
		wv_shopping.getSettings().setLoadWithOverviewMode(true);
		wv_shopping.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs 0 to 100 while the window bar runs 0 to 10000, so 50
				// percent becomes 5000.
				MyActivity.setProgress(progress * 100);
		}
	});
		wv_shopping.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
				
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for every finished page; the null and isShowing checks make the later calls
				// do nothing once the spinner is gone.
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}
		});
		// The spinner is shown before loadUrl so it is up before any page callback can dismiss it.
		showProgressDialog("Loading....");
		wv_shopping.loadUrl("http://www.shop-portal.example/goods_data.php?c=2003");


	}
	// The back key navigates back within the page history before leaving the activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled =false;
		// Only back with history is consumed; other keys, and back with no history, go to the
		// default handling, which closes the activity on back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_shopping.canGoBack()) {   
			wv_shopping.goBack();  
		handled = true;   
		}
		else
		handled = super.onKeyDown(keyCode, event);
		return handled; 
		}
	
	private OnClickListener btnDoListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btn_ShoppingBack){
				finish();
			}else if (v.getId() == R.id.btn_ShoppingBackToFirst){
				finish();
			}
		}
	};
	
	private void showProgressDialog(String content) {
		mLoadingDialog = new ProgressDialog(ShoppingActivity.this,
				R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelable, so the user can dismiss the spinner with back while the page is still
		// loading.
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.show();

	}

	@Override
	protected void onDestroy() {
		// Dismissing before destroy keeps the dialog window from outliving the activity.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there; the message Bundle carries "WHICH",
	 * loading is always stopped, and only the value 1 shows the error toast.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int which = b.getInt("WHICH");
			
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			
			wv_shopping.stopLoading();
			
			if (which == 1){
				Toast.makeText(ShoppingActivity.this, "Error!!",
						Toast.LENGTH_SHORT).show();
				mLoadingDialog.setCancelable(true);
				mLoadingDialog.dismiss();
			}
		}
	};
	
	// Waits 15 seconds, then tells the handler to stop loading and report an error
	public void startLoadTimeout(){
		new Thread(){
			public void run() {
				int i=0;
				
				try {
				// Fifteen one-second sleeps; an interrupt leaves the loop early, and the message
				// is still sent afterwards.
				while (i<15){
						sleep(1000);
						i++;
					}
				}catch (Exception e){
					e.printStackTrace();
			}
				Message m = new Message();
				Bundle b = m.getData();
				b.putInt("WHICH",1);
				m.setData(b);
				handler.sendMessage(m);
		}
			
		}.start();
	}

	@Override
	public void onStart() {
		super.onStart();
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
		// Runs on every resume, so returning to this screen sets the tracker up again.
		TrackerTag.initTracker(this, "購物網");
	}
}
