/*
 * Shows a full-screen barcode. onCreate reads the barcode text, the image file name and a data
 * subfolder from the launching intent, puts the text in a TextView, and has LoadImage decode the
 * image file from app storage into the ImageView. Tapping either the background layout or the
 * image finishes the activity.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class Barcode1Activity extends Activity {

	TextView barcodeText,barcodeName;
	ImageView barcodeImage;
	RelativeLayout barcodeLayout;
	Animation mAnimationRight;

	String brName;
	String brText;
	String brImage;
	Button btn_back;
	Intent it;
	String data_path = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode1);
		barcodeText = (TextView) findViewById(R.id.textView_BarcodeText);
		barcodeImage = (ImageView) findViewById(R.id.imageView_BarcodeFull);
		barcodeLayout = (RelativeLayout) findViewById(R.id.BarcodeLayout);

		it = getIntent();

		// LoadImage needs the "BarcodeImage" and "data_path" extras, because the File constructor
		// there rejects a null child name with a NullPointerException.
		brText = it.getStringExtra("BarcodeText");
		brImage = it.getStringExtra("BarcodeImage");
		data_path = it.getStringExtra("data_path");

		barcodeText.setText(brText);

		// Both views share one listener, which tells them apart by view id.
		barcodeLayout.setOnClickListener(btnDoListener);
		barcodeImage.setOnClickListener(btnDoListener);
		LoadImage(barcodeImage, brImage);
	}

	// Tapping the layout or the barcode image closes the screen
	private View.OnClickListener btnDoListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.BarcodeLayout || v.getId() == R.id.imageView_BarcodeFull) {
				finish();
			}
		}

	};

	/**
	 * Resolves imagename inside the data_path folder under the app's internal files directory,
	 * creating that folder with mkdir if it is absent, which makes only the last level. The first
	 * decode, with inJustDecodeBounds set, only fills outWidth and outHeight. The second decode,
	 * with the same options object, builds the bitmap. A missing or unreadable file yields null,
	 * and setImageBitmap(null) leaves the view empty.
	 */
	private void LoadImage(ImageView image, String imagename) {
		Context mcontext = getApplicationContext();
		File data_directory = new File(mcontext.getFilesDir(), data_path);
		if (!data_directory.exists()) {
			data_directory.mkdir();
		}
		File imageFile = new File(data_directory, imagename);
		Uri uri = Uri.fromFile(imageFile);

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri.getPath(), option);

		int outWidth = option.outWidth;
		int outHeight = option.outHeight;

		int width = image.getWidth();
		int height = image.getHeight();

		option.inJustDecodeBounds = false;// 真正要產生圖檔
		option.inPurgeable = true; // 設定影像點陣圖可清理，當系統記憶體不夠時，可回收影像佔用的記憶體
		Bitmap bmp = BitmapFactory.decodeFile(uri.getPath(), option);

		image.setImageBitmap(bmp);

	}

}
