/*
 * Walks a member card through adding and editing: Mobile_cardAddActivity hands off to
 * AutoScanActivity or ManualScanActivity, the scan result comes back, and MobileCard_EditActivity
 * saves the card through DBAdapter. Robolectric does not route results between activities, so each
 * result is passed on by hand with receiveResult. The camera is simulated by takePhoto, which
 * writes a JPEG to the file named by the capture intent's EXTRA_OUTPUT. zxing then decodes each
 * saved card picture to show that it holds the card's barcode. The static helpers are shared with
 * CardsJobTest, and @Before empties FileProvider's cache so that no folder left from an earlier
 * test is used.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CardScanTest {

	@Before
	public void forgetOldTestFolders() throws Exception {
		// FileProvider keeps each authority's folders in a static map, which outlives a test's
		// temporary folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, so it has to be made accessible and is read with a null
		// target.
		cache.setAccessible(true);
		((Map<?, ?>)cache.get(null)).clear();
	}

	/**
	 * setClass points the caller's intent at the activity, so extras sent by another activity
	 * arrive unchanged; setup() runs the activity through to resume.
	 */
	static <T extends Activity> T start(Class<T> type, Intent it) {
		return Robolectric.buildActivity(type, it.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** The intent that started an activity of the given type. */
	static Intent started(Activity a, Class<?> type) {
		// Started intents that are not for the wanted type are popped and dropped; if none
		// matches, getNextStartedActivity runs out and returns null, and the loop then throws a
		// NullPointerException.
		Intent it = shadowOf(a).getNextStartedActivity();
		while (!it.getComponent().getClassName().equals(type.getName())) {
			it = shadowOf(a).getNextStartedActivity();
		}
		return it;
	}

	static void type(Activity a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** Reads the barcode in an image file with zxing, as a check that the card's image is its barcode. */
	static String barcodeIn(File file) throws Exception {
		Bitmap b = BitmapFactory.decodeFile(file.getPath());
		// The pixels are read row by row as ARGB ints, the layout RGBLuminanceSource takes; decode
		// throws if no format is found in the image.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	static File cardImage(Activity a, String name) {
		// Card pictures are looked up by file name in the MobileCardData folder under the
		// activity's files directory.
		return new File(new File(a.getFilesDir(), "MobileCardData"), name);
	}

	/** The camera app: writes a photo (a barcode on a grey card, or a blank card) where asked. */
	static void takePhoto(Activity scan, Intent camera, String barcode) throws Exception {
		// An 800 by 600 grey photo; with a null barcode it stays blank.
		Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.LTGRAY);
		if (barcode != null) {
			// The CODE_128 matrix is requested at 600 by 200; drawn at offset (100, 200), it
			// covers x 100 to 699 and y 200 to 399, with grey left on every side as a margin for
			// the reader.
			BitMatrix m = new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, 600, 200);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					photo.setPixel(100 + x, 200 + y, m.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
		}
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Only the URI's last path segment is used, so the write lands where the scan activity
		// reads only when its output URI names a file directly in its cache folder.
		OutputStream os = new FileOutputStream(new File(scan.getCacheDir(), out.getLastPathSegment()));
		// JPEG at quality 95 is lossy but keeps the bars sharp enough for the decode.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
		// The result carries no data intent, because a capture that has EXTRA_OUTPUT set returns
		// its photo through that file instead.
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void aPictureOfABarcodeAddsACard() throws Exception {
		Mobile_cardAddActivity add = start(Mobile_cardAddActivity.class, new Intent().putExtra("Mode", "Add"));
		add.findViewById(R.id.btn_AutoScan).performClick();
		// The add screen starts the scanner for a result, so the intent it sent is kept for
		// handing the answer back at step 218.
		ShadowActivity.IntentForResult toScan = shadowOf(add).getNextStartedActivityForResult();
		AutoScanActivity scan = start(AutoScanActivity.class, toScan.intent);

		// AutoScanActivity asks for the camera as soon as it is set up, without any click.
		Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		takePhoto(scan, camera, "U1-20140526");

		assertTrue(scan.isFinishing());
		Intent result = shadowOf(scan).getResultIntent();
		assertEquals("U1-20140526", result.getStringExtra("掃描文字"));
		// The result names the saved picture by file name, and decoding that file must give back
		// the scanned text.
		assertEquals("U1-20140526", barcodeIn(cardImage(scan, result.getStringExtra("掃描檔案"))));
		shadowOf(add).receiveResult(toScan.intent, Activity.RESULT_OK, result);
		// The add screen closes as soon as it has forwarded a successful scan.
		assertTrue(add.isFinishing());

		// The new card gets its name in the editor.
		MobileCard_EditActivity edit = start(MobileCard_EditActivity.class, started(scan, MobileCard_EditActivity.class));
		// The editor is the one started by the scan activity, and the scanned text arrives there
		// already filled in.
		assertEquals("U1-20140526", text(edit, R.id.textView_CardEdit_Barcode));
		type(edit, R.id.editText_CardEdit_Name, "Photo shop");
		edit.findViewById(R.id.btn_CardEditSave).performClick();

		Cursor c = new DBAdapter(edit).open().fetchAllCards();
		// The new card is taken as the last row, since fetchAllCards lists cards in id order.
		assertTrue(c.moveToLast());
		assertEquals("Photo shop", c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardName)));
		assertEquals("U1-20140526", c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardBarcodeText)));
		assertEquals(result.getStringExtra("掃描檔案"), c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardBarcodePic)));
	}

	@Test
	public void aPictureWithoutABarcodeAsksForAnother() throws Exception {
		// Started directly, with no add screen in between; its camera request is taken on the next
		// line.
		AutoScanActivity scan = start(AutoScanActivity.class, new Intent().putExtra("Mode", "Add"));
		takePhoto(scan, shadowOf(scan).getNextStartedActivityForResult().intent, null);
		// With no barcode in the photo the scanner stays open and shows a message instead of
		// returning a result.
		assertFalse(scan.isFinishing());
		assertEquals("照片中找不到條碼，請再拍一次", text(scan, R.id.textView_AutoScanMessage));

		scan.findViewById(R.id.btn_AutoScanCamera).performClick();
		// The camera button sends a fresh capture request.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void textThatNoBarcodeHoldsIsRefused() {
		ManualScanActivity manual = start(ManualScanActivity.class, new Intent().putExtra("Mode", "Add"));
		// Text with no letters or digits is rejected before anything is returned.
		type(manual, R.id.editText_ManualScanBarcode, "會員");
		manual.findViewById(R.id.btn_ManualScanOK).performClick();
		assertFalse(manual.isFinishing());
		assertEquals("請輸入條碼上的英數字", text(manual, R.id.textView_ManualScanMessage));
	}

	/** Edits are saved over the card's row, a barcode scanned again included. */
	@Test
	public void editsAreSaved() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		HashMap<String, String> card = new HashMap<String, String>();
		card.put(DatabaseHelper.KEY_cardName, "Old name");
		card.put(DatabaseHelper.KEY_cardPhone, "02-1111-2222");
		card.put(DatabaseHelper.KEY_cardBarcodeText, "111");
		// The row id is cast to int because the editor reads its row from an int extra.
		int id = (int)db.createCard(card);

		MobileCard_EditActivity edit = start(MobileCard_EditActivity.class,
				new Intent().putExtra("位置", id).putExtra("Mode", "Update"));
		assertEquals("Old name", text(edit, R.id.editText_CardEdit_Name));
		type(edit, R.id.editText_CardEdit_Name, "New name");
		type(edit, R.id.editText_CardEdit_Phone, "");

		edit.findViewById(R.id.btn_CardEditScan).performClick();
		ShadowActivity.IntentForResult toAdd = shadowOf(edit).getNextStartedActivityForResult();
		Mobile_cardAddActivity add = start(Mobile_cardAddActivity.class, toAdd.intent);
		add.findViewById(R.id.btn_Manual).performClick();
		ShadowActivity.IntentForResult toScan = shadowOf(add).getNextStartedActivityForResult();
		ManualScanActivity manual = start(ManualScanActivity.class, toScan.intent);
		// The manual scan screen opens with the card's current barcode already filled in.
		assertEquals("111", text(manual, R.id.editText_ManualScanBarcode));
		type(manual, R.id.editText_ManualScanBarcode, "222");
		manual.findViewById(R.id.btn_ManualScanOK).performClick();
		// The results go back up the chain in reverse order: the manual result goes to the add
		// screen, then the add screen's result goes to the editor.
		shadowOf(add).receiveResult(toScan.intent, Activity.RESULT_OK, shadowOf(manual).getResultIntent());
		shadowOf(edit).receiveResult(toAdd.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals("222", text(edit, R.id.textView_CardEdit_Barcode));
		edit.findViewById(R.id.btn_CardEditSave).performClick();

		Cursor c = db.fetchCard(id);
		assertTrue(c.moveToFirst());
		assertEquals("New name", c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardName)));
		assertNull(c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardPhone)));
		assertEquals("222", c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardBarcodeText)));
		// Entering a barcode by hand still produces a new picture, and that picture decodes to the
		// new text.
		assertEquals("222", barcodeIn(cardImage(edit, c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardBarcodePic)))));
	}
}
