/*
 * Runs the sign-in screen: a button press checks that both fields are filled, then a background
 * task checks connectivity, asks ECAPIService whether the account name is free and, only when it
 * is taken, signs in with the typed name and password. The task's three flags pick one of three
 * error dialogs, or on success save the login to shared preferences and return the account details
 * to the caller through setResult before finishing. A link opens the registration screen for a
 * result, whose returned name fills the username field and whose email and date travel on in the
 * success result. The progress dialog and the message dialog live in activity fields that
 * onDestroy and the task both touch.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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

public class LoginActivity extends Activity implements View.OnClickListener,DialogInterface.OnClickListener{
	Button btn_login_logout,btn_Fb_login;
	EditText edit_username,edit_password;
	CheckBox check_login;
	String username,password;
	ProgressDialog mLoadingDialog;
	
	TextView textview_querypassword,textview_register;
	/**
	 * Registration values are set in onCreate and replaced by onActivityResult after a successful
	 * registration; only the email and date are read later, when the success result is built.
	 */
	String username_getFromReg,password_getFromReg,email_getFromReg,date_getFromReg;
	
	Toast tos,tos1;
	
	/**
	 * Built once in onCreate and reused for every register tap.
	 */
	Intent it; //註冊帳號intent
	/**
	 * Holds the most recent log-in task; each login press replaces it with a new one, and
	 * onDestroy cancels only the one held here.
	 */
	LoginTask task;

	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		//初始化控制項
		btn_login_logout=(Button)findViewById(R.id.btn_login);
		btn_login_logout.setOnClickListener(this);
		
		btn_Fb_login=(Button)findViewById(R.id.btn_FBLogin);
		btn_Fb_login.setOnClickListener(this);

		edit_username=(EditText)findViewById(R.id.editText_UserName);
		edit_password=(EditText)findViewById(R.id.editText_Password);
		check_login=(CheckBox)findViewById(R.id.checkBox_Login);
		
		textview_querypassword=(TextView)findViewById(R.id.textView_QueryPassword);
		textview_querypassword.setText(Html.fromHtml("<u>忘記密碼</u>"));
		textview_querypassword.setOnClickListener(txtQueryPasswordListener);
		
		textview_register=(TextView)findViewById(R.id.textView_Register);
		textview_register.setText(Html.fromHtml("<u>新會員註冊</u>"));
		textview_register.setOnClickListener(txtRegisterListener);
		
		it=new Intent(this,RegisterActivity.class);
		
		//假的註冊資料，註冊畫面回傳後會被覆蓋
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		Date dt=new Date();
		username_getFromReg="sample_user";
		password_getFromReg="PASSWORD_PLACEHOLDER";
		email_getFromReg="sample_user@mail.example";
		// The date is today's, formatted as a four-digit year, month and day joined by hyphens.
		date_getFromReg=sdf.format(dt);

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id.
		if(v.getId()==R.id.btn_login)
		{
			/*網路連線認證、使用者名稱已存在的判斷、密碼正確判斷,進行登入
			 *  
			 */
			if(edit_username.getText().toString().length()>0 && edit_password.getText().toString().length()>0)
			{
				 // A new task is made on each press because an AsyncTask instance can run only
				 // once; the non-cancelable progress dialog it opens covers the screen until it
				 // finishes.
				 task = new LoginTask();
				 task.execute();
			}
			else
			{
				// Reached when either field is empty; whitespace-only input counts as filled,
				// since the length is tested without trimming.
				showMyDialog("帳號或密碼不可以空白");
			}
		}
		else if(v.getId()==R.id.btn_FBLogin)
		{
			
		}
		
	}
	

    //將程式切出去時，將把loading dialog中止
    @Override
    protected void onDestroy() {
        // Dismisses only a dialog still showing, so a task that already closed its spinner needs
        // nothing more here.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // A log-in still running then shows no dialog on this closed screen.
        if (task != null)
            task.cancel(false);
        super.onDestroy();
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	/**
	 * Shared by showMyDialog and its OK handler; each call replaces it, and the handler reads the
	 * field at click time, so it closes the most recently created dialog.
	 */
	Dialog dialog;
	
    private View.OnClickListener txtQueryPasswordListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 // ACTION_VIEW with a web address hands the password-recovery page to whatever app
			 // handles web links.
			 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/user.php?act=forgetpasd")));   
			
		}
	};
	private View.OnClickListener txtRegisterListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// onActivityResult never checks request code 100; it reacts to any RESULT_OK.
			startActivityForResult(it,100);
			
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		// The parameter named it shadows the field, so the register intent kept for later taps is
		// untouched; only the username box is filled, and the returned password is stored but not
		// entered.
		if(resultCode==RESULT_OK)
		{ 
			username_getFromReg=it.getStringExtra("帳號");
			password_getFromReg=it.getStringExtra("密碼");
			email_getFromReg=it.getStringExtra("電子郵件");
			date_getFromReg=it.getStringExtra("註冊時間");
			
			edit_username.setText(username_getFromReg);
		}
		
	}
	
	
	
	/*~~~~~~~~~~~~~~~~~~for Progress Dialog~~~~~~~~
	 * 
	 */
    private void showProgressDialog(String content) {
        // Each call makes a new dialog and stores it in mLoadingDialog, the field that
        // onPostExecute and onDestroy dismiss; it is not cancelable, so back cannot close it while
        // the task runs.
        mLoadingDialog = new ProgressDialog(this, R.style.ProgressBar);
        mLoadingDialog.setMessage(content);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
    }
    
    
    
    
    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~for my dialog~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * showMyDialog():就是顯示出Dialog，下面會放一個TextView顯示的訊息
     */
    private void showMyDialog(String content)
    {
   	   dialog=new Dialog(this, R.style.MyDialog); //指定已定義格式 
   	   dialog.setCancelable(false); //不能按backKey關掉dialog
   	   dialog.setContentView(R.layout.mydialog); //指定已定義版面
   	   
   	   Window dialogWindow=dialog.getWindow(); //取得寬高場地
   	   WindowManager.LayoutParams lp=dialogWindow.getAttributes(); //參數資料
   	   dialogWindow.setGravity(Gravity.NO_GRAVITY); //設定顯示位置
   	   
   	   WindowManager m=getWindowManager();
   	   Display d=m.getDefaultDisplay(); //為獲取屏幕寬、高  
   	   Point size=new Point();
   	   d.getSize(size);
   	   // Sizes the dialog from the screen: on a 1080 by 1920 screen, the height is
   	   // (int)(1920*0.3)=576 and the width is (int)(1080*0.9)=972.
   	   lp.height=(int)(size.y*0.3);
   	   lp.width=(int)(size.x*0.9);
   	   lp.alpha=0.75f; //透明度
   	   
   	   TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
   	   txt_dialog.setText(content);
   	
   	   Button btn_dialog_ok=(Button)dialog.findViewById(R.id.dialog_btn_ok);
   	   btn_dialog_ok.setText("確定");
   	   btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
   	   
   	   Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.dialog_btn_cancel);
  	   // Only the OK button stays visible, so the dialog acts as a one-button message.
  	   btn_dialog_cancel.setVisibility(View.GONE);
      	   
   	   dialog.show();

    } 
	
    /*~~~~~~~~~~~~~~~~~~~~~~~~~~~for Login task ~~~~~~~~~~~~~~~~~~~~~~~
     * 登入部分:(3次作網路認證:1.確認網路狀態 2.確認帳號是否已存在3.進行登入的帳號密碼)
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute after
    	 * doInBackground returns, so all three flags are final when read.
    	 */
    	boolean network_state_flag=false;
    	boolean account_free=false;
    	boolean login_flag=false;
    	/**
    	 * Keeps the sign-in reply for onPostExecute, which reads its hashcode entry on success.
    	 */
    	HashMap<String, Object> result=null;
    	
        public LoginTask() { 
        }
       
        /**
         * Runs on the UI thread before doInBackground, so the spinner is up before any network
         * call starts.
         */
        protected void onPreExecute() {
        	showProgressDialog("登入中....");
        }

        protected Void doInBackground(Void... unused) {
    	 
        	//取得網路現在狀態，並告知是否已連結網路
    		ConnectivityManager mConnectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);   		   
    	    NetworkInfo mNetworkInfo =mConnectivityManager.getActiveNetworkInfo();
    		// A null NetworkInfo means there is no active network, and it is treated the same as a
    		// disconnected one.
    		if(mNetworkInfo!=null)
    		{
    			if(mNetworkInfo.isConnected())
    			{
    				network_state_flag=true;
    			}
    			else
    			{
    				network_state_flag=false;
    			}
    		}
    		else
    		{
    			network_state_flag=false;
    		}
        	
    		if(network_state_flag)
    		{
    			//查詢帳號是否存在
    			account_free=Boolean.TRUE.equals(ECAPIService.precheckaccAPI(edit_username.getText().toString()));
    			
    			// Boolean.TRUE.equals above turns a null precheck reply into false, so an
    			// unanswered check counts as an existing account and sign-in is tried.
    			if(!account_free)
    			{
    				//帳號存在，進行登入動作
    				HashMap<String, Object>data=new HashMap<String, Object>();
    				data.put("account",edit_username.getText().toString());
    				data.put("password", edit_password.getText().toString());
    				
    				result=ECAPIService.signinAPI(data, getApplicationContext());
    				
    				if(result!=null)
    				{
    					// Expects the reply to carry an Integer under state; 1 means success and
    					// any other value means failure.
    					int state_code=(Integer) result.get("state");
        				if(state_code==1)
        				{
        					login_flag=true;
        				}
        				else
        				{
        					login_flag=false;
        				}    					
    				}
    				else//result==null: the shop could not be reached, told as a connection failure
    				{
    					login_flag=false;
    					network_state_flag=false;
    				}	
    			}	
    		}
    		
    	    return null;	
        }

        protected void onPostExecute(Void unused) {
        	// The spinner is closed before the branches, so every outcome leaves it gone.
        	if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }   
        	
        	// The checks nest in the order they were made: no network wins over a free account
        	// name, which wins over a failed sign-in, and the free-name case never reached the
        	// sign-in call.
        	if(network_state_flag)
        	{
        		if(!account_free)
        		{
        			if(login_flag)
        			{
        				//登入成功，要提前將跳回主頁面前，將狀態儲存起來!!
        				//進行登入狀態的儲存
        				//先行獲取存放Preference的檔案
        				 SharedPreferences myPref=getSharedPreferences("login_data",Activity.MODE_PRIVATE);
        				 //獲取檔案的編輯器SharedPreferences.Editor
        				 SharedPreferences.Editor editor=myPref.edit();
        				 //開始添加資料
        				 editor.putBoolean("登入狀態", true);
        				 editor.putString("帳號", edit_username.getText().toString());
        				 editor.putString("密碼", edit_password.getText().toString());
        				 editor.putString("hashcode", (String)result.get("hashcode"));
        				 // commit writes synchronously before finish runs, so the saved login
        				 // state is already stored when this screen closes.
        				 editor.commit(); //送出儲存
        				 
        				//回到主頁面
        				Intent it=new Intent();
        				it.putExtra("帳號", edit_username.getText().toString());
        				it.putExtra("密碼", edit_password.getText().toString());
        				// Email and date are the onCreate values unless a registration result
        				// replaced them; they do not come from the sign-in reply.
        				it.putExtra("電子郵件", email_getFromReg);
        				it.putExtra("註冊時間", date_getFromReg);
						// Only this path sets a result; the failure paths keep the screen open and
						// show a dialog instead.
						setResult(RESULT_OK,it);
        				finish();
        			}
        			else
        			{
        				showMyDialog("登入失敗，請檢查輸入資料!!");
        			}   			
        		}
        		else
        		{
        			showMyDialog("帳號不存在，請重新輸入!!");
        		}
        		
        	}
        	else //網路無法連線
        	{
        		showMyDialog("登入失敗，請檢查網路連線!!");
        	}
     
        }
    }
}
