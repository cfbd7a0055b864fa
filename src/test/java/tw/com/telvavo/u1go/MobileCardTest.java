/*
 * Robolectric tests of the mobile card list that reuse CardScanTest's start, started, type,
 * barcodeIn and cardImage helpers. The first test goes from the list through the add, manual entry
 * and edit screens, then brings the list back and checks the new card's name and stored barcode
 * image. The second test adds three cards through DBAdapter, drags a row in edit mode with made-up
 * touch events, and checks that the new order is still there in a new activity. names reads the
 * activity's list_item, so both tests check the adapter's data rather than the drawn rows.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.telvavo.u1go.CardScanTest.barcodeIn;
import static tw.com.telvavo.u1go.CardScanTest.cardImage;
import static tw.com.telvavo.u1go.CardScanTest.start;
import static tw.com.telvavo.u1go.CardScanTest.started;
import static tw.com.telvavo.u1go.CardScanTest.type;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MobileCardTest {

	/**
	 * Collects cardName from each item in list order; the demo card "示範商場" comes first in every
	 * order these tests expect.
	 */
	static List<String> names(MobileCardActivity cards) {
		List<String> names = new ArrayList<String>();
		for (HashMap<String, String> item : cards.list_item) {
			names.add(item.get("cardName"));
		}
		return names;
	}

	@Test
	public void aCardAddedByHandShowsInTheListWithItsBarcode() throws Exception {
		ActivityController<MobileCardActivity> controller = Robolectric.buildActivity(MobileCardActivity.class).setup();
		MobileCardActivity cards = controller.get();
		cards.findViewById(R.id.btn_MobileCardAdd).performClick();
		Mobile_cardAddActivity add = start(Mobile_cardAddActivity.class, started(cards, Mobile_cardAddActivity.class));
		add.findViewById(R.id.btn_Manual).performClick();
		ManualScanActivity manual = start(ManualScanActivity.class, shadowOf(add).getNextStartedActivityForResult().intent);
		type(manual, R.id.editText_ManualScanBarcode, "4710088");
		manual.findViewById(R.id.btn_ManualScanOK).performClick();
		MobileCard_EditActivity edit = start(MobileCard_EditActivity.class, started(manual, MobileCard_EditActivity.class));
		type(edit, R.id.editText_CardEdit_Name, "My shop");
		edit.findViewById(R.id.btn_CardEditSave).performClick();

		// The list is taken from pause through to resume so that it shows the card saved by the
		// edit screen.
		controller.pause().stop().restart().start().resume();
		assertEquals(Arrays.asList("示範商場", "My shop"), names(cards));
		cards.listview_card1.performItemClick(null, 1, 0);
		// The "位置" extra carries the card id that fetchCard takes; 0 is used if the extra is
		// missing.
		int id = started(cards, MobileCardDetailActivity.class).getIntExtra("位置", 0);
		Cursor c = new DBAdapter(cards).open().fetchCard(id);
		c.moveToFirst();
		assertEquals("My shop", c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardName)));
		// The barcode picture column names an image file; cardImage loads it and barcodeIn decodes
		// it back to the typed number.
		assertEquals("4710088", barcodeIn(cardImage(cards, c.getString(c.getColumnIndex(DatabaseHelper.KEY_cardBarcodePic)))));
	}

	static void touch(View list, int action, View row) {
		// The touch is aimed at the middle of the row and the middle of the list's width; for
		// example, a row with top 100 and height 50 gives y = 125.
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() / 2f, y, 0));
	}

	/** A row dragged in edit mode stays where it was dropped after leaving and opening the list again; nothing goes above the demo card. */
	@Test
	public void aDragChangesTheOrderThatARestartKeeps() {
		// The list is launched once before the inserts; the expected order keeps the demo card
		// ahead of A, B and C.
		Robolectric.buildActivity(MobileCardActivity.class).setup();
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		for (String name : new String[] { "A", "B", "C" }) {
			HashMap<String, String> card = new HashMap<String, String>();
			card.put(DatabaseHelper.KEY_cardName, name);
			db.createCard(card);
		}
		MobileCardActivity cards = Robolectric.buildActivity(MobileCardActivity.class).setup().get();
		DragListView list = cards.listview_card1;
		// A long press on row 1 (A) turns on drag mode, and idling the main looper runs the work
		// it posted.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The drag presses on C at row 3, moves over row 1 and lets go over the demo card at row
		// 0. C ends at position 1, because nothing can go above the demo card.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(3));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
		assertEquals(Arrays.asList("示範商場", "C", "A", "B"), names(cards));
		// The screen is left with Back, and a new activity must then read the dragged order back
		// from the database.
		cards.findViewById(R.id.btn_MobileCardBack).performClick();

		cards = Robolectric.buildActivity(MobileCardActivity.class).setup().get();
		assertEquals(Arrays.asList("示範商場", "C", "A", "B"), names(cards));
	}
}
