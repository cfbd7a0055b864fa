/*
 * Robolectric tests of the favourites list and its detail screen, run against coupon rows inserted
 * straight into U1Table through DatabaseHelper. The first test seeds coupons with different
 * favourite and used flags, checks which ones the list shows and opens, then uses edit mode to
 * untick one and reads back isAddFavor. The second seeds one fully filled coupon and shares it
 * from both the list row and the detail screen, checking both with assertShared. It then opens the
 * barcode screen and marks the coupon used through a dialog. Results are read back through a
 * DBAdapter that is opened for the check and closed after it.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Favourites list, open a coupon, edit mode and delete, share, the detail's barcode and use. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * Sets only title and the two flags; every other column is left unset. Returns the rowid from
	 * SQLiteDatabase.insert, which is -1 if the insert fails.
	 */
	private static long coupon(String title, int isAddFavor, int isUsed) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("isAddFavor", isAddFavor);
		v.put("isUsed", isUsed);
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("U1Table", null, v);
	}

	@Test
	public void listsFavouritesOpensUnusedAndDeletesTicked() {
		// A is an unused favourite, B is a used favourite and C is not a favourite, so only A and
		// B should be listed.
		long a = coupon("A", 1, 0);
		coupon("B", 1, 1);
		coupon("C", 0, 0);
		MyFavorActivity activity = Robolectric.buildActivity(MyFavorActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView_MyFavor);
		// C is left out because isAddFavor is 0, while B is still listed even though it has been
		// used.
		assertEquals(2, list.getAdapter().getCount());

		// The test expects insertion order, so position 1 is B; clicking a used coupon starts
		// nothing.
		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyFavorDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The insert id is compared as an int because the screen reads the extra with getIntExtra;
		// -1 would mean the extra is missing.
		assertEquals(a, detail.getIntExtra("rowid", -1));

		// The listener is called directly to turn on the edit mode that the checkbox and delete
		// button below rely on.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// A null convertView makes the adapter build a fresh row for A; ticking its checkbox must
		// reach the adapter's state for the delete to see it.
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.checkBox1_myfavor)).performClick();
		activity.findViewById(R.id.linearLayout_myfavorEditMode).findViewById(R.id.btn_myfavorDel).performClick();

		// Only B is left in the list.
		assertEquals(1, list.getAdapter().getCount());
		DBAdapter db = new DBAdapter(activity).open();
		Cursor c = db.fetchU1Data((int) a);
		c.moveToFirst();
		// The row is not removed from the table; it stays, with isAddFavor set back to 0.
		assertEquals(0, c.getInt(c.getColumnIndex("isAddFavor")));
		db.close();
	}

	/** Checks the share the screen handed to the Facebook stand-in. */
	private static void assertShared(Activity a) {
		// The share is started for a result. Its extras map title to name, start and end days
		// joined by "~" to caption, content to description, and thumbnailUrl to picture.
		Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("拿鐵第二杯8折", share.getStringExtra("name"));
		assertEquals("2014/05/01~2014/05/31", share.getStringExtra("caption"));
		assertEquals("憑券享優惠", share.getStringExtra("description"));
		assertEquals("http://img.example/9.jpg", share.getStringExtra("picture"));
	}

	@Test
	public void aFavouriteIsShared_ItsDetailSharesOpensTheBarcodeAndIsUsed() {
		ContentValues v = new ContentValues();
		v.put("title", "拿鐵第二杯8折");
		v.put("start_day", "2014/05/01");
		v.put("end_day", "2014/05/31");
		v.put("content", "憑券享優惠");
		v.put("thumbnailUrl", "http://img.example/9.jpg");
		v.put("serialnumber", "U1GO0009");
		v.put("snPic", "sn9.png"); // no such file: legacy graphics can't decode setImageURI pictures
		v.put("StoreName", "伯朗咖啡館");
		v.put("isAddFavor", 1);
		v.put("isUsed", 0);
		// The id is cast to int because the detail screen receives rowid as an int extra.
		int rowid = (int) new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("U1Table", null, v);
		MyFavorActivity favourites = Robolectric.setupActivity(MyFavorActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.listView_MyFavor);
		// The share button is inside the single row that the adapter builds for position 0.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_myfavorShare).performClick();
		assertShared(favourites);

		MyFavorDetailActivity detail = Robolectric.buildActivity(MyFavorDetailActivity.class,
				new Intent().putExtra("rowid", rowid)).setup().get();
		detail.findViewById(R.id.btn_MyFavorDsharetoFB).performClick();
		assertShared(detail);
		detail.findViewById(R.id.imageView_MyFavorDbarcode).performClick();
		Intent barcode = shadowOf(detail).getNextStartedActivity();
		assertEquals(Barcode1Activity.class.getName(), barcode.getComponent().getClassName());
		// The barcode screen is given snPic as its image, serialnumber as its text, StoreName as
		// its name, and a fixed data_path of "U1".
		assertEquals("sn9.png", barcode.getStringExtra("BarcodeImage"));
		assertEquals("U1", barcode.getStringExtra("data_path"));
		assertEquals("U1GO0009", barcode.getStringExtra("BarcodeText"));
		assertEquals("伯朗咖啡館", barcode.getStringExtra("BarcodeName"));
		detail.findViewById(R.id.btn_MyFavorDuse).performClick();
		// Pressing "use" only shows a dialog; only the dialog's OK button sets isUsed and finishes
		// the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
		assertTrue(detail.isFinishing());
		DBAdapter db = new DBAdapter(detail).open();
		Cursor c = db.fetchU1Data(rowid);
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("isUsed")));
		db.close();
	}
}
