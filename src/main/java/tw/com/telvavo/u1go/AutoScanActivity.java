package tw.com.telvavo.u1go;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a card's barcode from a photo: the camera app takes the picture into a file, zxing reads
 * the barcode in it, and the barcode is drawn again as the card's barcode image.
 */
public class AutoScanActivity extends CardScanActivity {

	private static final int TAKE_PICTURE = 200;

	Button btn_back, btn_camera;
	TextView txt_message;

	/**
	 * The camera app writes the photo here (through FileProvider); it is deleted once read.
	 */
	File picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_scan);

		btn_back = (Button)findViewById(R.id.btn_AutoScanBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_camera = (Button)findViewById(R.id.btn_AutoScanCamera);
		btn_camera.setOnClickListener(btnDoListener);
		txt_message = (TextView)findViewById(R.id.textView_AutoScanMessage);

		picture = new File(getCacheDir(), "scan.jpg");

		// The camera opens at once; the button takes another picture after a failed read.
		if (savedInstanceState == null) {
			takePicture();
		}
	}

	private void takePicture() {
		picture.delete();
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", picture);
		Intent it_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		it_camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivityForResult(it_camera, TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			txt_message.setText("找不到相機程式，請改用手動輸入");
		}
	}

	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_AutoScanBack) {
				AutoScanActivity.this.finish();
			} else if (v.getId() == R.id.btn_AutoScanCamera) {
				takePicture();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
			Result result = readBarcode(picture);
			picture.delete();
			if (result == null) {
				txt_message.setText("照片中找不到條碼，請再拍一次");
				return;
			}
			String image = makeBarcodeImage(result.getText(), result.getBarcodeFormat());
			if (image == null) {
				txt_message.setText("無法產生這種條碼，請改用手動輸入");
				return;
			}
			returnScan(image, result.getText());
		}
	}

	/**
	 * Returns the barcode zxing finds in the photo, or null when the file holds no picture or the
	 * picture no barcode. A large photo is read at most 2048 pixels a side.
	 */
	private Result readBarcode(File file) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), option);
		option.inSampleSize = 1;
		while (Math.max(option.outWidth, option.outHeight) / option.inSampleSize > 2048) {
			option.inSampleSize *= 2;
		}
		option.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), option);
		if (bitmap == null) {
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();

		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(binary, hints);
		} catch (NotFoundException e) {
			return null;
		}
	}
}
