/*
 * Opens the agreement page and four barcode screens with the same extras their callers pass, and
 * checks what each shows and how it closes. saveBarcode writes a 30x10 PNG into a folder under the
 * app's files, and barcodeIntent supplies the name, the text and the picture's file name.
 * checkRotatedBarcode runs the shared case for the three screens that turn the picture.
 * Barcode1Activity takes its folder from the data_path extra and shows the picture unturned.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The agreement page and the four barcode screens, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Saves a 30x10 barcode picture as card.png in the given folder of the app's files. */
	private void saveBarcode(String folder) throws Exception {
		// mkdirs is needed because each screen reads from its own subfolder, which may not exist
		// yet in a fresh test.
		File dir = new File(app.getFilesDir(), folder);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "card.png"));
		// 30 wide and 10 high, so a picture turned a quarter turn reads back as 10 by 30.
		Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private Intent barcodeIntent(Class<?> screen) {
		return new Intent(app, screen).putExtra("BarcodeName", "U1 Card")
				.putExtra("BarcodeText", "4712345678901").putExtra("BarcodeImage", "card.png");
	}

	private static Bitmap shown(Activity a, int imageId) {
		// Assumes the ImageView holds a BitmapDrawable; any other drawable throws a
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) a.findViewById(imageId)).getDrawable()).getBitmap();
	}

	/** A missing picture leaves the screen open; name and text shown, the picture turned a quarter turn, and the back button closes. */
	private void checkRotatedBarcode(Class<? extends Activity> screen, String folder, int name, int text, int image, int back) throws Exception {
		// With invalid data refused, decoding a file that isn't there gives null, so the first
		// build checks that the screen copes with no picture instead of receiving one made up by
		// Robolectric.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a picture not there decodes to null, as on a device
		// This first build runs before the picture is saved, so it covers the missing-file case.
		assertFalse(Robolectric.buildActivity(screen, barcodeIntent(screen)).setup().get().isFinishing());
		saveBarcode(folder);
		Activity a = Robolectric.buildActivity(screen, barcodeIntent(screen)).setup().get();
		assertEquals("U1 Card", ((TextView) a.findViewById(name)).getText().toString());
		assertEquals("4712345678901", ((TextView) a.findViewById(text)).getText().toString());
		Bitmap bmp = shown(a, image);
		// Width and height swapped against the saved 30x10 show the quarter turn.
		assertEquals(10, bmp.getWidth());
		assertEquals(30, bmp.getHeight());
		assertFalse(a.isFinishing());
		a.findViewById(back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void barcodeShowsAMobileCard() throws Exception {
		checkRotatedBarcode(BarcodeActivity.class, "MobileCardData", R.id.textView_BarcodeName,
				R.id.textView_BarcodeText, R.id.imageView_BarcodeFull, R.id.btn_BarcodeBack);
	}

	@Test
	public void u1BarcodeShowsACoupon() throws Exception {
		checkRotatedBarcode(U1BarcodeActivity.class, "U1", R.id.textView_U1BarcodeName,
				R.id.textView_U1BarcodeText, R.id.imageView_U1BarcodeFull, R.id.btn_U1BarcodeBack);
	}

	@Test
	public void favorBarcodeShowsAFavourite() throws Exception {
		checkRotatedBarcode(FavorBarcodeActivity.class, "U1", R.id.textView_FavorBarcodeName,
				R.id.textView_FavorBarcodeText, R.id.imageView_FavorBarcodeFull, R.id.btn_FavorBarcodeBack);
	}

	@Test
	public void barcode1ShowsThePictureUpright_AndATapCloses() throws Exception {
		saveBarcode("News");
		// data_path names the folder, News here, in which card.png was just saved.
		Intent it = barcodeIntent(Barcode1Activity.class).putExtra("data_path", "News");
		Activity a = Robolectric.buildActivity(Barcode1Activity.class, it).setup().get();
		assertEquals("4712345678901", ((TextView) a.findViewById(R.id.textView_BarcodeText)).getText().toString());
		// Width 30, as saved: this screen does not rotate the picture.
		assertEquals(30, shown(a, R.id.imageView_BarcodeFull).getWidth());
		a.findViewById(R.id.BarcodeLayout).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void agreementLoadsThePageAndCloses() {
		Activity a = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		WebView page = (WebView) a.findViewById(R.id.webView_Agreement);
		// Only the path's end is checked, so the host part can be whatever server is configured.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/cms_u1go/agreement.do"));
		a.findViewById(R.id.btn_CloseAgreement).performClick();
		assertTrue(a.isFinishing());
	}
}
