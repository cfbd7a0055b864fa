/*
 * Runs as a started Android service that watches for known iBeacons through the AltBeacon
 * BeaconManager and raises coupon notifications for them. On first start it builds one monitored
 * Region per beacon row cached in Config.list_item_ibeacon, loading from the database when that
 * cache is empty, and binds. onBeaconServiceConnect then starts monitoring every region. Entering
 * a listed region marks it "enter" in Config.ibeaconEnteredInfo and schedules a 9 s timer. If the
 * mark is still "enter" when the timer fires, postNotificationTask finds a coupon, skips it when a
 * visit for it is still open, and posts a notification. Exiting marks the beacon "exite" and
 * closes its open visit row with the elapsed seconds. The static lists, the shared Config maps and
 * the "data_status" preference flags link these steps with the region-swapping methods.
 */
package tw.com.telvavo.u1go;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconConsumer so BeaconManager can bind to it; onBind returns null, so other
 * components can only start and stop it, never bind to it.
 */
public class IBeaconConsumer extends Service implements BeaconConsumer {

	/**
	 * Counter shared by every instance; postNotificationTask uses it to pick a notification id
	 * from 1 to 3.
	 */
	private static int iBeacon_NotifyCount = 1;
	/**
	 * One Region per row of Config.list_item_ibeacon, named by row index; PutBeaconToBeaconManager
	 * also receives it as its scratch list and clears it.
	 */
	private static ArrayList<Region> regionList = new ArrayList <Region>();
	/**
	 * Region groups keyed by the "CurMonitorIndex" preference value; UpdateBeaconManager checks
	 * that a key exists before UpdateiBeacon reads its group.
	 */
	private static HashMap<String, ArrayList<Region> > regionListMap = new HashMap<String, ArrayList<Region> >();
	private static ArrayList<Region> iBeaconClassList = new ArrayList <Region>(); //將class的beacon先抓下來

	/**
	 * Maps each iBeaconId string to the Region built for it. Entries are only added or
	 * overwritten, so a repeated id keeps its latest Region.
	 */
	private static  HashMap <String, Region> beaconMacList = new HashMap<String, Region> ();
	/**
	 * Static, so one notifier object is reused across service restarts and attached in both the
	 * fresh-bind and already-bound paths.
	 */
	private static monitorNotifier iBeaconmonitorNotifier = null;
    private Timer CheckBeaconTimer = null;
    private String CheckBeaconID = null; // the beacon that CheckBeaconTimer waits for
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every BeaconManager step is skipped when getInstanceForApplication yields null, and the
		// call then falls straight through to super.
		if(BeaconManager.getInstanceForApplication(this)!=null) {
		BeaconManager mBeaconManager = BeaconManager.getInstanceForApplication(this);

		// iBeacon 格式的 layout (altbeacon makes the parser list unmodifiable once bound)
		if(!mBeaconManager.isBound(this))
		mBeaconManager.getBeaconParsers().add(
				new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

		// 設定設定每次更新時間 為20秒
		mBeaconManager.setBackgroundBetweenScanPeriod(20000);

		// 這邊 true 代表背景更新
		mBeaconManager.setBackgroundMode(true);

		// On a fresh bind, regions are built first so that regionList is full by the time
		// onBeaconServiceConnect iterates it.
		if(!mBeaconManager.isBound(this))
		{
			iBeaconRegister();
			mBeaconManager.bind(this);
			Log.d("ibeacon", "Service Bind by IBeaconConsumer");
		} else {
			// When still bound, only the notifier is reattached and regions are not rebuilt;
			// reStartService forces a rebuild, because onDestroy unbinds and the next start takes
			// the fresh-bind path.
			if ( iBeaconmonitorNotifier == null )
				iBeaconmonitorNotifier = new monitorNotifier();
			BeaconManager.getInstanceForApplication(this).setMonitorNotifier(iBeaconmonitorNotifier);;
			Log.d("ibeacon", "Service is already Bind by IBeaconConsumer");
		}
		}
		// The restart behaviour is whatever the base Service class returns for a started service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if(BeaconManager.getInstanceForApplication(this)!=null) {
			// Unbinding here makes isBound false for the next onStartCommand, which is what lets a
			// restart re-run iBeaconRegister.
			BeaconManager.getInstanceForApplication(this).unbind(this);
		}	
		super.onDestroy();
	}

	/**
	 * Fills the caches when empty, then rebuilds regionList and beaconMacList from
	 * Config.list_item_ibeacon. Non-empty caches are reused as they are, so a restart reflects
	 * database changes only if those caches were emptied first.
	 */
	private void iBeaconRegister(){
		
		//取得列表資料
		if(Config.beaconCatAdapter.size()==0){
			
			DBAdapter dbHelper = new DBAdapter(this);	
			Config.beaconCatAdapter.addCatItem(dbHelper);
		}	
		// The class list is reset only when the adapter holds items; with an empty adapter, the
		// old entries stay and the adapter's region list is appended after them.
		if(Config.beaconCatAdapter.size() >0 )
		{
			iBeaconClassList.clear(); //因為這邊已經抓取資料庫，所以需要重新新增
		}
		iBeaconClassList.addAll(Config.beaconCatAdapter.getRegionList());

		HashMap<String, Object> item = null;

		// The database is read only when the cache is empty. A cursor with no rows gives getCount
		// 0, so the loop is skipped and the cache stays empty.
		if (Config.list_item_ibeacon.size() ==0 ){ //從資料庫抓取
			DBAdapter dbHelper = new DBAdapter(this);
			
			dbHelper.open();
			
			Cursor cursor = dbHelper.fetchAlliBeaconData();
			
			cursor.moveToFirst();
			Config.list_item_ibeacon.clear();
			for (int i = 0; i < cursor.getCount(); i++) {
				item = new HashMap<String, Object>();
				
				item.put("rowid",cursor.getInt(cursor.getColumnIndex("_id")));
				
				String bID 	= cursor.getString(cursor.getColumnIndex("iBeaconId"));
				String StoreNum = cursor.getString(cursor.getColumnIndex("StoreNum"));
				String StoreName= cursor.getString(cursor.getColumnIndex("StoreName"));
				String title 	= cursor.getString(cursor.getColumnIndex("title"));
				String couponId = cursor.getString(cursor.getColumnIndex("couponId"));
				
				//Data binding
				item.put("iBeaconId",bID); //主要
				item.put("StoreNum",StoreNum);
				item.put("StoreName",StoreName);
				item.put("title",title);
				item.put("couponId",couponId);

				Log.i("ibeacon", "iBeaconID:"+bID+" "+
								"StoreNum:"+StoreNum+" "+
								"StoreName:"+StoreName+" "+
								"title:"+title+" " +
								"couponId"+couponId);

				// iBeaconId is expected as UUID_Major_Minor; for example "uuid_100_7" stores UUID
				// "uuid", Major "100", Minor "7". Parts after the third are ignored, and an id
				// with fewer than three parts gets none of these keys.
				String[] bInfo = bID.split("_");
				if( bInfo!= null && bInfo.length >=3)
				{
					item.put("UUID",bInfo[0]);	//主要
					item.put("Major",bInfo[1]); //主要
					item.put("Minor",bInfo[2]); //主要
					Log.i("ibeacon", "UUID:"+bInfo[0]+" Major:"+bInfo[1]+" Minor:"+bInfo[2]);
				}
				
				// Adding item to list
				Config.list_item_ibeacon.add(item);
				cursor.moveToNext();
			}
			// closing db
			cursor.close();
			dbHelper.close();
		}




		//註冊Region
		String UUID ="";
		int Major = 0, Minor = 0;

		// regionList is kept as it is when the cache is empty, so earlier regions survive a reload
		// that finds no rows.
		if( Config.list_item_ibeacon.size() >0 )
		{
			regionList.clear();
		}

		for(int i = 0 ;i < Config.list_item_ibeacon.size(); i++)
		{
			// These values are reset for each row, so a row without UUID, Major or Minor never
			// inherits the previous row's values.
			UUID ="";
			Major = 0;  Minor = 0;
			if( Config.list_item_ibeacon.get(i).get("UUID")!=null )
				UUID = (String) Config.list_item_ibeacon.get(i).get("UUID");
			
			if( Config.list_item_ibeacon.get(i).get("Major")!=null )
				Major = Integer.valueOf((String)Config.list_item_ibeacon.get(i).get("Major"));
			
			if( Config.list_item_ibeacon.get(i).get("Minor")!=null )
				Minor = Integer.valueOf((String)Config.list_item_ibeacon.get(i).get("Minor"));
			//註冊 iBeacon
			Region tempbeacon = new Region(String.valueOf(i), Identifier.parse(UUID),
					Identifier.parse(String.valueOf(Major)), Identifier.parse(String.valueOf(Minor)));
			// The region's unique id is the row index, so the third row is named "2"; the same
			// index can name a different beacon after the cache is reordered.
			regionList.add(tempbeacon);

			//把iBeaconId當做KEY先放進去 之後就可以用iBeaconId取出來 不用逐筆搜索
			beaconMacList.put((String)Config.list_item_ibeacon.get(i).get("iBeaconId"), tempbeacon);
		}



	}

	/**
	 * BeaconManager calls this once binding completes. The notifier is set before monitoring
	 * starts, so no enter or exit event arrives without a handler.
	 */
	@Override
	public void onBeaconServiceConnect() {
		if ( iBeaconmonitorNotifier == null )
			iBeaconmonitorNotifier = new monitorNotifier();
		BeaconManager.getInstanceForApplication(this).setMonitorNotifier(iBeaconmonitorNotifier);;

		try {
			// A RemoteException ends the loop, so regions after the failing one are not monitored,
			// while the earlier ones keep running.
			for(int i = 0 ; i < regionList.size() ;i++){
				BeaconManager.getInstanceForApplication(this).startMonitoringBeaconsInRegion(regionList.get(i));
			}
			Log.d("ibeacon", "Starting monitoring");
		} catch (RemoteException e) {
			Log.d("ibeacon", "Error while starting monitoring");
		}

	}

	/**
	 * Stopping runs onDestroy, which unbinds; the following start then finds the manager unbound
	 * and rebuilds the regions from the current Config cache.
	 */
	public static void reStartService(Context cxt){

		Intent intent = new Intent(cxt, IBeaconConsumer.class);
		Log.d("ibeacon", "Stop1 IBeaconConsumer Service because beaconList is updated");
		cxt.stopService(intent);
		Log.d("ibeacon", "Resatrt1 IBeaconConsumer Service because beaconList is updated");
		cxt.startService(intent);

	}


	/**
	 * Receives region events from BeaconManager. Entry schedules a delayed notification check, and
	 * exit cancels it and closes the visit log.
	 */
	private class monitorNotifier implements MonitorNotifier {

		@Override
		  public void didEnterRegion(Region enterBeacon) {
		        String iBeaconId = "";
		        String storenum = "";
		        String storename ="";
		        String title ="";
		        String couponId ="";
		        
		        // Builds the same id1_id2_id3 form used by iBeaconId, lower-cased; the match below
		        // ignores case anyway.
		        String beaconID = (enterBeacon.getId1().toString()+"_"+enterBeacon.getId2().toString()+"_"+enterBeacon.getId3().toString());
		        beaconID = beaconID.toLowerCase();
		        
		        HashMap<String, String> Info = null;
		        
		        Log.d("ibeacon", "iBeacon enter:"+beaconID);
		        
		        if( beaconID.compareTo("null_null_null")==0 )
		        	return;
		     
		        
		        // Each row is scanned in full; if several rows match, the last one's fields win
		        // because Info is replaced on each match. Absent fields stay as "".
		        for(int i = 0 ; i <Config.list_item_ibeacon.size(); i++ ){
					
					if( Config.list_item_ibeacon.get(i).get("iBeaconId").toString().compareToIgnoreCase(beaconID) == 0 )
					{
						if( Config.list_item_ibeacon.get(i).get("iBeaconId") != null )
						{
							iBeaconId =  Config.list_item_ibeacon.get(i).get("iBeaconId").toString();
						}
				        if( Config.list_item_ibeacon.get(i).get("StoreNum") != null )
				        {
				        	storenum =  Config.list_item_ibeacon.get(i).get("StoreNum").toString();
				        }
				        if( Config.list_item_ibeacon.get(i).get("StoreName") != null )
				        {
				        	storename =  Config.list_item_ibeacon.get(i).get("StoreName").toString();
				        }
				        if( Config.list_item_ibeacon.get(i).get("title") != null )
				        {
				        	title = Config.list_item_ibeacon.get(i).get("title").toString();
				        }
				        if( Config.list_item_ibeacon.get(i).get("couponId") != null )
				        {
				        	couponId = Config.list_item_ibeacon.get(i).get("couponId").toString();
				        }
				        Info = new HashMap<String, String>();
				        Info.put("iBeaconId", iBeaconId);
				        Info.put("StoreNum", storenum);
				        Info.put("StoreName", storename);
				        Info.put("title", title);
				        Info.put("couponId", couponId);
					}
		        }
		        Log.d("ibeacon", "content:"+iBeaconId+" "+
						"StoreNum:"+storenum+" "+
						"StoreName:"+storename+" "+
						"title:"+title+" " +
						"couponId:"+couponId);

		        // A beacon not found in the list leaves Info null, so nothing is recorded and no
		        // timer is scheduled.
		        if( Info != null )
		        {
		        	try{
                        // timerTask2 reads this mark after the delay; an exit in the meantime
                        // overwrites it with "exite", and no notification is posted.
                        Config.ibeaconEnteredInfo.put(iBeaconId,"enter");
                        CheckBeaconTimer = new Timer(true);
                        CheckBeaconID = iBeaconId;
                        // The timer is a daemon, so it does not keep the process alive. Only the
                        // newest timer is held in CheckBeaconTimer, so an exit of its own beacon or
                        // a region update cancels that one alone.
                        CheckBeaconTimer.schedule(new timerTask2(Info,enterBeacon), 9000);
                      }catch(Exception e){
                    	  Log.e("TAG_Error", e.toString());
                      }
		        }
		  }
		 
		@Override
		  public void didExitRegion(Region region) {
			// Builds the key the same id1_id2_id3 way as on entry, without lower-casing it.
			String beaconID = (region.getId1().toString()+"_"+region.getId2().toString()+"_"+region.getId3().toString());
			 Log.d("ibeacon", "iBeacon leave:"+ beaconID);        
		     
			 if( beaconID.compareTo("null_null_null")==0 )
			        	return;

			 // Cancelling this beacon's pending timer means an exit within 9 s never posts its
			 // notification; another beacon's timer keeps running.
			 if (CheckBeaconTimer != null && beaconID.equalsIgnoreCase(CheckBeaconID)) {
				 CheckBeaconTimer.cancel();
				 CheckBeaconTimer = null;
			 }

			 // The key is kept with the value "exite" instead of being removed, so
			 // UpdateiBeaconCat and UpdateiBeacon still see it when they iterate or count entered
			 // beacons.
			 Config.ibeaconEnteredInfo.put(beaconID, "exite");

			 // The open visit row is closed here, which also lets a later entry for the same
			 // coupon notify again.
			 updatelogiBeaconDuration(beaconID);

		  }
		  
		  @Override
		  public void didDetermineStateForRegion(int arg0, Region arg1) {
		  }  
		}

	/**
	 * Closes the first open visit row of a beacon, meaning the first row whose DurationTime is
	 * "0". It stores the whole seconds elapsed since StartTime and sets isComplete to 1.
	 */
	private void updatelogiBeaconDuration(String beaconId)
	{
		DBAdapter dbHelper = new DBAdapter(this);
		dbHelper.open();
		Cursor cursor = dbHelper.fetchlogiBeaconDatabyiBeaconId(beaconId);
		if( cursor.getCount() >0 )
		{
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String DurationTime = cursor.getString(cursor.getColumnIndex("DurationTime"));
				// Rows already closed are skipped. The loop ends at the first open row whatever
				// happens to it, so at most one row changes per call.
				if (DurationTime.compareTo("0") == 0) {

					SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");

					String sStartTime 	= cursor.getString(cursor.getColumnIndex("StartTime")); //"20140915115441";
					// Formatting now and parsing it back truncates it to whole seconds in the same
					// default time zone as StartTime. For example, 11:54:41 to 11:56:11 gives
					// Duration 90000 ms, which is stored as "90".
					String sCurrentTime = sdFormat.format(Calendar.getInstance().getTime());
					Date CurrentTime;
					try {
						CurrentTime = sdFormat.parse(sCurrentTime);
						long StartTimeLong = sdFormat.parse(sStartTime).getTime();
						long CurrentTimeLong = CurrentTime.getTime();
						long Duration = CurrentTimeLong - StartTimeLong;

						// A zero or negative difference, such as an exit within the start's
						// second, leaves the row open.
						if( Duration > 0 ) {
							long _id = cursor.getInt(cursor.getColumnIndex("_id"));
							int mDuration = (int)(Duration/1000);
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("DurationTime", String.valueOf(mDuration));
							item.put("isComplete", 1);
							dbHelper.updatelogiBeaconData(_id,item);

							Log.d("ibeacon","Update Duration" +":"+ beaconId + " StartTime:"+ String.valueOf(StartTimeLong) + " CurrentTime:"+ String.valueOf(CurrentTimeLong) + " Duration:"+ String.valueOf(mDuration));
						}
					} catch (ParseException e) {
						// An unparsable StartTime is printed and the row stays open; the break
						// below still ends the scan.
						e.printStackTrace();
					}

					break;
				}

				cursor.moveToNext();
			}
		}
		cursor.close();
		dbHelper.close();
	}
	
	/**
	 * A null binder means clients cannot bind; the service is driven only by start and stop calls.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Starts monitoring every region in the group stored under MapIndex. MapIndex must be a key of
	 * the map, because its group is read without a null check. TempRegionList is only cleared. The
	 * first RemoteException returns false, while regions started before it stay monitored.
	 */
	private boolean PutBeaconToBeaconManager(String MapIndex, ArrayList<Region> TempRegionList,
			HashMap<String, ArrayList<Region>> regionListMap, BeaconManager beaconManager)
	{
		TempRegionList.clear();
		ArrayList<Region> TempRegionList1 = regionListMap.get(MapIndex);
		for (int i = 0; i < TempRegionList1.size(); i++) {
			try {
				beaconManager.startMonitoringBeaconsInRegion(TempRegionList1.get(i));
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			Log.v("getibeacon", "Get " + String.valueOf(TempRegionList1.get(i)));
		}
		return true;
	}

	/**
	 * Applies pending region changes flagged in the "data_status" preferences. Each flag is set
	 * back to false only after its step succeeds, so a failed step is tried again on the next
	 * call.
	 */
	private boolean UpdateBeaconManager()
	{
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
		SharedPreferences myPref = getSharedPreferences("data_status", MODE_PRIVATE);
		boolean UpdateiBeaconCat = myPref.getBoolean("UpdateiBeaconCat", false);
		boolean UpdateiBeacon = myPref.getBoolean("UpdateiBeacon", false);
		String CurMonitorIndex = myPref.getString("CurMonitorIndex", null);
		Log.e("UpdateiBeacon", "CurMonitorIndex = " + CurMonitorIndex + " , " + (CurMonitorIndex == null));
		Log.e("tagaaaa", "beaconManager size() " + beaconManager.getMonitoredRegions().size() + " , " + beaconManager.getMonitoredRegions());
		// When exactly one region is monitored, the category reset runs regardless of the flag,
		// and it runs a second time if the flag is also set.
		if (beaconManager.getMonitoredRegions().size() == 1) {
			UpdateiBeaconCat();
		}
		if (UpdateiBeaconCat) {
			boolean success = UpdateiBeaconCat();
			if (!success)
				return false;
			SharedPreferences myPref1 = getSharedPreferences("data_status", MODE_PRIVATE);
			SharedPreferences.Editor editor = myPref1.edit();
			editor.putBoolean("UpdateiBeaconCat", false);
			editor.commit();
		}
		if (UpdateiBeacon) {
			boolean success;
			// A null index counts as success and clears the flag without any change; an index
			// absent from regionListMap returns false and leaves the flag set.
			if (CurMonitorIndex == null)
				success = true;
			else if (regionListMap.containsKey(CurMonitorIndex))
				success = UpdateiBeacon(CurMonitorIndex);
			else
				success = false;
			if (!success)
				return false;
			SharedPreferences myPref1 = getSharedPreferences("data_status", MODE_PRIVATE);
			SharedPreferences.Editor editor = myPref1.edit();
			editor.putBoolean("UpdateiBeacon", false);
			editor.commit();
		}
		return true;
	}

	/**
	 * Cancels the pending notification timer, closes the open visit of every beacon in the entered
	 * map, and empties that map. It then stops every monitored region and monitors only
	 * iBeaconClassList. It always returns true, and RemoteExceptions are only logged.
	 */
	private boolean UpdateiBeaconCat()
	{
		if (CheckBeaconTimer != null) {
			CheckBeaconTimer.cancel();
			CheckBeaconTimer = null;
		}
		Set<String> SetBeaconID = Config.ibeaconEnteredInfo.keySet();
		for (String s : SetBeaconID) {
			updatelogiBeaconDuration(s);
			Log.v("UpdateiBeacon", "updateLog " + s);
		}
		Config.ibeaconEnteredInfo.clear();
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
		Iterator<Region> iterator = beaconManager.getMonitoredRegions().iterator();
		while (iterator.hasNext()) {
			Region CurRegion = iterator.next();
			if (CurRegion.getId1().toString() != null) {
				try {
					beaconManager.stopMonitoringBeaconsInRegion(CurRegion);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.v("TAG_Error", "beaconManager remove " + e);
				}
			}
		}
		Log.v("UpdateiBeaconCat", "Remove size " + beaconManager.getMonitoredRegions().size());
		for (int i = 0; i < iBeaconClassList.size(); i++) {
			try {
				beaconManager.startMonitoringBeaconsInRegion(iBeaconClassList.get(i));
				Log.v("UpdateiBeaconCat", "Get " + String.valueOf(iBeaconClassList.get(i)));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Picks one of three ways to add the group stored under index, using a limit of 21 regions.
	 * For example, a group of 8 with 15 monitored gives 23, over the limit. With 2 entered and 5
	 * class regions, 8+2+5+1 = 16 fits, so only regions not in the entered map are stopped (rule
	 * 2). Without that room, every region is stopped and all visits are closed (rule 3). Under the
	 * limit, the group is simply added (rule 1).
	 */
	private boolean UpdateiBeacon(String index)
	{
		BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
		int CurListenSize = beaconManager.getMonitoredRegions().size();
		Log.e("UpdateiBeacon", " start size = " + CurListenSize);
		Log.e("UpdateiBeacon", " RuleOne size = " + (regionListMap.get(index).size() + CurListenSize));
		if (regionListMap.get(index).size() + CurListenSize > 21) {
			Log.e("UpdateiBeacon", " Rule2 size = " + (regionListMap.get(index).size() + Config.ibeaconEnteredInfo.size() + iBeaconClassList.size() + 1));
			Log.e("UpdateiBeacon", " regionListMap size = " + regionListMap.get(index).size() + " ibeaconEnteredInfo.size() " + Config.ibeaconEnteredInfo.size() + " iBeaconClassList.size() " + iBeaconClassList.size());
			// 只移除沒有進入中的 beacon
			if (regionListMap.get(index).size() + Config.ibeaconEnteredInfo.size() + iBeaconClassList.size() + 1 <= 21) {
				Iterator<Region> iterator = beaconManager.getMonitoredRegions().iterator();
				while (iterator.hasNext()) {
					Region CurRegion = iterator.next();
					if (CurRegion.getId3().toString() != null
							&& !Config.ibeaconEnteredInfo.containsKey(CurRegion.getId1() + "_" + CurRegion.getId2() + "_" + CurRegion.getId3())) {
						try {
							beaconManager.stopMonitoringBeaconsInRegion(CurRegion);
							Log.v("REMOVE", "Rule 2 size " + beaconManager.getMonitoredRegions().size() + " beaconManager remove " + CurRegion);
						} catch (RemoteException e) {
							e.printStackTrace();
							Log.v("TAG_Error", "beaconManager remove " + e);
						}
					}
				}
				// put_success is only logged, so every rule returns true and the caller clears the
				// UpdateiBeacon flag either way.
				boolean put_success = PutBeaconToBeaconManager(index, regionList, regionListMap, beaconManager);
				Log.e("UpdateiBeacon", "Rule 2 put_success= " + put_success);
				Log.e("UpdateiBeacon", "finishRule2 size = " + beaconManager.getMonitoredRegions().size());
				return true;
			}
			// 全部移除後重新加入
			if (CheckBeaconTimer != null) {
				CheckBeaconTimer.cancel();
				CheckBeaconTimer = null;
			}
			Set<String> SetBeaconID = Config.ibeaconEnteredInfo.keySet();
			for (String s : SetBeaconID) {
				updatelogiBeaconDuration(s);
				Log.v("UpdateiBeacon", "updateLog " + s);
			}
			Config.ibeaconEnteredInfo.clear();
			Iterator<Region> iterator = beaconManager.getMonitoredRegions().iterator();
			while (iterator.hasNext()) {
				Region CurRegion = iterator.next();
				if (CurRegion.getId3().toString() != null) {
					try {
						beaconManager.stopMonitoringBeaconsInRegion(CurRegion);
						Log.v("UpdateiBeacon", "Remove rule3 size " + beaconManager.getMonitoredRegions().size() + " beaconManager remove " + CurRegion);
					} catch (RemoteException e) {
						e.printStackTrace();
						Log.v("TAG_Error", "beaconManager remove " + e);
					}
				}
			}
			boolean put_success = PutBeaconToBeaconManager(index, regionList, regionListMap, beaconManager);
			Log.e("UpdateiBeacon", "Rule 3 put_success= " + put_success);
			Log.e("UpdateiBeacon", " finishRule3 size = " + beaconManager.getMonitoredRegions().size());
			return true;
		}
		boolean put_success = PutBeaconToBeaconManager(index, regionList, regionListMap, beaconManager);
		Log.e("UpdateiBeacon", "Rule 1 put_success= " + put_success);
		Log.e("UpdateiBeacon", " FinishRule1 size = " + beaconManager.getMonitoredRegions().size());
		return true;
	}
	
	/**
	 * Works out the coupon for an entered beacon off the main thread, then posts its notification
	 * on the main thread. pushFlag ends up true only when a coupon is found and no open visit
	 * exists for it.
	 */
	private class postNotificationTask extends AsyncTask<Void, Void, Void> {

	    String couponTitle = "";
	    String serialnumber = "";
	    String storename = "";
	    String couponId = "";
	    Boolean pushFlag = false;
	    String storenum = "";
	    String beaconID;
	    Region ibeacon;
	    HashMap<String, String> Info = null;
	    
	    ArrayList<HashMap<String, Object>> ibeacon_coupon = null;
        /**
         * Keeps Info for the lookup and copies the id, coupon and store number out of it; a null
         * Info leaves beaconID null.
         */
        public postNotificationTask(HashMap<String, String> info, Region ibeacon) {
	        this.Info = info;
            if(Info!=null)
  	        {
  	        	beaconID = Info.get("iBeaconId");
  	        	couponId = Info.get("couponId");
  	        	storenum = Info.get("StoreNum");
  	        }
  	        this.ibeacon = ibeacon;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
        	int i;
        	DBAdapter dbHelper = new DBAdapter(IBeaconConsumer.this);
	    	dbHelper.open();
	    	// The local copy is looked up by couponId first; the web service is asked, by beacon
	    	// id, only when no row matches.
	    	Cursor cursor = dbHelper.fetchU1DatabyCouponId(couponId);
			if( cursor.getCount()>0 ){
				cursor.moveToFirst();
				serialnumber = cursor.getString(cursor.getColumnIndex("serialnumber"));
				storename = cursor.getString(cursor.getColumnIndex("StoreName"));
				couponTitle = cursor.getString(cursor.getColumnIndex("title"));
				couponId = cursor.getString(cursor.getColumnIndex("couponId"));
				pushFlag = true;
				// Each branch closes the database before the lookup result is used, so no
				// connection is held during the network call.
				dbHelper.close();
			}
			else{
				dbHelper.close();
				WebServiceUtil.setContext(IBeaconConsumer.this.getApplicationContext());
				ibeacon_coupon = WebServiceUtil.getAllCoupon(beaconID);
				
				if(ibeacon_coupon != null && ibeacon_coupon.size()>0){
					// Only the first coupon the service returns is used, and its couponId replaces
					// the one taken from Info for the duplicate check.
					serialnumber = (String) ibeacon_coupon.get(0).get("serialnumber");
					storename = (String) ibeacon_coupon.get(0).get("StoreName");
					couponTitle = (String) ibeacon_coupon.get(0).get("title");
					couponId = (String) ibeacon_coupon.get(0).get("couponId");	
					pushFlag = true;					
				}
			}
			cursor.close();

			if(pushFlag){
				//Check Duplicate
				DBAdapter dbHelper1 = new DBAdapter(IBeaconConsumer.this);
				dbHelper1.open();
				cursor = dbHelper1.fetchlogiBeaconDatabyCouponId(couponId);
				// Any row for this coupon whose DurationTime is still "0" is an open visit, and it
				// suppresses the notification; closed rows are only logged.
				if( cursor.getCount()>0 )
				{
					cursor.moveToFirst();
					for( i = 0 ; i < cursor.getCount(); i++){
						// Check Duration Time
						if ( cursor.getString(cursor.getColumnIndex("DurationTime")).compareTo("0") == 0 )
						{
							pushFlag = false;
							Log.d("ibeacon","DupiBeaconId:" + beaconID + " couponId:" + couponId + " serialnumber:" + serialnumber + " StartTimer:" + cursor.getString(cursor.getColumnIndex("StartTime")) + " DeviceId:" + cursor.getString(cursor.getColumnIndex("DeviceId")) + " DurationTime:" + cursor.getString(cursor.getColumnIndex("DurationTime"))	+ " isComplete:" + cursor.getString(cursor.getColumnIndex("isComplete")) + " isUploaded:" + cursor.getString(cursor.getColumnIndex("isUploaded")));
							break;
						}
						Log.d("ibeacon","InfoiBeaconId:" + beaconID + " couponId:" + couponId + " serialnumber:" + serialnumber + " StartTimer:" + cursor.getString(cursor.getColumnIndex("StartTime")) + " DeviceId:" + cursor.getString(cursor.getColumnIndex("DeviceId")) + " DurationTime:" + cursor.getString(cursor.getColumnIndex("DurationTime")) + " isComplete:" + cursor.getString(cursor.getColumnIndex("isComplete")) + " isUploaded:" + cursor.getString(cursor.getColumnIndex("isUploaded")));
						cursor.moveToNext();
					}
				}
				else
					pushFlag = true;
				cursor.close();
				dbHelper1.close();
			}


			
	        return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	 // Runs on the main thread after doInBackground, so it can build and post the
        	 // notification.
        	 if(pushFlag){
        	WebServiceUtil.setContext(IBeaconConsumer.this);
         	WebServiceUtil.LogiBeaconInfo(beaconID,serialnumber, couponId);

 			NotificationCompat.Builder notification = new NotificationCompat.Builder(IBeaconConsumer.this)
         			.setSmallIcon(R.drawable.ic_launcher) //The small icon must be set or the app will crash
         			.setContentTitle( storename + " 好康優惠來囉!!").setContentText(couponTitle).setAutoCancel(true);
         			//setAutoCancel 設定通知在用戶點擊他之後自動移除
         	
             	Intent notifyIntent = new Intent(IBeaconConsumer.this, FirstActivity.class);
             	notifyIntent.putExtra("PushFlag","Local");
           	    notifyIntent.putExtra("PushMessage", beaconID);
           	    //---------Info
           	    notifyIntent.putExtra("StoreNum", storenum);
           	    notifyIntent.putExtra("serialnumber", serialnumber);
           	    notifyIntent.putExtra("couponId", couponId);
          
				DecimalFormat df = new DecimalFormat("0.000000");

         	    notifyIntent.putExtra("Power","");
         	    // 通知 ID 在 1~3 之間輪替
         		int id = ((iBeacon_NotifyCount++) % 3) + 1;
         		if( iBeacon_NotifyCount > 1200 )
         			iBeacon_NotifyCount = 1;
         		
         		notifyIntent.putExtra("NOTIFICATION_ID", id);
         		notifyIntent.putExtra("MAC", "");

             	// The request code equals the notification id, and with FLAG_UPDATE_CURRENT a
             	// later notification in the same slot replaces the extras of the earlier pending
             	// intent.
             	PendingIntent resultPendingIntent = PendingIntent.getActivities(IBeaconConsumer.this, id, new Intent[] { notifyIntent },  PendingIntent.FLAG_UPDATE_CURRENT);
         	
             	notification.setContentIntent(resultPendingIntent);
             	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
     	    	Notification notif = notification.build();
     	    	// Default sound and vibration are added after building, on top of what the builder
     	    	// set.
     	    	notif.defaults |= Notification.DEFAULT_SOUND;
     	    	notif.defaults |= Notification.DEFAULT_VIBRATE;
     	    	mNotificationManager.notify(id, notif);
     	    	// Images are fetched only when the coupon came from the web service; a coupon
     	    	// found locally leaves ibeacon_coupon null.
     	    	if (ibeacon_coupon != null && ibeacon_coupon.size()>0){
     	    		downloadImageTask Task = new downloadImageTask(ibeacon_coupon);
			        Task.execute();     	    		
     	    	}
     	    	
        	 }
        }

    }
	
	  /**
	   * Runs on the Timer's thread once the delay ends and starts the notification work only if
	   * the beacon is still marked as entered.
	   */
	  public class timerTask2 extends TimerTask{
		    String beaconID = ""; 
		    Beacon tempBeacon = null;
	        Region tempRegion = null;
		    HashMap<String, String> Info = null;

           /**
            * This constructor leaves tempRegion null; didEnterRegion uses the Region constructor
            * instead.
            */
           public timerTask2(HashMap<String, String> info, Beacon beacon){
	        	Info = info;
	        	if(Info!=null)
	        	{
	        		beaconID = Info.get("iBeaconId");		
	        	}
	        	tempBeacon = beacon;
	        }

	        public timerTask2(HashMap<String, String> info, Region region){
	        	Info = info;
	        	if(Info!=null)
	        	{
	        		beaconID = Info.get("iBeaconId");		
	        	}	        	
	        	tempRegion = region;
	        }
        public void run(){
        	 
        	 // Re-checks the mark at fire time, so an exit or a cleared entered map during the
        	 // delay cancels the notification.
        	 if( Config.ibeaconEnteredInfo.get(beaconID)!=null && Config.ibeaconEnteredInfo.get(beaconID).compareTo("enter") ==0 && Info!=null)
             {
        		 postNotificationTask Task = new postNotificationTask(Info,tempRegion);
        		 Task.execute();
             }
        }
    }
	  
	  /** Download the coupon images **/
	  private class downloadImageTask extends AsyncTask<Void, Void, Void> {
		  /**
		   * Holds the coupon list from postNotificationTask, which hands it to
		   * WebServiceUtil.getCouponImage off the main thread.
		   */
		  ArrayList<HashMap<String, Object>> ibeacon_coupon = null;
	        public downloadImageTask(ArrayList<HashMap<String, Object>> ibeacon_coupon_tmp) {
	        	ibeacon_coupon = ibeacon_coupon_tmp;
	           }

	        @Override
	        protected void onPreExecute() {
	        }
	        
	        @Override
	        protected Void doInBackground(Void... unused) {
	        	if(ibeacon_coupon != null && ibeacon_coupon.size()>0){
	        		WebServiceUtil.setContext(IBeaconConsumer.this.getApplicationContext());
	        		WebServiceUtil.getCouponImage(ibeacon_coupon);
	        	}
	        	return (null);
	        }

	        @Override
	        protected void onPostExecute(Void unused) {
	        }
	    }
}
