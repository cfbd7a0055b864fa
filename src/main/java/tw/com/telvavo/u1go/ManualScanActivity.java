/*
 * Lets the user type or correct a card's barcode text. The entry box is prefilled from the stored
 * card in Update mode, or from the passed-in text in Add_Update mode. OK turns the text into a
 * Code 128 PNG and hands both back through returnScan.
 */
package tw.com.telvavo.u1go;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

/**
 * Takes a card's barcode typed by hand and draws it as a Code 128 barcode image.
 */
public class ManualScanActivity extends CardScanActivity {

	Button btn_back, btn_ok;
	EditText edit_barcode;
	TextView txt_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first, because it reads Mode, rowid and Scan_text from the intent, and the
		// prefill below depends on them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_scan);

		btn_back = (Button)findViewById(R.id.btn_ManualScanBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_ok = (Button)findViewById(R.id.btn_ManualScanOK);
		btn_ok.setOnClickListener(btnDoListener);
		edit_barcode = (EditText)findViewById(R.id.editText_ManualScanBarcode);
		txt_message = (TextView)findViewById(R.id.textView_ManualScanMessage);

		// A card being changed starts from the barcode it has now.
		if (Mode.compareTo("Update") == 0) {
			DBAdapter dbHelper = new DBAdapter(this);
			dbHelper.open();
			Cursor cursor = dbHelper.fetchCard(rowid);
			// When no card has this rowid, the cursor is empty and the box stays blank.
			if (cursor.moveToFirst()) {
				edit_barcode.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardBarcodeText)));
			}
			cursor.close();
		} else if (Mode.compareTo("Add_Update") == 0) {
			edit_barcode.setText(Scan_text);
		}
	}

	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_ManualScanBack) {
				ManualScanActivity.this.finish();
			} else if (v.getId() == R.id.btn_ManualScanOK) {
				String text = edit_barcode.getText().toString();
				String image = makeBarcodeImage(text, BarcodeFormat.CODE_128);
				// Null when Code 128 can't hold the text (for example, empty text) or the PNG
				// can't be written; the screen stays open for another try.
				if (image == null) {
					txt_message.setText("請輸入條碼上的英數字");
					return;
				}
				returnScan(image, text);
			}
		}
	};
}
