/*
 * Loads or receives one card's fields and barcode, lets the user edit them, and writes them to the
 * database through dbHelper on save. Mode, rowid, Scan_image and Scan_text are set in onCreate and
 * read by the click listener. onActivityResult replaces the last two after a rescan. Back finishes
 * without writing.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

/**
 * Edits one card. Mode "Update" (with 位置, the card's row id) loads that mobilecard row and saves
 * over it; Mode "Add" (with Scan_image and Scan_text from a scan) makes a new card. "Scan again"
 * gets a new barcode through Mobile_cardAddActivity; nothing is written until save.
 */
public class MobileCard_EditActivity extends Activity {

	/**
	 * Request code checked in onActivityResult, so only the rescan's result replaces the barcode.
	 */
	private static final int SCAN_AGAIN = 104;

	String Mode = "";
	/**
	 * Scan_image is a file name inside data_directory. Scan_text is the barcode's text.
	 */
	String Scan_image, Scan_text;
	/**
	 * Read only in Update mode.
	 */
	int rowid;

	Button btn_back, btn_save, btn_scan;
	EditText edit_name, edit_phone, edit_address, edit_email, edit_remark;
	TextView txt_barcode;
	ImageView image_barcode;

	File data_directory;
	private DBAdapter dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_card_edit);

		// Folder where ShowBarcode looks up Scan_image by name.
		data_directory = new File(getApplicationContext().getFilesDir(), "MobileCardData");

		btn_back = (Button)findViewById(R.id.btn_CardEditBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_save = (Button)findViewById(R.id.btn_CardEditSave);
		btn_save.setOnClickListener(btnDoListener);
		btn_scan = (Button)findViewById(R.id.btn_CardEditScan);
		btn_scan.setOnClickListener(btnDoListener);

		edit_name = (EditText)findViewById(R.id.editText_CardEdit_Name);
		edit_phone = (EditText)findViewById(R.id.editText_CardEdit_Phone);
		edit_address = (EditText)findViewById(R.id.editText_CardEdit_Address);
		edit_email = (EditText)findViewById(R.id.editText_CardEdit_Email);
		edit_remark = (EditText)findViewById(R.id.editText_CardEdit_Remark);
		txt_barcode = (TextView)findViewById(R.id.textView_CardEdit_Barcode);
		image_barcode = (ImageView)findViewById(R.id.imageView_CardEdit_Barcode);

		dbHelper = new DBAdapter(this);
		// Stays open for the activity's life, because save writes through it.
		dbHelper.open();

		Intent it = getIntent();
		Mode = it.getStringExtra("Mode");
		// A Mode other than Update or Add leaves the fields blank and the barcode null, and save
		// then writes nothing before finishing.
		if (Mode.compareTo("Update") == 0) {
			// Defaults to 0 when the extra is absent.
			rowid = it.getIntExtra("位置", 0);
			Cursor cursor = dbHelper.fetchCard(rowid);
			// Only the first row of the cursor is read.
			cursor.moveToFirst();
			edit_name.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardName)));
			edit_phone.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardPhone)));
			edit_address.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardAddress)));
			edit_email.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardEmail)));
			edit_remark.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardRemark)));
			Scan_image = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardBarcodePic));
			Scan_text = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_cardBarcodeText));
			cursor.close();
		} else if (Mode.compareTo("Add") == 0) {
			Scan_image = it.getStringExtra("Scan_image");
			Scan_text = it.getStringExtra("Scan_text");
		}
		ShowBarcode();
	}

	private void ShowBarcode() {
		txt_barcode.setText(Scan_text);
		// With no picture name, only the text is shown. A file that cannot be decoded gives a null
		// bitmap, which shows nothing.
		if (Scan_image != null) {
			image_barcode.setImageBitmap(BitmapFactory.decodeFile(new File(data_directory, Scan_image).getPath()));
		}
	}

	/**
	 * An empty phone, address or e-mail is stored as null, so the detail screen leaves it
	 * unlinked.
	 */
	private static String textOf(EditText edit) {
		String text = edit.getText().toString();
		return text.length() > 0 ? text : null;
	}

	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_CardEditBack) {
				MobileCard_EditActivity.this.finish();
			} else if (v.getId() == R.id.btn_CardEditSave) {
				HashMap<String, String> card = new HashMap<String, String>();
				// Name and remark are stored as typed, even when empty, unlike the fields passed
				// through textOf.
				card.put(DatabaseHelper.KEY_cardName, edit_name.getText().toString());
				card.put(DatabaseHelper.KEY_cardPhone, textOf(edit_phone));
				card.put(DatabaseHelper.KEY_cardAddress, textOf(edit_address));
				card.put(DatabaseHelper.KEY_cardEmail, textOf(edit_email));
				card.put(DatabaseHelper.KEY_cardRemark, edit_remark.getText().toString());
				// Whatever barcode was loaded, passed in or rescanned last.
				card.put(DatabaseHelper.KEY_cardBarcodeText, Scan_text);
				card.put(DatabaseHelper.KEY_cardBarcodePic, Scan_image);
				if (Mode.compareTo("Update") == 0) {
					dbHelper.updateCard(rowid, card);
				} else if (Mode.compareTo("Add") == 0) {
					dbHelper.createCard(card);
				}
				MobileCard_EditActivity.this.finish();
			} else if (v.getId() == R.id.btn_CardEditScan) {
				Intent it_scan = new Intent(MobileCard_EditActivity.this, Mobile_cardAddActivity.class);
				// In Update the scanner gets the row id. Otherwise it gets Mode "Add_Update" with
				// the current barcode values.
				if (Mode.compareTo("Update") == 0) {
					it_scan.putExtra("Mode", "Update");
					it_scan.putExtra("位置", rowid);
				} else {
					it_scan.putExtra("Mode", "Add_Update");
					it_scan.putExtra("Scan_image", Scan_image);
					it_scan.putExtra("Scan_text", Scan_text);
				}
				startActivityForResult(it_scan, SCAN_AGAIN);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		// A cancelled rescan leaves the current barcode in place.
		if (requestCode == SCAN_AGAIN && resultCode == RESULT_OK) {
			Scan_image = it.getStringExtra("掃描檔案");
			Scan_text = it.getStringExtra("掃描文字");
			ShowBarcode();
		}
	}
}
