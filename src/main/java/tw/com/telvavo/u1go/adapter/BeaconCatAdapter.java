/*
 * Loads beacon category rows into a list of item maps and builds one AltBeacon Region per category
 * from the UUID and Major parsed out of its StoreNum. addCatItem must run before getRegionList,
 * which reads only the list. The remaining methods share update-flag handling through
 * SharedPreferences and ask WebServiceUtil to fetch category data.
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

public class BeaconCatAdapter extends ArrayList<HashMap<String, Object>> {

	public boolean addCatItem(DBAdapter u1goDB) {
		// Opens the database itself and closes it after reading, so the caller need not hold it
		// open.
		u1goDB.open();
		Cursor cursor = u1goDB.fetchAlliBeaconCatData();
		cursor.moveToFirst();

		int i = 0;
		// Clearing first means a reload replaces the list rather than appending duplicates.
		clear();
		while (i < cursor.getCount()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));

			String StoreNum = cursor.getString(cursor
					.getColumnIndex("StoreNum"));
			String StoreName = cursor.getString(cursor
					.getColumnIndex("StoreName"));

			String iBeaconCatId = cursor.getString(cursor
					.getColumnIndex("iBeaconCatId"));

			item.put("iBeaconCatId", iBeaconCatId);
			item.put("StoreNum", StoreNum);
			item.put("StoreName", StoreName);

			Log.i("ibeaconCat", "FirstActitvity.iBeaconCatId:" + iBeaconCatId + " StoreNum:" + StoreNum + " StoreName:" + StoreName);
			// A StoreNum such as "abc_1" gives UUID "abc" and Major "1"; one without an underscore
			// gets neither entry.
			String[] bInfo = StoreNum.split("_");
			if (bInfo != null && bInfo.length >= 2) {
				item.put("UUID", bInfo[0]);
				item.put("Major", bInfo[1]);
				Log.i("ibeaconCat", "FirstActitvity UUID:" + bInfo[0] + " Major:" + bInfo[1]);
			}
			add(item);
			// increment row counter
			cursor.moveToNext();

			i++;
		}
		cursor.close();
		u1goDB.close();

		return !isEmpty();
	}

	public ArrayList<Region> getRegionList() {

		ArrayList<Region> tempRegion = new ArrayList<Region>();
		for (int i = 0; i < size(); i++) {

			String UUID = ""; 
			int Major = 0;

			if (get(i).get("UUID") != null)
				UUID = (String) get(i).get("UUID");
			if (get(i).get("Major") != null)
				Major = Integer.valueOf((String) get(i).get("Major"));

			// Ids come from the position, giving "0", "100", "200" and so on; the null Minor makes
			// the region match any minor value. A missing UUID becomes an empty string and a
			// missing Major 0.
			Region region = new Region(String.valueOf(i * 100),
					Identifier.parse(UUID),
					Identifier.parse(String.valueOf(Major)),
					null);
			tempRegion.add(region);
		}

		return tempRegion;
	}

	public boolean isUpdate(SharedPreferences myPref, String type) {
		return myPref.getBoolean(type, false);
	}

	public boolean Update(SharedPreferences myPref, String setisUpdate,
			String setUpdatetype) {
		SharedPreferences.Editor edit = myPref.edit();
		// Clears the first flag and sets the second in one synchronous commit; always returns
		// true.
		edit.putBoolean(setisUpdate, false);
		edit.putBoolean(setUpdatetype, true);
		edit.commit();

		return true;
	}

	public boolean saveiBeaconCatInfo2DB() {

		return WebServiceUtil.getiBeaconCatInfo();

	}
}
