/*
 * Shows the signed-in user's account details. Username and registration date come straight from
 * the login_data preferences, while name and e-mail are refreshed from the server by UserDataTask.
 * The task shows a spinner, checks connectivity and requests user data with the stored hashcode.
 * If the server says the user must sign in first, it signs in again and retries once with the
 * hashcode re-read from preferences. On success the fresh name and e-mail are shown and saved back
 * to preferences; on failure, or with no network, the cached values are shown instead.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class AccountInformationActivity extends Activity {

	Button btn_back,btn_home;
	TextView txt_name, txt_username, txt_email, txt_date;
	RelativeLayout layout;
	Dialog dialog;
	ProgressDialog mLoadingDialog;

	/**
	 * Cached copies loaded in onCreate; name and email may be replaced by the server result in
	 * onPostExecute.
	 */
	String name = "";
	String username = "";
	String email = "";
	String regDate = "";
	String password = "";
	String hashcode = "";
	
	boolean login_status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_information);
		SharedPreferences myPref = getSharedPreferences("login_data", MODE_PRIVATE);
		login_status = myPref.getBoolean("登入狀態", false);		
		username = myPref.getString("帳號", "");		
		name = myPref.getString("name", "");		
		password = myPref.getString("密碼", "");		
		email = myPref.getString("電子郵件", "");		
		regDate = myPref.getString("註冊時間", "");		
		hashcode = myPref.getString("hashcode", "");
		
		btn_back = (Button) findViewById(R.id.btn_AccountBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_home = (Button) findViewById(R.id.button_back);
		btn_home.setOnClickListener(btnDoListener);

		layout = (RelativeLayout) findViewById(R.id.RelativeLayout_Account);
		txt_name = (TextView) findViewById(R.id.textView_Name);
		txt_username = (TextView) findViewById(R.id.textView_UserName);
		txt_email = (TextView) findViewById(R.id.textView_Email);
		txt_date = (TextView) findViewById(R.id.textView_Date);

		// Each value is appended to the label's existing layout text rather than replacing it.
		txt_username.setText(txt_username.getText() + username);
		txt_date.setText(txt_date.getText() + regDate);

		// The Personal extra only swaps the background, and it defaults to false when absent.
		boolean personal = getIntent().getBooleanExtra("Personal", false);
		if (personal) {
			layout.setBackground(getResources()
					.getDrawable(R.drawable.nav_bg_personal));
		}
		
		UserDataTask task = new UserDataTask();
		task.execute();
	}

	private class UserDataTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background step returns.
		 */
		boolean network_state_flag = false;
		boolean login_flag = false;
		HashMap<String, Object> result = null;
		
		public UserDataTask(){}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog("擷取資料中....");
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) AccountInformationActivity.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			// A null NetworkInfo means there is no active network, so network_state_flag stays
			// false and no request is made.
			if (mNetworkInfo != null) {
				if (mNetworkInfo.isConnected()) {
					network_state_flag = true;
				} else {
					network_state_flag = false;
				}
			} else {
				network_state_flag = false;
			}
			
			if(network_state_flag){
				//先用舊的hashcode看看能否取得使用者資料
				HashMap<String,Object> data = new HashMap<String, Object>();				
				data.put("account", username);
				data.put("hashcode", hashcode);
				data.put("password", password);				
				result = ECAPIService.getUserDataAPI(data);
				if (result != null) {
					// Any state other than 1 or 0 leaves login_flag false.
					if ((Integer) result.get("state") == 1) {
						login_flag = true;
					} else if ((Integer) result.get("state") == 0) {
						// Only this exact message triggers a fresh sign-in; any other state-0
						// message counts as failure.
						if (((String) result.get("message")).compareTo("請先登入") == 0) {
							// 幫使用者登入取得新的hashcode
							HashMap<String, Object> signinResult = ECAPIService.signinAPI(
									data, getApplicationContext());
							if (signinResult != null
									&& (Integer) signinResult.get("state") == 1) {
								SharedPreferences myPref = getSharedPreferences(
										"login_data", MODE_PRIVATE);
								
								// The retry uses whatever hashcode preferences now hold, so it
								// depends on the sign-in call having stored the new one there. A
								// second failure is not retried.
								data.put("hashcode", myPref.getString("hashcode", ""));
								
								result = ECAPIService
										.getUserDataAPI(data);
								if (result != null
										&& (Integer) result.get("state") == 1) {
									login_flag = true;
								}
							}
						} else {
							login_flag = false;
						}
					}
				} else {
					login_flag = false;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// The spinner is dismissed before any branch, so it closes whether or not the fetch
			// succeeded.
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			if (network_state_flag) {
				// login_flag becomes true only when result is non-null with state 1, so result can
				// be read here.
				if (login_flag) {
					SharedPreferences myPref = getSharedPreferences("login_data", MODE_PRIVATE);
					SharedPreferences.Editor editor = myPref.edit();
					email = (String) result.get("email");
					name = (String) result.get("name");
					editor.putString("電子郵件", email);
					editor.putString("name", name);
					txt_name.setText(txt_name.getText() + name);
					txt_email.setText(txt_email.getText() + email);
					// The saved name and e-mail become the cached fallback that later visits show
					// when offline or when the fetch fails.
					editor.commit();
				}else{
					txt_name.setText(txt_name.getText() + name);
					txt_email.setText(txt_email.getText() + email);
				}
			}else{
				// No network: the cached preference values are shown unchanged.
				txt_name.setText(txt_name.getText() + name);
				txt_email.setText(txt_email.getText() + email);
			}
		}
		
	}
	
	private void showProgressDialog(String content) {
		mLoadingDialog = new ProgressDialog(this, R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until onPostExecute or onDestroy dismisses it.
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
	}

	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The back and home buttons share this listener, and both just finish the activity.
			if (v.getId() == R.id.btn_AccountBack) {
				finish();
			} else if (v.getId() == R.id.button_back) {
				finish();
			}
		}
	};
	
	private void showMyDialog(String content) {
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		lp.height = (int) (size.y * 0.3); // 高度設置為螢幕的0.3
		lp.width = (int) (size.x * 0.9); // 寬度設置為螢幕的0.9
		lp.alpha = 0.75f; // 透明度

		TextView txt_dialog = (TextView) dialog
				.findViewById(R.id.dialog_textview);
		txt_dialog.setText(content);
		Button btn_dialog_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
		btn_dialog_ok.setText("確定");
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button btn_dialog_cancel = (Button) dialog
				.findViewById(R.id.dialog_btn_cancel);
		btn_dialog_cancel.setVisibility(View.GONE);
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, for example
		// if the task has not finished yet.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		super.onDestroy();
	}

}
