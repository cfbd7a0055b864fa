/*
 * Checks the DBAdapter table rules that the card, coupon, favourite and beacon jobs depend on, by
 * calling the adapter directly on Robolectric's database for each test. Rows of tables that only
 * WebServiceUtil fills are written through DatabaseHelper by raw, as plain string columns. Card
 * order is checked through cardNames, which lists rows as id:name in fetchAllCards order. The last
 * test groups beacons under their category with BeaconAdapter.
 */
package tw.com.telvavo.u1go;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.telvavo.u1go.adapter.BeaconAdapter;

/** The table rules the card, coupon, favourite and beacon jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private DBAdapter db;

	@Before
	public void setUp() {
		db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// The adapter is opened twice, so every test runs after a repeated open.
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			// Keys must be strings; values keep their type, so ints stay ints in updates.
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private List<String> cardNames() {
		List<String> names = new ArrayList<String>();
		Cursor c = db.fetchAllCards();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Lists rows in the cursor's order as "id:name", so both id and position are checked.
			names.add(c.getInt(c.getColumnIndex("_id")) + ":" + c.getString(c.getColumnIndex("cardName")));
		}
		return names;
	}

	@Test
	public void cardOrderIsIdOrderAndReinsertingReordersIt() {
		for (String n : new String[] { "A", "B", "C", "D" }) {
			db.createCard(map("cardName", n));
		}
		// reorder to A, D, B (C deleted): as updateAllDBdata does, keep row 1 and re-create the rest
		for (int id = 2; id <= 4; id++) {
			db.deleteCard(id);
		}
		db.resetRowId(1);
		// resetRowId(1) makes the next insert take id 2, so D and B are numbered 2 and 3 after A.
		assertEquals(2, db.createCard(map("cardName", "D")));
		assertEquals(3, db.createCard(map("cardName", "B")));
		assertEquals("[1:A, 2:D, 3:B]", cardNames().toString());

		// an import deletes every card and numbers the new ones from 1 again
		for (int id = 1; id <= 3; id++) {
			db.deleteCard(id);
		}
		// Resetting to 0 numbers the next card 1 again.
		db.resetRowId(0);
		db.createCard(map("cardName", "X"));
		assertEquals("[1:X]", cardNames().toString());
	}

	/** Rows of tables that only WebServiceUtil fills, written straight to the database. */
	private static long raw(String table, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			// Every value is cast to String, so a value of any other type throws
			// ClassCastException.
			v.put((String) kv[i], (String) kv[i + 1]);
		}
		// Returns the new row's id, or -1 if the insert fails.
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(table, null, v);
	}

	@Test
	public void couponUpdateChangesOnlyTheGivenColumns() {
		long id = raw("U1Table", "couponId", "77", "title", "Half price", "serialnumber", "SN77", "isAddFavor", "0", "isUsed", "0");
		db.updateU1Data(id, map("isUsed", 1));
		Cursor c = db.fetchU1Data((int) id);
		c.moveToFirst();
		// Only isUsed changes; the title and favourite columns keep their values.
		assertEquals("Half price", c.getString(c.getColumnIndex("title")));
		assertEquals(0, c.getInt(c.getColumnIndex("isAddFavor")));
		assertEquals(1, c.getInt(c.getColumnIndex("isUsed")));
	}

	@Test
	public void couponIsFoundByIdAndFavouriteBySerialNumber() {
		long id = raw("U1Table", "couponId", "77", "serialnumber", "SN77", "isAddFavor", "0");
		raw("U1Table", "couponId", "78", "serialnumber", "SN78", "isAddFavor", "1");
		Cursor c = db.fetchU1DatabyCouponId("77");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(id, c.getLong(c.getColumnIndex("_id")));
		// An unknown coupon id gives an empty cursor, not null.
		assertEquals(0, db.fetchU1DatabyCouponId("79").getCount());

		assertEquals(0, db.fetchFavorDatabySerialnumber("SN77").getCount());
		db.insertRecordToFavorTable(map("title", "Half price", "serialnumber", "SN77", "isAddFavor", 1));
		assertEquals(1, db.fetchFavorDatabySerialnumber("SN77").getCount());
		db.updateU1Data(id, map("isAddFavor", 1));
		// Coupon 77 is now a favourite as well as 78, so two rows match.
		assertEquals(2, db.fetchU1DatabyisAddFavor(1).getCount());
	}

	@Test
	public void beaconGroupIsTheBeaconsUnderItsCategorysUuidMajor() {
		raw("iBeaconCatTable", "StoreNum", "U_10", "iBeaconCatId", "5");
		raw("iBeaconCatTable", "StoreNum", "V_20", "iBeaconCatId", "6"); // a category with no beacons
		// Only ids starting with U_10 plus an underscore belong to category U_10; U_100_1 shares
		// the prefix but has a different major, and V_10_1 has another UUID.
		for (String b : new String[] { "U_10_1", "U_100_1", "V_10_1", "U_10_2" }) {
			raw("iBeaconTable", "iBeaconId", b);
		}
		Cursor cat = db.fetchAlliBeaconCatID();
		cat.moveToFirst();
		// The category id is read from the StoreCatId column, although the row was written as
		// iBeaconCatId.
		String catId = cat.getString(cat.getColumnIndex("StoreCatId"));
		assertEquals("5", catId);
		List<String> ids = new ArrayList<String>();
		Cursor c = db.fetchCatID_iBeaconGroups(catId);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndex("iBeaconId")));
		}
		assertEquals("[U_10_1, U_10_2]", ids.toString());
		// the empty category that follows takes nothing from U_10's group
		BeaconAdapter groups = new BeaconAdapter();
		groups.addItem(db);
		// Groups are keyed by the category's StoreNum.
		assertEquals(2, groups.get("U_10").size());
		HashMap<String, ArrayList<HashMap<String, Object>>> put = new HashMap<String, ArrayList<HashMap<String, Object>>>();
		groups.Put_list_item_ibeacon(db, db, put);
		assertEquals(2, put.get("U_10").size());
	}
}
