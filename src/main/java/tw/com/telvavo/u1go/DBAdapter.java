package tw.com.telvavo.u1go;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the "TelvaVo" database made by DatabaseHelper. Every fetch returns a cursor
 * (possibly empty, never null) over all columns of the table, in _id order. Writers take a map of
 * column name to value; only the columns in the map are written.
 */
public class DBAdapter {

	private static final String KEY_ROWID = "_id";

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public DBAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Opens the database; calling it again while open keeps the same connection.
	 */
	public DBAdapter open() {
		if (mDb == null || !mDb.isOpen()) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(mContext);
			}
			mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		mDb = null;
	}

	private SQLiteDatabase db() {
		open();
		return mDb;
	}

	private static ContentValues toValues(Map<String, ?> map) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object v = e.getValue();
			if (v == null) {
				values.putNull(e.getKey());
			} else if (v instanceof Integer) {
				values.put(e.getKey(), (Integer) v);
			} else if (v instanceof Long) {
				values.put(e.getKey(), (Long) v);
			} else if (v instanceof Boolean) {
				values.put(e.getKey(), ((Boolean) v) ? 1 : 0);
			} else if (v instanceof Double || v instanceof Float) {
				values.put(e.getKey(), ((Number) v).doubleValue());
			} else {
				values.put(e.getKey(), v.toString());
			}
		}
		return values;
	}

	private Cursor fetchAll(String table) {
		return db().query(table, null, null, null, null, null, KEY_ROWID);
	}

	private Cursor fetchBy(String table, String column, Object value) {
		return db().query(table, null, column + "=?", new String[] { String.valueOf(value) },
				null, null, KEY_ROWID);
	}

	private long insert(String table, Map<String, ?> map) {
		return db().insert(table, null, toValues(map));
	}

	private boolean update(String table, long rowId, Map<String, ?> map) {
		return db().update(table, toValues(map), KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	private boolean delete(String table, long rowId) {
		return db().delete(table, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	// U1Table (coupons)
	public Cursor fetchAllU1Data() {
		return fetchAll("U1Table");
	}

	public Cursor fetchU1Data(int rowId) {
		return fetchBy("U1Table", KEY_ROWID, rowId);
	}

	public Cursor fetchU1DatabyCouponId(String couponId) {
		return fetchBy("U1Table", "couponId", couponId);
	}

	public Cursor fetchU1DatabyisAddFavor(int isAddFavor) {
		return fetchBy("U1Table", "isAddFavor", isAddFavor);
	}

	public boolean updateU1Data(long rowId, Map<String, ?> item) {
		return update("U1Table", rowId, item);
	}

	public boolean deleteU1Data(long rowId) {
		return delete("U1Table", rowId);
	}

	// FavorTable
	public Cursor fetchAllFavorData() {
		return fetchAll("FavorTable");
	}

	public Cursor fetchFavorData(int rowId) {
		return fetchBy("FavorTable", KEY_ROWID, rowId);
	}

	public Cursor fetchFavorDatabySerialnumber(String serialnumber) {
		return fetchBy("FavorTable", "serialnumber", serialnumber);
	}

	public long insertRecordToFavorTable(Map<String, ?> item) {
		return insert("FavorTable", item);
	}

	public boolean updateFavorData(long rowId, Map<String, ?> item) {
		return update("FavorTable", rowId, item);
	}

	// NetTable, DMTable, StoreTable
	public Cursor fetchAllNetData() {
		return fetchAll("NetTable");
	}

	public Cursor fetchNetData(int rowId) {
		return fetchBy("NetTable", KEY_ROWID, rowId);
	}

	public Cursor fetchAllDMData() {
		return fetchAll("DMTable");
	}

	public Cursor fetchDMData(int rowId) {
		return fetchBy("DMTable", KEY_ROWID, rowId);
	}

	public Cursor fetchAllStoreData() {
		return fetchAll("StoreTable");
	}

	public Cursor fetchStoreData(int rowId) {
		return fetchBy("StoreTable", KEY_ROWID, rowId);
	}

	// iBeaconTable, iBeaconCatTable, logiBeaconTable
	public Cursor fetchAlliBeaconData() {
		return fetchAll("iBeaconTable");
	}

	public Cursor fetchAlliBeaconCatData() {
		return fetchAll("iBeaconCatTable");
	}

	public Cursor fetchAlliBeaconCatStoreNum() {
		return db().query("iBeaconCatTable", new String[] { KEY_ROWID, "StoreNum" },
				null, null, null, null, KEY_ROWID);
	}

	/**
	 * One row per category, its iBeaconCatId given as "StoreCatId".
	 */
	public Cursor fetchAlliBeaconCatID() {
		return db().rawQuery("SELECT _id, iBeaconCatId AS StoreCatId, StoreNum FROM iBeaconCatTable ORDER BY _id", null);
	}

	/**
	 * The beacons of one category: those whose iBeaconId starts with the category's StoreNum
	 * ("UUID_Major") followed by "_".
	 */
	public Cursor fetchCatID_iBeaconGroups(String catId) {
		return db().rawQuery("SELECT b.* FROM iBeaconTable b, iBeaconCatTable c"
				+ " WHERE c.iBeaconCatId = ? AND substr(b.iBeaconId, 1, length(c.StoreNum) + 1) = c.StoreNum || '_'"
				+ " ORDER BY b._id", new String[] { catId });
	}

	public Cursor fetchlogiBeaconDatabyiBeaconId(String iBeaconId) {
		return fetchBy("logiBeaconTable", "iBeaconId", iBeaconId);
	}

	public Cursor fetchlogiBeaconDatabyCouponId(String couponId) {
		return fetchBy("logiBeaconTable", "couponId", couponId);
	}

	public boolean updatelogiBeaconData(long rowId, Map<String, ?> item) {
		return update("logiBeaconTable", rowId, item);
	}

	// BonusU1Table, BonusNetTable
	public Cursor fetchAllBonusU1Data() {
		return fetchAll("BonusU1Table");
	}

	public void deleteAllBonusU1Data() {
		db().delete("BonusU1Table", null, null);
	}

	public long insertRecordToBonusU1Table(Map<String, ?> item) {
		return insert("BonusU1Table", item);
	}

	public Cursor fetchAllBonusNetData() {
		return fetchAll("BonusNetTable");
	}

	// mobilecard: list order is _id order
	public Cursor fetchAllCards() {
		return fetchAll("mobilecard");
	}

	public Cursor fetchCard(int rowId) {
		return fetchBy("mobilecard", KEY_ROWID, rowId);
	}

	/**
	 * Returns the new card's _id, or -1 when the insert failed.
	 */
	public long createCard(Map<String, ?> card) {
		return insert("mobilecard", card);
	}

	public boolean deleteCard(int rowId) {
		return delete("mobilecard", rowId);
	}

	public boolean updateCard(int rowId, Map<String, ?> card) {
		return update("mobilecard", rowId, card);
	}

	/**
	 * Sets mobilecard's autoincrement counter, so the next card gets _id n + 1 (or one past the
	 * largest _id still in the table, whichever is greater).
	 */
	public void resetRowId(int n) {
		db().execSQL("UPDATE sqlite_sequence SET seq = ? WHERE name = ?", new Object[] { n, "mobilecard" });
	}

	/**
	 * Writes the mobilecard table to base + ".xml" in the app's files folder and returns that
	 * file: one <row> per card in _id order, each column a <col name="..."> holding its value,
	 * a null as the text "null".
	 */
	public File BackupTable(String base) throws IOException {
		File file = new File(mContext.getFilesDir(), base + ".xml");
		Cursor cursor = fetchAllCards();
		FileOutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "utf-8");
			xml.startDocument("utf-8", true);
			xml.startTag(null, "export-database");
			xml.startTag(null, "table");
			xml.attribute(null, "name", "mobilecard");
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				xml.startTag(null, "row");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String value = cursor.getString(i);
					xml.startTag(null, "col");
					xml.attribute(null, "name", cursor.getColumnName(i));
					xml.text(value == null ? "null" : value);
					xml.endTag(null, "col");
				}
				xml.endTag(null, "row");
			}
			xml.endTag(null, "table");
			xml.endTag(null, "export-database");
			xml.endDocument();
		} finally {
			cursor.close();
			out.close();
		}
		return file;
	}

	// writers for WebServiceUtil and ECAPIService

	// the CMS's rows, or the shop's orders, replace a whole table in one transaction
	public void replaceTable(String table, Iterable<? extends Map<String, ?>> rows) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			for (Map<String, ?> row : rows) {
				db.insert(table, null, toValues(row));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public long insertRecordToU1Table(Map<String, ?> item) {
		return insert("U1Table", item);
	}

	public boolean updateDMData(long rowId, Map<String, ?> item) {
		return update("DMTable", rowId, item);
	}

	public long insertRecordTologiBeaconTable(Map<String, ?> item) {
		return insert("logiBeaconTable", item);
	}

	/**
	 * The finished visits not uploaded yet: isComplete 1, isUploaded 0.
	 */
	public Cursor fetchlogiBeaconDataToUpload() {
		return db().query("logiBeaconTable", null, "isComplete=? AND isUploaded=?",
				new String[] { "1", "0" }, null, null, KEY_ROWID);
	}
}
