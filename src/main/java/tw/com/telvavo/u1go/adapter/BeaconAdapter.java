/*
 * Turns the beacon rows stored through DBAdapter into per-group item lists and then into AltBeacon
 * Region objects. addItem fills this map from each category's rows, keying every list by the
 * UUID_Major prefix parsed from the iBeaconId column. setRegionListMap reads this same map, so
 * addItem has to run on the instance first or no StoreNum matches a key. Put_list_item_ibeacon
 * repeats the grouping into a map the caller passes in, and the other methods keep update flags in
 * SharedPreferences or pass the category cursor to WebServiceUtil.
 */
package tw.com.telvavo.u1go.adapter;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import tw.com.telvavo.u1go.DBAdapter;
import tw.com.telvavo.u1go.WebServiceUtil;

/**
 * Keys are UUID_Major strings or null; each value holds one item map per beacon row of one
 * category.
 */
public class BeaconAdapter extends HashMap<String, ArrayList<HashMap<String, Object>>> {

	public boolean addItem(DBAdapter u1goDB) {
		// Walks every category row, then that category's beacon rows, so the map ends up with one
		// entry per distinct group key; two categories that yield the same key leave only the
		// later list.
		Cursor CatIdCursor = u1goDB.fetchAlliBeaconCatID();
		CatIdCursor.moveToFirst();

		int CatIdIndex = 0;
		int cursorIndex = 0;
		// Set anew for each category, so a category with no row that splits into three parts is
		// stored under null, never under the previous category's key.
		String groupKey = null;

		while (CatIdIndex < CatIdCursor.getCount()) {
			groupKey = null;
			ArrayList<HashMap<String, Object>> CatID_Array_Temp = new ArrayList<HashMap<String, Object>>();
			Cursor cursor = u1goDB
					.fetchCatID_iBeaconGroups(CatIdCursor.getString(CatIdCursor
							.getColumnIndex("StoreCatId")));
			cursor.moveToFirst();
			// cursorIndex is declared outside the category loop, which is why it is set back to
			// zero at the end of each pass.
			while (cursorIndex < cursor.getCount()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("rowid",
						cursor.getInt(cursor.getColumnIndex("_id")));

				String bID = cursor.getString(cursor
						.getColumnIndex("iBeaconId"));
				String StoreNum = cursor.getString(cursor
						.getColumnIndex("StoreNum"));
				String StoreName = cursor.getString(cursor
						.getColumnIndex("StoreName"));
				String title = cursor.getString(cursor
						.getColumnIndex("title"));
				String couponId = cursor.getString(cursor.getColumnIndex("couponId"));

				item.put("iBeaconId", bID);
				item.put("StoreNum", StoreNum);
				item.put("StoreName", StoreName);
				item.put("title", title);
				item.put("couponId", couponId);

				Log.i("BeaconTrace", "FirstLoad iBeaconID:" + bID 
						+ " StoreNum:" + StoreNum
						+ " StoreName:" + StoreName
						+ " title:" + title + " couponId" + couponId);

				// An iBeaconId such as "abc_1_2" gives UUID "abc", Major "1" and Minor "2", all
				// kept as strings; an id with fewer than three parts gets no UUID, Major or Minor
				// entries.
				String[] bInfo = bID.split("_");
				if (bInfo != null && bInfo.length >= 3) {
					item.put("UUID", bInfo[0]);
					item.put("Major", bInfo[1]);
					item.put("Minor", bInfo[2]);
					Log.i("ibeacon", "UUID:"
							+ bInfo[0] + " Major:" + bInfo[1]
							+ " Minor:" + bInfo[2]);
					// Every matching row overwrites groupKey, so the category is filed under the
					// key of its last three-part row.
					groupKey = bInfo[0] + "_" + bInfo[1];
				}

				// add data to the adapter
				CatID_Array_Temp.add(item);

				// increment row counter
				cursor.moveToNext();
				cursorIndex++;
			}
			cursor.close();

			// add data
			put(groupKey, CatID_Array_Temp);

			// Without this reset the next category's inner loop would start at the old count and
			// skip its rows.
			cursorIndex = 0;
			CatIdCursor.moveToNext();
			CatIdIndex++;
		}
		CatIdCursor.close();

		// True once any category has been stored, even if its list is empty or its key is null.
		return !isEmpty();
	}

	public boolean isUpdate(SharedPreferences myPref, String type) {
		// A flag that was never written reads as false.
		return myPref.getBoolean(type, false);
	}

	public boolean saveiBeaconInfo2DB(DBAdapter u1goDB) {
		return WebServiceUtil.getiBeaconGroupsInfo(u1goDB.fetchAlliBeaconCatData());
	}

	public boolean Update(SharedPreferences myPref, String setisUpdate,	String setUpdatetype) {
		SharedPreferences.Editor edit = myPref.edit();
		// Clears one flag and sets another in a single edit; commit writes synchronously, and the
		// method returns true whatever commit reports.
		edit.putBoolean(setisUpdate, false);
		edit.putBoolean(setUpdatetype, true);
		edit.commit();
		return true;
	}

	public boolean setRegionListMap(DBAdapter u1goDB, HashMap<String, ArrayList<Region>> regionListMap) { 
		Cursor iBeaconStoreNum_Cursor = u1goDB.fetchAlliBeaconCatStoreNum();
		iBeaconStoreNum_Cursor.moveToFirst();

		for (int i = 0; i < iBeaconStoreNum_Cursor.getCount(); i++) {
			String storeNum = iBeaconStoreNum_Cursor.getString(iBeaconStoreNum_Cursor.getColumnIndex("StoreNum"));
			// Only store numbers that equal a group key built by addItem, in UUID_Major form, get
			// a region list; other rows are skipped.
			if (containsKey(storeNum)) {
				ArrayList<Region> Temp_regionList = new ArrayList<Region>();
				for (int j = 0; j < get(storeNum).size(); j++) {
					String UUID = ""; 
					int Major = 0;
					int Minor = 0;

					if (get(storeNum).get(j).get("UUID") != null)
						UUID = (String) get(storeNum).get(j).get("UUID");
					if (get(storeNum).get(j).get("Major") != null)
						Major = Integer.valueOf((String) get(storeNum).get(j).get("Major"));
					if (get(storeNum).get(j).get("Minor") != null)
						Minor = Integer.valueOf((String) get(storeNum).get(j).get("Minor"));

					// The unique id joins the parts without a separator, so UUID "abc", Major 1
					// and Minor 2 give "abc12".
					Region region = new Region(UUID + Major + Minor,
							Identifier.parse(UUID),
							Identifier.parse(String.valueOf(Major)),
							Identifier.parse(String.valueOf(Minor)));

					Temp_regionList.add(region);
				}
				// Replaces any list already held for this store number; the map is never cleared
				// first.
				regionListMap.put(storeNum, Temp_regionList);
			}
			iBeaconStoreNum_Cursor.moveToNext();
		}
		iBeaconStoreNum_Cursor.close();

		// Counts entries the caller put in before this call as well.
		return !regionListMap.isEmpty();
	}

	/**
	 * Same grouping as addItem, but categories come from u1goDB, beacon rows from u1goDB2, and
	 * results go into the passed map rather than this one.
	 */
	public boolean Put_list_item_ibeacon(DBAdapter u1goDB, DBAdapter u1goDB2,
			HashMap<String, ArrayList<HashMap<String, Object>>> list_item_ibeaconGroups) {

		Cursor CatIdCursor = u1goDB.fetchAlliBeaconCatID();
		CatIdCursor.moveToFirst();

		int CatIdIndex = 0;
		int cursorIndex = 0;
		String groupKey = null;

		while (CatIdIndex < CatIdCursor.getCount()) {
			groupKey = null;
			ArrayList<HashMap<String, Object>> CatID_Array_Temp = new ArrayList<HashMap<String, Object>>();
			Cursor cursor = u1goDB2
					.fetchCatID_iBeaconGroups(CatIdCursor.getString(CatIdCursor
							.getColumnIndex("StoreCatId")));
			cursor.moveToFirst();
			while (cursorIndex < cursor.getCount()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));

				String bID = cursor.getString(cursor.getColumnIndex("iBeaconId"));
				String StoreNum = cursor.getString(cursor.getColumnIndex("StoreNum"));
				String StoreName = cursor.getString(cursor.getColumnIndex("StoreName"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String couponId = cursor.getString(cursor.getColumnIndex("couponId"));

				item.put("iBeaconId", bID);
				item.put("StoreNum", StoreNum);
				item.put("StoreName", StoreName);
				item.put("title", title);
				item.put("couponId", couponId);

				Log.i("BeaconTrace",
						"Index iBeaconID:" + bID + " StoreNum:" + StoreNum + " StoreName:" + StoreName + " title:" + title + " couponId" +couponId);

				String[] bInfo = bID.split("_");
				if (bInfo != null && bInfo.length >= 3) {
					item.put("UUID", bInfo[0]);
					item.put("Major", bInfo[1]);
					item.put("Minor", bInfo[2]);
					Log.i("ibeacon", "UUID:" + bInfo[0] + " Major:" + bInfo[1] + " Minor:" + bInfo[2]);
					groupKey = bInfo[0] + "_" + bInfo[1];

				}

				// add data to the adapter
				CatID_Array_Temp.add(item);

				// increment row counter
				cursor.moveToNext();
				cursorIndex++;
			}
			cursor.close();

			// add data
			list_item_ibeaconGroups.put(groupKey, CatID_Array_Temp);

			cursorIndex = 0;
			CatIdCursor.moveToNext();
			CatIdIndex++;
		}
		CatIdCursor.close();

		// False only when the map holds exactly one entry, counting any that were there before the
		// call; true for zero entries or two or more.
		return list_item_ibeaconGroups.size() != 1;
	}
}
