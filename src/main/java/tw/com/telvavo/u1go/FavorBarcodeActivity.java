/*
 * Shows one saved barcode full screen. onCreate reads a name, a text and an image file name from
 * the launching Intent's extras and puts the two strings in text views. It passes the file name to
 * LoadImage, which decodes the file from the app's U1 directory and turns it a quarter turn before
 * display. The back button just finishes the activity.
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

public class FavorBarcodeActivity extends Activity {

	TextView barcodeName, barcodeText;
	ImageView barcodeImage;
	String brName, brText, brImage;
	Button btn_back;
	Intent it;
	Animation mAnimationRight;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favor_barcode);
				
		btn_back = (Button) findViewById(R.id.btn_FavorBarcodeBack);
		btn_back.setOnClickListener(btnDoListener);
		
		barcodeText = (TextView) findViewById(R.id.textView_FavorBarcodeText);
		barcodeName = (TextView) findViewById(R.id.textView_FavorBarcodeName);
		barcodeImage = (ImageView) findViewById(R.id.imageView_FavorBarcodeFull);
		
		// A missing extra comes back as null, which leaves the matching text view blank.
		it = getIntent();
		brName = it.getStringExtra("BarcodeName");
		brText = it.getStringExtra("BarcodeText");
		brImage = it.getStringExtra("BarcodeImage");
		
		barcodeText.setText(brText);
		barcodeName.setText(brName);
		LoadImage(barcodeImage,brImage);
		
	}
	
	/**
	 * Dispatches on view id; only the back button is registered with this listener.
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_FavorBarcodeBack:
				finish();
				break;
			}

		}
		};
		
	/**
	 * Loads the named file from the app's private "U1" directory, creating the directory if it is
	 * missing. imagename must not be null. A file that is missing or does not decode leaves the
	 * view empty.
	 */
	private void LoadImage(ImageView image,String imagename){

		Context mcontext=this.getApplicationContext();
		
		File data_directory = new File(mcontext.getFilesDir(), "U1");
		
		if (!data_directory.exists()) {
			data_directory.mkdir();
		}

		File imageFile = new File(data_directory, imagename);
		Uri uri = Uri.fromFile(imageFile);
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
		// no pixels; the flag is cleared before the real decode below.
		option.inJustDecodeBounds = true;

		android.graphics.BitmapFactory.decodeFile(uri.getPath(), option);

		int outWidth = option.outWidth;
		int outHeight = option.outHeight;

		int width = image.getWidth();
		int height = image.getHeight();

		option.inJustDecodeBounds = false;
		option.inPurgeable = true;

		Bitmap bmp = android.graphics.BitmapFactory.decodeFile(uri.getPath(),
				option);
		
		// show the barcode rotated by 90 degrees
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// createBitmap with a 90 degree matrix swaps the sides, so a 600 by 200 barcode becomes
		// 200 wide and 600 tall; passing true filters the resampled pixels.
		if (bmp != null)
			bmp  = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		
		image.setImageBitmap(bmp);
	
		
	}
}
