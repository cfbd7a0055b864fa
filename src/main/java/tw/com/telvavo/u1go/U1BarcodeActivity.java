/*
 * Shows one barcode full screen: the launching intent supplies a name, a text and an image file
 * name, the two strings go straight into text views, and the image is read from the app's private
 * "U1" folder, turned a quarter turn and shown in the full-size image view.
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

public class U1BarcodeActivity extends Activity {
	
	String brName, brText, brImage;
	ImageView barcodeImage;
	TextView barcodeText, barcodeName;
	Intent it;
	Animation mAnimationRight;
	Button btn_back;

    /**
     * The back button is the only view given this listener, and it ends the activity, returning to
     * the screen that started it.
     */
    private View.OnClickListener btnDoListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
            if (v.getId() == R.id.btn_U1BarcodeBack) {
            	finish();
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_u1_barcode);
		
	    btn_back = (Button)findViewById(R.id.btn_U1BarcodeBack);
	    btn_back.setOnClickListener(btnDoListener);
	    
		barcodeText = (TextView)findViewById(R.id.textView_U1BarcodeText);
		barcodeName = (TextView)findViewById(R.id.textView_U1BarcodeName);
		barcodeImage = (ImageView)findViewById(R.id.imageView_U1BarcodeFull);
		
		// The extras are read once here; a missing one comes back null, and a null image name
		// makes the File constructor in LoadImage throw.
		it = getIntent();
	    brName = it.getStringExtra("BarcodeName");	    
	    brText = it.getStringExtra("BarcodeText");
	    brImage = it.getStringExtra("BarcodeImage");
	    
	    barcodeText.setText(brText);
	    barcodeName.setText(brName);
	    
	    LoadImage(barcodeImage,brImage);
	}
	
	private void LoadImage(ImageView image, String imagename){
        Context mcontext = getApplicationContext();
        File data_directory = new File(mcontext.getFilesDir(),"U1");
        // Makes the folder on first use; mkdir creates just this one level under the app's files
        // directory.
        if (!data_directory.exists()) {
        	data_directory.mkdir();
        }
        
        File imageFile = new File(data_directory, imagename);
        Uri uri = Uri.fromFile(imageFile);
    	
        BitmapFactory.Options option = new BitmapFactory.Options();
        // With this flag set, decodeFile only fills outWidth and outHeight from the file and
        // returns no bitmap, so no pixel memory is used.
        option.inJustDecodeBounds = true;
        
        BitmapFactory.decodeFile(uri.getPath(), option);
        
        int outWidth = option.outWidth;
        int outHeight = option.outHeight;
        int vWidth = image.getWidth();
        int vHeight = image.getHeight();
        
        // Cleared so the same options object now decodes the full pixels.
        option.inJustDecodeBounds = false;
        option.inPurgeable = true;
        
    	Bitmap bmp = BitmapFactory.decodeFile(uri.getPath(), option);

   	 	Matrix matrix = new Matrix();
   	 	// A 90-degree turn swaps the sides, so a stored 400x100 image is shown as 100x400.
   	 	matrix.postRotate(90);
   	 	// A file missing or not decoded gives null, and the view stays empty.
   	 	if (bmp != null)
   	 		bmp = Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        
   	 	image.setImageBitmap(bmp);
	}

}
