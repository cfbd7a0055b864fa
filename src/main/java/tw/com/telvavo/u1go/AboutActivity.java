/*
 * Shows a contact page whose phone, address and e-mail lines are underlined tappable text, and
 * whose transit notes hold clickable links. Tapping the phone or e-mail line opens a confirm
 * dialog through showDialog. That dialog's OK button launches a tel: or mailto: view intent built
 * from the shown text, then cancels the dialog. Tapping the address opens MapActivity with a
 * store-name extra. The lifecycle hooks report screen views and activity start and stop to
 * Analytics.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

public class AboutActivity extends Activity {

	private final static String TAG = "Googlemaptest";
	LinearLayout ll_about;
	View scroll_about_content,googlemap;
	Intent it;
	/**
	 * Set by each showDialog call and read by the dialog button listeners, so those listeners only
	 * work after showDialog has run.
	 */
	Dialog dialog;

	Button btn_back;
	TextView txt_address, txt_phone, txt_traffic, txt_contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ll_about = (LinearLayout) findViewById(R.id.LinearLayout_about);
		// The scrollable body is inflated on its own and added as a child of the outer layout.
		scroll_about_content = View.inflate(this, R.layout.about_content, null);
		ll_about.addView(scroll_about_content);
        
		// Built once and reused by the address listener, so every tap starts MapActivity with this
		// same intent.
		it = new Intent(this, MapActivity.class);

		btn_back = (Button) findViewById(R.id.btn_about_back);
		btn_back.setOnClickListener(btnDoListener);

		txt_phone = (TextView) findViewById(R.id.textView_about_phone2);
		txt_phone.setText(Html.fromHtml("<u>02-5550-0100</u>"));
		txt_phone.setOnClickListener(txtPhoneListener);

		txt_address = (TextView) findViewById(R.id.textView_about_address2);
		txt_address.setText(Html.fromHtml("<u>範例市範例區範例街1號(捷運南京東路站出口)</u>"));
		txt_address.setOnClickListener(txtaddressListener);

		txt_contact = (TextView) findViewById(R.id.textView_about_contact2);
		txt_contact.setText(Html.fromHtml("<u>service@company.example</u>"));
		txt_contact.setOnClickListener(txtcontactListener);
		
		txt_traffic = (TextView) findViewById(R.id.textView_about_traffic2);

		txt_traffic
				.setText(Html
						.fromHtml("◆<b>本館位於復興北路與南京東路口，原先施百貨舊址，南京東路捷運站出口左方即為本館。</b><br><br>"
								+ "◆<b>國道開車</b><br>"
								+ "本館位於捷運文湖線南京東路站旁，請行駛中山高，於圓山交流道轉建國高架橋，並於民權東路出口下橋，行使復興北路至南京東路口，即可看到範例街1號。<br><br>"
								+ "◆<b>停車資訊 ParkingInfo</b><br>"
								+ "本館周圍的付費停車場建議如下，詳細收費狀況請以業者公告為準：<br>"
								+ "1.力揚停車場：位於遼寧街185巷口內(復興北路141巷對面)，每小時30元，24小時營業。<br>"
								+ "2.Times停車場：位於慶城街與長春路口，每小時 40~60 元，24小時營業。 <br><br>"
								+ "台北市停車資訊導引系統：<br>"
								+ "<a href=\"http://www.tpis.nat.gov.tw/\">http://www.tpis.nat.gov.tw/</a><br><br><br>"
								+ "◆<b>台北捷運Taipei MRT</b><br>"
								+ "1.搭乘文湖線：請於南京東路站下車。<br>"
								+ "2.搭乘板南線：請於忠孝復興站轉乘文湖線，並於南京東路站下車。<br>"
								+ "3.搭乘淡水線、新店線、中和線：請於台北火車站轉乘板南線，再於忠孝復興站轉乘文湖線，並於南京東路站下車。<br><br>"
								+ "台北大眾捷運公司：<br>"
								+ "<a href=\"http://www.trtc.com.tw/ct.asp?xItem=1015926&CtNode=49772&mp=122031\">http://www.trtc.com.tw/</a><br><br><br>"
								+ "◆<b>搭乘公車 Taipei Bus</b><br>"
								+ "1.『南京復興路口』站： 46、 248、 266、 279、 604、 622、 288、 292、 652、 306、 307、 668、 675、 282、 282副、  605直、 711、 672、 254、 紅25、 棕9、 棕10、 基隆-三重、 基隆-中壢、 泰山-市政府。<br>"
								+ "2.『捷運南京東路』站 74、 638、 685、 5202台北市-大園鄉、 5203台北市-大園鄉、 5201台北市-桃園機場。<br><br>"
								+ "台北市公車路線查詢：<br>"
								+ "<a href=\"http://www.5284.com.tw/Dybus.aspx\">http://www.5284.com.tw/Dybus.aspx</a>"
								+ "<br><br>"));
		// Without a LinkMovementMethod, the anchor tags rendered by Html.fromHtml look like links
		// but do not respond to taps.
		txt_traffic.setMovementMethod(LinkMovementMethod.getInstance());
	}
//------------------------------------------------------------TextView_OnClick---------------------------------------------------------------------

	private View.OnClickListener btnPhoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent it = new Intent();
			it.setAction("android.intent.action.VIEW");
			// getText returns the Spanned text that fromHtml produced, so toString gives the plain
			// characters without the underline markup.
			it.setData(Uri.parse("tel:" + txt_phone.getText().toString()));
			startActivity(it);
			// dialog is non-null here because this listener is only attached inside showDialog,
			// which assigns dialog first.
			dialog.cancel();
		}
	};
	
	private View.OnClickListener btnEmailListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent it = new Intent();
			it.setData(Uri.parse("mailto:"+ txt_contact.getText().toString()));
			it.setAction("android.intent.action.VIEW");
			startActivity(it);
			dialog.cancel();
		}
	};

	private View.OnClickListener txtPhoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			String storePhone = txt_phone.getText().toString();
			String storeName = "範例街1號";
			
			// The type argument must equal "phone" exactly for showDialog to attach the call
			// listener.
			showDialog("播打 " + storeName, storePhone ,"phone");
		}
	};
	
	private View.OnClickListener txtaddressListener = new View.OnClickListener() {
		public void onClick(View v) {
			// putExtra replaces the value under the same key, so repeated taps do not pile up
			// extras on the shared intent.
			it.putExtra("店家名稱", "關於慶城");
			startActivity(it);
		}
	};
	
	private View.OnClickListener txtcontactListener = new View.OnClickListener() {
		public void onClick(View v) {
			String storeName = "範例街1號";
			String storeEmail = "service@company.example";
			
			showDialog("寄信給 " + storeName, storeEmail ,"Email");

		}
	};

	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private void showDialog(String title, String content ,String type) {

		dialog = new Dialog(this, R.style.MyDialog);

		// Back presses don't dismiss it, so only the OK or cancel button listeners close it.
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.mydialog_phone);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.NO_GRAVITY);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		// On a 1080×1920 display this gives a height of 768 and a width of 864, at 75% opacity.
		lp.height = (int) (size.y * 0.4); // 高度設置為螢幕的0.4
		lp.width = (int) (size.x * 0.8); // 寬度設置為螢幕的0.8
		lp.alpha = 0.75f; // 透明度

		TextView txt_title = (TextView) dialog
				.findViewById(R.id.dialog_phone_textview);
		txt_title.setText(title);

		TextView txt_content = (TextView) dialog
				.findViewById(R.id.dialog_phone_textview1);
		txt_content.setText(content);

		Button btn_dialog_ok = (Button) dialog
				.findViewById(R.id.dialog_phone_btn_ok);
		// Any other type leaves the OK button without a listener, so only cancel closes the
		// dialog.
		if(type.compareTo("phone") == 0){
			btn_dialog_ok.setOnClickListener(btnPhoneListener);
		}else if(type.compareTo("Email") == 0){
			btn_dialog_ok.setOnClickListener(btnEmailListener);
		}
		
		Button btn_dialog_cancel = (Button) dialog
				.findViewById(R.id.dialog_phone_btn_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Runs on every resume, so returning from the map or the dialer sends another screen view.
		TrackerTag.initTracker(this, "關於慶城");	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Report the activity start to Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
