/*
 * Shows the user agreement page in a WebView, with a close button that finishes the activity.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class AgreementActivity extends Activity {

	Button btn_close;
	WebView webview_agreement;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		
		btn_close = (Button) findViewById(R.id.btn_CloseAgreement);
		
		btn_close.setOnClickListener(btnDoListener);
		
		webview_agreement = (WebView) findViewById(R.id.webView_Agreement);
		// Zoom controls are enabled and the page starts at 200% scale. The page address passes
		// through ServerSetting.url before it is loaded.
		webview_agreement.getSettings().setBuiltInZoomControls(true);
        webview_agreement.invokeZoomPicker();
        webview_agreement.setInitialScale(200);
        webview_agreement.loadUrl(ServerSetting.url("http://203.0.113.10:8080/cms_u1go/agreement.do"));  
	}
	
	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

}
