/*
 * Robolectric checks on the layout resources and on one adapter. The first test reflects over
 * every field of R.layout, inflates each layout into a new RelativeLayout, then measures and lays
 * it out at 480×800. It fails with the layout's name if nothing was added. The second test builds
 * UserCustomAdapter over a single store map and checks the row's text, that the row is reused, and
 * the toast shown when the phone number is tapped.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Every layout inflates and lays out; the store rows of UserCustomAdapter are built from item_view. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int exactly = View.MeasureSpec.EXACTLY;
		// Each public field is a static int layout id, so getInt(null) reads it without an
		// instance.
		for (Field f : R.layout.class.getFields()) {
			// inflated into a parent, as mylistview2 is a <merge> for ItemView_brand
			RelativeLayout parent = new RelativeLayout(activity);
			LayoutInflater.from(activity).inflate(f.getInt(null), parent, true);
			// EXACTLY fixes the size at 480×800; Android requires measure to run before layout.
			parent.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
			parent.layout(0, 0, 480, 800);
			// The layout's field name is the failure message, so a layout that inflates nothing is
			// named in the report.
			assertTrue(f.getName(), parent.getChildCount() > 0);
		}
	}

	@Test
	public void storeRowShowsNameAndPhoneAndToastsOnTap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HashMap<String, String> store = new HashMap<String, String>();
		store.put("storeName", "Cafe 1F");
		store.put("storePhone", "02-5550-0101");
		UserCustomAdapter adapter = new UserCustomAdapter(activity, new ArrayList<HashMap<String, String>>(Arrays.asList(store)));
		ListView list = new ListView(activity);
		ItemView_brand row = (ItemView_brand) adapter.getView(0, null, list);
		assertEquals("Cafe 1F", row.getStoreName().getText().toString());
		assertEquals("02-5550-0101", row.getStorePhone().getText().toString());
		// Passing the row back as convertView returns the same instance, so rows are reused rather
		// than inflated again.
		assertEquals(row, adapter.getView(0, row, list));
		row.getStorePhone().performClick();
		// The toast text is a fixed prefix followed by the store's storePhone value.
		assertEquals("你點選了店家電話:02-5550-0101", ShadowToast.getTextOfLatestToast());
	}
}
