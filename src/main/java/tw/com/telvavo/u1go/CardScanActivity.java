package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What AutoScanActivity and ManualScanActivity share: the extras Mobile_cardAddActivity sends
 * (Mode, and 位置 or Scan_image and Scan_text), drawing a barcode's text into a PNG in
 * files/MobileCardData, and handing the scan back with 掃描檔案 and 掃描文字.
 */
public abstract class CardScanActivity extends Activity {

	private static final String data_path = "MobileCardData";

	String Mode = "";
	String Scan_image = "";
	String Scan_text = "";
	int rowid;

	File data_directory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		data_directory = new File(getApplicationContext().getFilesDir(), data_path);
		if (!data_directory.exists()) {
			data_directory.mkdirs();
		}

		// The same modes Mobile_cardAddActivity sends: "Add", "Update" with 位置, and "Add_Update"
		// with the barcode of the card still being made.
		Intent it = getIntent();
		Mode = it.getStringExtra("Mode");
		if (Mode.compareTo("Update") == 0) {
			rowid = it.getIntExtra("位置", 0);
		} else if (Mode.compareTo("Add_Update") == 0) {
			Scan_image = it.getStringExtra("Scan_image");
			Scan_text = it.getStringExtra("Scan_text");
		}
	}

	/**
	 * Draws text as a barcode of the given format and saves it as a PNG in the data directory.
	 * Returns the file name, or null when the format cannot hold the text (empty text, letters in
	 * a number-only format) or the file cannot be written.
	 */
	String makeBarcodeImage(String text, BarcodeFormat format) {
		boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
				|| format == BarcodeFormat.AZTEC;
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(text, format, 600, square ? 600 : 200);
		} catch (WriterException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

		String image = "barcode_" + System.currentTimeMillis() + ".png";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(data_directory, image));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			image = null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * Returns RESULT_OK with the barcode's image file and text. In Add mode, where
	 * Mobile_cardAddActivity only finishes, the new card is made here: the editor opens with the
	 * barcode, and the card gets its name there.
	 */
	void returnScan(String image, String text) {
		if (Mode.compareTo("Add") == 0) {
			Intent it_edit = new Intent(this, MobileCard_EditActivity.class);
			it_edit.putExtra("Mode", "Add");
			it_edit.putExtra("Scan_image", image);
			it_edit.putExtra("Scan_text", text);
			startActivity(it_edit);
		}

		Intent it2 = new Intent();
		it2.putExtra("掃描檔案", image);
		it2.putExtra("掃描文字", text);
		setResult(RESULT_OK, it2);
		finish();
	}
}
