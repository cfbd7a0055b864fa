package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

/** Job 13: favourites list, open a coupon, edit mode and delete. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private static long coupon(String title, int isAddFavor, int isUsed) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("isAddFavor", isAddFavor);
		v.put("isUsed", isUsed);
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("U1Table", null, v);
	}

	@Test
	public void listsFavouritesOpensUnusedAndDeletesTicked() {
		long a = coupon("A", 1, 0);
		coupon("B", 1, 1);
		coupon("C", 0, 0);
		MyFavorActivity activity = Robolectric.buildActivity(MyFavorActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView_MyFavor);
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyFavorDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(a, detail.getIntExtra("rowid", -1));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.checkBox1_myfavor)).performClick();
		activity.findViewById(R.id.linearLayout_myfavorEditMode).findViewById(R.id.btn_myfavorDel).performClick();

		assertEquals(1, list.getAdapter().getCount());
		DBAdapter db = new DBAdapter(activity).open();
		Cursor c = db.fetchU1Data((int) a);
		c.moveToFirst();
		assertEquals(0, c.getInt(c.getColumnIndex("isAddFavor")));
		db.close();
	}
}
