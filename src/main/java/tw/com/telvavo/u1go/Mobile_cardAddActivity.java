/*
 * Lets the user choose AutoScanActivity or ManualScanActivity for a card and forwards the "Mode"
 * extra it was started with. "Update" also forwards the "位置" row id, and "Add_Update" forwards the
 * "Scan_image" and "Scan_text" extras it received. Each mode uses its own request code, 100, 102
 * or 103. On RESULT_OK, code 100 just closes this screen, while 102 and 103 copy the "掃描檔案" and
 * "掃描文字" extras into a RESULT_OK reply for the caller before closing.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Mobile_cardAddActivity extends Activity {

	/**
	 * Only "Add", "Update" and "Add_Update" lead to a scanner; any other value leaves just the
	 * back button working.
	 */
	String Mode="";
	String Scan_image="";
	String Scan_text="";
	int rowid;
	
	Button btn_back, btn_autoscan, btn_manual;
	
	Intent it,it_autoscan,it_manualscan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_card_add);

		btn_back=(Button)findViewById(R.id.btn_CardAddBack);
		btn_back.setOnClickListener(btnDoListener);

		btn_autoscan=(Button)findViewById(R.id.btn_AutoScan);
		btn_autoscan.setOnClickListener(btnDoListener);

		btn_manual=(Button)findViewById(R.id.btn_Manual);
		btn_manual.setOnClickListener(btnDoListener);

		it=getIntent();
		// The "Mode" extra is required: without it Mode is null and compareTo throws.
		Mode=it.getStringExtra("Mode");
		if(Mode.compareTo("Add")==0){
		}else if(Mode.compareTo("Update")==0){
			// A missing row id falls back to 0.
			rowid=it.getIntExtra("位置", 0);
		}else if(Mode.compareTo("Add_Update")==0){
			Scan_image=it.getStringExtra("Scan_image");
	        Scan_text=it.getStringExtra("Scan_text");
		}
		
		// Built once and reused, so putExtra on later clicks overwrites the same keys.
		it_autoscan=new Intent(Mobile_cardAddActivity.this, AutoScanActivity.class);
		it_manualscan=new Intent(Mobile_cardAddActivity.this, ManualScanActivity.class);
	}
	private View.OnClickListener btnDoListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		if (v.getId()==R.id.btn_CardAddBack){
    			Mobile_cardAddActivity.this.finish();
    		}else if(v.getId()==R.id.btn_AutoScan){
    			// The request code encodes the mode: 103 for Add_Update, 102 for Update and 100
    			// for Add; onActivityResult branches on it.
    			if(Mode.compareTo("Add_Update")==0){
    				it_autoscan.putExtra("Mode","Add_Update");
    	        	it_autoscan.putExtra("Scan_image", Scan_image);
    	        	it_autoscan.putExtra("Scan_text", Scan_text);
    	        	startActivityForResult(it_autoscan, 103);
    	        }else if(Mode.compareTo("Update")==0){
    	        	it_autoscan.putExtra("位置", rowid);
    	        	it_autoscan.putExtra("Mode","Update");
    	        	startActivityForResult(it_autoscan, 102);
    	        }else if(Mode.compareTo("Add")==0){
    	        	it_autoscan.putExtra("Mode","Add");
    	        	startActivityForResult(it_autoscan, 100);
    	        }
    		}else if(v.getId()==R.id.btn_Manual){
    			if(Mode.compareTo("Add_Update")==0){
    				it_manualscan.putExtra("Mode","Add_Update");
    	        	it_manualscan.putExtra("Scan_image", Scan_image);
    	        	it_manualscan.putExtra("Scan_text", Scan_text);
    	        	startActivityForResult(it_manualscan, 103);
    	        }else if(Mode.compareTo("Update")==0){
    	        	it_manualscan.putExtra("位置", rowid);
    	        	it_manualscan.putExtra("Mode","Update");
    	        	startActivityForResult(it_manualscan, 102);
    	        }else if(Mode.compareTo("Add")==0){
    	        	it_manualscan.putExtra("Mode","Add");
    	        	startActivityForResult(it_manualscan, 100);
    	        }
    		}
    	}
    };
    @Override
    protected void onActivityResult(int requestCode , int resultCode ,Intent it) {
		// Results that are not OK, and other request codes, leave this screen open.
		if(resultCode==RESULT_OK && requestCode==100){
	    	this.finish();
	    }else if(resultCode==RESULT_OK && requestCode==102){
	    	// The scanner's results are relayed unchanged, so this screen's caller receives them
	    	// as though they came from the scanner directly.
	    	Intent it2 = new Intent();
			it2.putExtra("掃描檔案", it.getStringExtra("掃描檔案"));
	        it2.putExtra("掃描文字", it.getStringExtra("掃描文字"));
	        setResult(RESULT_OK, it2);
	    	this.finish();
	    }else if(resultCode==RESULT_OK && requestCode==103){
	    	Intent it2 = new Intent();
			it2.putExtra("掃描檔案", it.getStringExtra("掃描檔案"));
	        it2.putExtra("掃描文字", it.getStringExtra("掃描文字"));
	        setResult(RESULT_OK, it2);
	    	this.finish();
	    }
    }
}
