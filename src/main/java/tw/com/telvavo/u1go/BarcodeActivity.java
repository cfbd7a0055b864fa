/*
 * Shows one barcode with its name and text, taken from the launching intent, and a back button
 * that finishes the activity. onCreate binds the views and fills the text fields before LoadImage
 * reads the image file from the fixed MobileCardData folder in internal storage, turns it a
 * quarter turn and shows it.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class BarcodeActivity extends Activity {

	TextView barcodeText,barcodeName;
	ImageView barcodeImage;
	Animation mAnimationRight;

	String brName;
	String brText;
	String brImage;
	Button btn_back;
	Intent it;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
		btn_back = (Button) findViewById(R.id.btn_BarcodeBack);

		btn_back.setOnClickListener(btnDoListener);
		barcodeText = (TextView) findViewById(R.id.textView_BarcodeText);
		barcodeName = (TextView) findViewById(R.id.textView_BarcodeName);
		barcodeImage = (ImageView) findViewById(R.id.imageView_BarcodeFull);

		it = getIntent();

		// These extras are read with no default, so a null BarcodeImage makes the File constructor
		// in LoadImage throw.
		brName = it.getStringExtra("BarcodeName");
		brText = it.getStringExtra("BarcodeText");
		brImage = it.getStringExtra("BarcodeImage");
		
		barcodeText.setText(brText);
		barcodeName.setText(brName);

		LoadImage( barcodeImage, brImage);
	}

	/**
	 * Only the back button is given this listener, so only its id passes the check.
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.btn_BarcodeBack) {
				finish();
			}
		}

	};

	/**
	 * The folder name is fixed here, so every image must sit directly under files/MobileCardData.
	 * The bounds-only decode runs first and allocates no pixels, and the second decode produces
	 * the bitmap.
	 */
	private void LoadImage( ImageView image, String imagename) {
		Context mcontext = getApplicationContext();
		File data_directory = new File(mcontext.getFilesDir(), "MobileCardData");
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
		
		
		Matrix matrix = new Matrix();
		// Positive degrees turn clockwise on screen, and createBitmap shifts the rotated result
		// back to start at zero, so a 400 by 100 barcode becomes 100 by 400. The true argument
		// turns on filtering while resampling.
		matrix.postRotate(90);

		// Rotate the barcode by 90 degrees; a file missing or not decoded leaves the view empty.
		if (bmp != null)
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		
		image.setImageBitmap(bmp);

	}

}
