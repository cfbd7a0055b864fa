/*
 * Collects a username, email and two password entries, checks them locally, then registers the
 * account through ECAPIService on a background AsyncTask. Connectivity is sampled in onCreate and
 * onRestart, which set net_Connected_flag and whether the agreement link can be clicked. The
 * register button refuses to validate while that flag is false. When all fields pass and the
 * agreement box is ticked, RegisterTask rechecks the network, asks whether the account name is
 * free, and only then registers. onPostExecute turns the outcome into a dialog. On success it
 * stores the entries and the date in a RESULT_OK intent, and the dialog's OK button finishes the
 * screen.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
	Button btn_register,btn_clearnall,btn_agreement;
	TextView text_fbregister;
	CheckBox check_agreement;
	/**
	 * True when getActiveNetworkInfo returned non-null at the last onCreate or onRestart. It does
	 * not mean the network is actually connected, which RegisterTask checks later.
	 */
	Boolean net_Connected_flag=false;
	EditText edit_username,edit_email,edit_password1,edit_password2;
    Dialog dialog;
    Intent it;
    Toast tos,tos1;
	ProgressDialog mLoadingDialog;    
    ConnectivityManager mConnectivityManager;
    /**
     * Held so onDestroy can cancel a sign-up that is still running.
     */
    RegisterTask task;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);		
				
		btn_register = (Button)findViewById(R.id.btn_Register);
		btn_register.setOnClickListener(this);
		
		btn_clearnall = (Button)findViewById(R.id.btn_CleanAll);
		btn_clearnall.setOnClickListener(this);
		
		btn_agreement = (Button)findViewById(R.id.btn_Agreement);
		btn_agreement.setOnClickListener(this);
		btn_agreement.setText(Html.fromHtml("<u>個人資料保護宣告</u>"));
		btn_agreement.requestFocus();
		
		edit_username = (EditText)findViewById(R.id.editText_RegUserName);
		edit_email = (EditText)findViewById(R.id.editText_Email);
		edit_password1 = (EditText)findViewById(R.id.editText_RegPassword1);
		edit_password2 = (EditText)findViewById(R.id.editText_RegPassword2);
		
		check_agreement = (CheckBox)findViewById(R.id.checkBox_Agreement);
		
		text_fbregister=(TextView)findViewById(R.id.textView_FbRegister);
		text_fbregister.setOnClickListener(txtFbRegisterListener);
		
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		
		// Only the presence of network info is tested here, not isConnected. A network that exists
		// but is disconnected therefore still enables registering until RegisterTask checks it.
		if(mNetworkInfo != null)
		{
		    btn_agreement.setClickable(true);
		    net_Connected_flag = true;
		}
		else
		{
		    btn_agreement.setClickable(false);
            net_Connected_flag = false;
		}
		// Both toasts are built once here and only shown later.
		tos = Toast.makeText(this, "你想要閱讀個人資料保護宣告", Toast.LENGTH_SHORT);
		tos1 = Toast.makeText(this, "你想要用FB帳號註冊", Toast.LENGTH_SHORT);
		it = new Intent(RegisterActivity.this,AgreementActivity.class);	
	}	
	
	private View.OnClickListener txtFbRegisterListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			tos1.show();
		}
	};
	
	@Override
	public void onClick(View v) 
	{
	    if(v.getId() == R.id.btn_Register)
	    {
	        // Allows only word characters, meaning ASCII letters, digits and underscore. For
	        // example "user_01" matches and "user-01" does not.
	        Pattern pattern = Pattern.compile("^\\w+$");
	        Pattern pattern_email = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
	        
	        boolean Flag_CheckUsername;
	        boolean Flag_CheckEmail;
	        boolean Flag_Checkpassword;
	        
	        // With no network, only the dialog is shown and no field is checked.
	        if(!net_Connected_flag)
	        {
	            showMyDialog("目前無任何網路連線，請設定好網路連線再進行註冊");
	        }
	        else
	        {  
	            // Length is tested before the pattern, so the user sees the length message first.
	            // For example "abc" (3 characters) fails on length, while "abc-def" (7 characters)
	            // passes length and then fails the pattern.
	            if(edit_username.getText().toString().length()<6||edit_username.getText().toString().length()>20)
	            {
	                edit_username.setError(Html.fromHtml("<font color='red'>帳號長度不符合規定</font>"));
                    edit_username.setHint("帳號長度不符合規定");
                    Flag_CheckUsername = false;
	            }
	            else if(!pattern.matcher(edit_username.getText().toString()).matches())
	            {
	                edit_username.setError(Html.fromHtml("<font color='red'>請輸入英數字6~20</font>"));
                    edit_username.setHint("請輸入英數字6~20");
                    Flag_CheckUsername = false;
	            }
	            else
	            {
	                Flag_CheckUsername = true;
	            }
	            
	            if(edit_email.getText().toString().length()<=0)
	            {
	                edit_email.setError(Html.fromHtml("<font color='red'>電子郵件不可空白</font>"));
                    edit_email.setHint("電子郵件不可空白");
                    Flag_CheckEmail = false;
	            }
	            else if(!pattern_email.matcher(edit_email.getText().toString()).matches())
	            {
	                edit_email.setError(Html.fromHtml("<font color='red'>電子郵件格式錯誤</font>"));
                    edit_email.setHint("電子郵件格式錯誤");
                    Flag_CheckEmail = false;
	            }
	            else
	            {
	                Flag_CheckEmail = true;
	            }
	            
	            // Passwords must be 8 to 20 characters. The mismatch check runs only once the
	            // length is acceptable, and whichever field failed is cleared so it must be
	            // retyped.
	            if(edit_password1.getText().toString().length()<8||edit_password1.getText().toString().length()>20)
	            {
	                edit_password1.setError(Html.fromHtml("<font color='red'>密碼長度不符合規定</font>"));
                    edit_password1.setText("");
                    edit_password1.setHint("密碼長度不符合規定");
                    Flag_Checkpassword = false;
	            }
	            else if(edit_password1.getText().toString().compareTo(edit_password2.getText().toString())!=0)
	            {
	                edit_password2.setError(Html.fromHtml("<font color='red'>輸入密碼不相同</font>"));
                    edit_password2.setText("");
                    edit_password2.setHint("輸入密碼不相同");
                    Flag_Checkpassword = false;
	            }	
	            else
	            {
	                Flag_Checkpassword = true;
	            }
	            
	            // All three checks above run on every click rather than stopping at the first
	            // failure, so every invalid field shows its error at once.
	            if(Flag_CheckUsername&&Flag_CheckEmail&&Flag_Checkpassword)
	            {
	                // The agreement box is only checked after all fields are valid, so field
	                // errors are shown before the agreement dialog.
	                if(!check_agreement.isChecked())
	                {
	                    showMyDialog("請勾選接受用戶協議");
	                }
	                else
	                {
	                    // A new task is created for each submission, because an AsyncTask instance
	                    // can be executed only once.
	                    task = new RegisterTask();
	                    task.execute();
	                }
	            }
	        }	        
	   
	    }	
	    else if(v.getId() == R.id.btn_CleanAll)
		{
	        edit_username.setText("");
            edit_email.setText("");
            edit_password1.setText("");
            edit_password2.setText("");
		}	
		else if(v.getId() == R.id.btn_Agreement)
        {
		    // Opens the agreement screen. The button is made unclickable whenever the last
		    // connectivity sample found no network.
		    startActivity(it);
        }
	
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{	   
	    // Only the positive button finishes the screen; any other button leaves it open.
	    if(arg1 == Dialog.BUTTON_POSITIVE)
	        RegisterActivity.this.finish();
	}	
	
	@Override
    public void onRestart() {
        super.onRestart();
        // Resamples connectivity when the user returns, for example after changing network
        // settings, so net_Connected_flag and the agreement button stay current.
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if(mNetworkInfo != null)
        {
            btn_agreement.setClickable(true);
            net_Connected_flag = true;
        }
        else
        {
            btn_agreement.setClickable(false);
            net_Connected_flag = false;
        }      
    }
	
    private void showMyDialog(String content)
    {    
        // Each call replaces the dialog field with a new dialog. It cannot be cancelled from
        // outside, so the OK button is the only way to close it.
        dialog = new Dialog(this,R.style.MyDialog);        
    
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mydialog);
        
        // 獲取窗體對象
        Window dialogWindow = dialog.getWindow();
        
        // 設置窗體顯示的位置        為0是居中
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.NO_GRAVITY) ;

        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
        Point size = new Point();
        d.getSize(size);
        
        // The size is a fraction of the screen. On a 1080×1920 display the dialog is 972 wide
        // (1080×0.9) and 576 high (1920×0.3).
        lp.height = (int)(size.y*0.3); // 高度设置
        lp.width = (int)(size.x*0.9); // 宽度设置
                    
        lp.alpha = 0.75f; // 透明度设置

        TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview); 
        txt_dialog.setText(content);
        
        Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_btn_ok);
        btn_dialog_ok.setText("確定");
        
        btn_dialog_ok.setOnClickListener(new View.OnClickListener()
        {         
            @Override
            public void onClick(View v)
            {
                // Only closes the dialog; the activity stays open so the user can correct the
                // input.
                dialog.cancel();
             
            }
        });    
        
        Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_btn_cancel);        
        // Hiding the cancel button leaves a single-button message dialog.
        btn_dialog_cancel.setVisibility(View.GONE); 

        dialog.show();  
    }
    
    /**
     * Same layout as showMyDialog, but its OK button also finishes the activity. The caller then
     * receives whatever result was set before the dialog was shown.
     */
    private void showMyDialog_end(String content)
    {    
        dialog = new Dialog(this,R.style.MyDialog);        
    
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mydialog);
        
        // 獲取窗體對象
        Window dialogWindow = dialog.getWindow();
        
        // 設置窗體顯示的位置        為0是居中
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.NO_GRAVITY) ;

        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
        Point size = new Point();
        d.getSize(size);
        
        lp.height = (int)(size.y*0.3); // 高度设置
        lp.width = (int)(size.x*0.9); // 宽度设置
                    
        lp.alpha = 0.75f; // 透明度设置

        TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview); 
        txt_dialog.setText(content);
        
        Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_btn_ok);
        btn_dialog_ok.setText("確定");
        
        btn_dialog_ok.setOnClickListener(new View.OnClickListener()
        {         
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
                RegisterActivity.this.finish();
            }
        });    
        
        Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_btn_cancel);        
        btn_dialog_cancel.setVisibility(View.GONE); 

        dialog.show();  
    }
	
	// 顯示進度對話框
	private void showProgressDialog(String content)
	{
		// A non-cancellable spinner. It is dismissed in onPostExecute, or in onDestroy if the
		// screen closes first.
		mLoadingDialog = new ProgressDialog(this,R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();      
	}
 
	@Override
	protected void onDestroy()
	{
		// Dismissed before destruction so the progress dialog does not outlive its activity
		// window.
		if(mLoadingDialog != null && mLoadingDialog.isShowing())
		{
			mLoadingDialog.dismiss();  
		} 
		// A sign-up still running then shows no result dialog on this closed screen.
		if(task != null)
			task.cancel(false);
		super.onDestroy();
	}
    
   
    private class RegisterTask extends AsyncTask<Void, Void, Void>
	{
        /**
         * These fields are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs afterwards on the UI thread.
         */
        boolean network_state_flag = false;
        Boolean account_free = false; // null when the shop could not be reached
        boolean register_flag = false;
    
    	public RegisterTask(){}
    			    	
	    @Override
        protected void onPreExecute()
        {
	        showProgressDialog("註冊資料中....");      
        }
    	
		@Override
        protected Void doInBackground(Void... params)
        {   
	        // A stricter check than the one in onCreate: network info must exist and also report
	        // isConnected.
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	        
	        if(mNetworkInfo != null)
	        {
	            if(mNetworkInfo.isConnected())
	            {
	                network_state_flag = true;
	            }	            
	            else
	            {
	                network_state_flag = false;
	            }
	        }
	        else
	        {
	            network_state_flag = false;
	        }	        
	        
	        if(network_state_flag)    // 確認行動裝置網路連線正常
	        {
	            // Registration is attempted only when the precheck returns TRUE. A false or null
	            // result skips it and leaves register_flag false.
	            account_free = ECAPIService.precheckaccAPI(edit_username.getText().toString()); // 檢查該帳號是否可使用
	            if(account_free != null && account_free)
	            {
	                // The payload uses the keys account, email and password, taking the first
	                // password field.
	                HashMap<String, Object> data = new HashMap<String, Object>();
	                data.put("account", edit_username.getText().toString());
	                data.put("email", edit_email.getText().toString());
	                data.put("password", edit_password1.getText().toString());
	                register_flag = ECAPIService.registerAPI(data);
	            }
	        }
            return null;
        }
		@Override
        protected void onPostExecute(Void result)
        {
            // The spinner is removed before any result dialog so the two never overlap.
            if(mLoadingDialog != null && mLoadingDialog.isShowing())
            {
                mLoadingDialog.dismiss();
            }            
            // The branch order decides the message. No network wins, then an unreachable precheck
            // (null), then a free or taken name. For example, a precheck of true followed by a
            // failed registerAPI shows the failure dialog, and a precheck of false shows the
            // account-exists dialog.
            if(!network_state_flag)
            {
                showMyDialog("目前無任何網路連線，請設定好網路連線再進行註冊");
            }
            else if(account_free == null)
            {
                showMyDialog("註冊失敗，請稍後再試!!");
            }
            else if(account_free)
            {
                if(register_flag)
                {
                    
                    // The registration date is the device's current date as four-digit year, month
                    // and day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date dt = new Date();
                    
                    Intent it = new Intent();
                    it.putExtra("帳號",edit_username.getText().toString());
                    it.putExtra("密碼",edit_password1.getText().toString());
                    it.putExtra("電子郵件",edit_email.getText().toString());
                    it.putExtra("註冊時間",sdf.format(dt));
                    // The result is set before the dialog appears, so the finish triggered by the
                    // dialog's OK button delivers these extras to the caller.
                    RegisterActivity.this.setResult(RESULT_OK,it);
                    showMyDialog_end("註冊成功，將自動進入登入頁面");    
                }
                else
                {
                    showMyDialog("註冊失敗，請稍後再試!!");      
                }

            }
            else
            {
	            showMyDialog("帳號已存在，請重新輸入!!");  
            }
        }
    }
}
