/*
 * Startup screen that may ask to turn on Bluetooth, then runs one background pass that refreshes
 * beacon data and two once-a-day items before moving on to FirstActivity. onCreate either shows a
 * confirm dialog whose OK button enables the adapter and starts UpdateTimeTask, or starts the task
 * directly when there is no adapter or it is already on. The task shows a spinner, checks
 * connectivity, reads the "data_status" preferences to decide what to fetch, and rebuilds
 * Config.list_item_ibeacon from the local database. When it finishes, it dismisses the spinner,
 * opens FirstActivity and finishes this activity. onDestroy removes the spinner and cancels the
 * task if the activity goes away first.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class LoadingActivity extends Activity implements DialogInterface.OnClickListener {

    /**
     * Created by showProgressDialog in onPreExecute; onPostExecute dismisses it without a null
     * check, so the task must always run through onPreExecute.
     */
    ProgressDialog mLoadingDialog;
    BluetoothAdapter mBluetoothAdapter;
    private DBAdapter dbHelper;
    Intent it;
    /**
     * Used by showMyDialog; onCreate declares a local of the same name, which shadows this field.
     */
    Dialog dialog;
    /**
     * Kept so onDestroy can cancel a task that is still running.
     */
    UpdateTimeTask updateTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        dbHelper = new DBAdapter(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 藍芽未開啟時，詢問是否開啟
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // A final local is needed so the anonymous OK listener can dismiss it; since it can't
            // be cancelled, the user has to pick one of the two buttons.
            final Dialog dialog = new Dialog(this, R.style.MyDialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.mydialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.NO_GRAVITY);
            // verticalMargin is a fraction of the container height, so 0.1 shifts the dialog by a
            // tenth of the screen.
            lp.verticalMargin = 0.1f;
            lp.alpha = 0.75f; //設置透明度

            Button btn_dialog_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            it = new Intent(LoadingActivity.this, FirstActivity.class);

            btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check avoids calling enable on a radio that is already on; enable
                    // returns before the radio is up, so the task may start while Bluetooth is
                    // still turning on.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                    dialog.dismiss();
                    // The update pass starts only after the user agrees; Cancel finishes the
                    // activity without ever opening FirstActivity.
                    updateTask = new UpdateTimeTask();
                    updateTask.execute();
                }
            });

            Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingActivity.this.finish();
                }
            });

            dialog.show();

        } else {

            updateTask = new UpdateTimeTask();
            updateTask.execute();
        }
    }

    /**
     * The positive button enables Bluetooth and opens FirstActivity directly, without running the
     * update task; the negative button just finishes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            startActivity(new Intent(LoadingActivity.this, FirstActivity.class));
            LoadingActivity.this.finish();

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            LoadingActivity.this.finish();
        }
    }

    /**
     * Marks the beacon data as stale in data_status; commit writes the change synchronously before
     * returning.
     */
    private void CheckDataUpdate() {
        SharedPreferences myPref = LoadingActivity.this.getSharedPreferences("data_status", MODE_PRIVATE);
        SharedPreferences.Editor editor = myPref.edit();

        //設定一開始都更新beacon
        editor.putBoolean("beacon_isNeedUpdate", true);
        editor.commit();
    }

    /**
     * One pass of network checks and downloads; the flags live on the instance, so each run needs
     * a new task object, as both call sites create.
     */
    private class UpdateTimeTask extends AsyncTask<Void, Void, Void> {
        boolean update_flag = false;
        boolean network_state_flag = true;

        public UpdateTimeTask() {
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog("檢查更新中....");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The network counts as up only when there is an active network that reports
            // connected. Otherwise every download below is skipped and the task just returns, so
            // FirstActivity still opens offline.
            ConnectivityManager mConnectivityManager = (ConnectivityManager) LoadingActivity.this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null){
                // 获取网络连接状态
                if(mNetworkInfo.isConnected()){
                    network_state_flag = true;
                } else {
                    network_state_flag = false;
                }
            } else {
                network_state_flag = false;
            }

            if(network_state_flag) {
                //取得最後更新時間
                WebServiceUtil.setContext(LoadingActivity.this.getApplicationContext());
                // update_flag gates only the beacon steps; the marquee and banner checks further
                // down run whenever the network is up, even if this call returns false.
                update_flag = WebServiceUtil.getUpdateTime();
                if(update_flag){
                    SharedPreferences myPref = LoadingActivity.this.getSharedPreferences("data_status", MODE_PRIVATE);

                    //今天是否需要更新
                    boolean beacon_isNeedUpdate = Config.beaconAdapter.isUpdate(myPref, "beacon_isNeedUpdate");
                    boolean beaconCat_isNeedUpdate = Config.beaconCatAdapter.isUpdate(myPref, "beacon_cat_isNeedUpdate");
                    Log.v("tagaaaa", "beaconCat_isNeedUpdate " + beaconCat_isNeedUpdate + " beacon_isNeedUpdate " + beacon_isNeedUpdate);

                    // update_flag is reused as a chain. If this step is skipped, it keeps the true
                    // from getUpdateTime. If saving or Update fails, it turns false, so the
                    // category items are not added and, unless the beacon step below runs and
                    // succeeds, the list reload is skipped too.
                    if(beaconCat_isNeedUpdate) {
                        //更新beacon cat
                        update_flag = Config.beaconCatAdapter.saveiBeaconCatInfo2DB();
                        if (update_flag) {
                            update_flag = Config.beaconCatAdapter.Update(myPref, "beacon_cat_isNeedUpdate", "UpdateiBeaconCat");
                        }
                    }

                    if(update_flag) {
                        // Opens the database for addCatItem, which is given the helper rather than
                        // a cursor.
                        LoadingActivity.this.dbHelper.open();
                        Config.beaconCatAdapter.addCatItem(dbHelper);
                    }

                    // The beacon fetch result overwrites update_flag; the return value of Update
                    // is not assigned, so only the fetch decides whether the list is reloaded.
                    if(beacon_isNeedUpdate) {
                        //更新beacon資料
                        update_flag = WebServiceUtil.getiBeaconInfo();
                        if (update_flag) {
                            LoadingActivity.this.getSharedPreferences("data_status", MODE_PRIVATE);
                            Config.beaconAdapter.Update(myPref, "beacon_isNeedUpdate", "UpdateiBeacon");
                        }
                    }


                    // The shared list is cleared first, so afterwards it holds exactly one map per
                    // row of fetchAlliBeaconData. The loop runs getCount times and advances the
                    // cursor once per pass.
                    if(update_flag) {
                        LoadingActivity.this.dbHelper.open();
                        Cursor cursor = LoadingActivity.this.dbHelper.fetchAlliBeaconData();
                        cursor.moveToFirst();

                        Config.list_item_ibeacon.clear();
                        HashMap<String, Object> item = null;
                        for (int i = 0; i < cursor.getCount(); i++) {
                            item = new HashMap<String, Object>();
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
                            Log.i("ibeacon", "iBeaconID:" + bID + " StoreNum:"
                                            + StoreNum + " StoreName:"
                                            + StoreName + " title:" + title
                                            + " couponId" + couponId
                            );

                            //將UUID,Major,Minor塞進item
                            String[] bInfo = bID.split("_");
                            // iBeaconId is split on underscores: an id like "A_1_2" gives UUID A,
                            // Major 1 and Minor 2. Parts beyond the third are ignored, and an id
                            // with fewer than three parts leaves the item without these three
                            // keys.
                            if(bInfo != null && bInfo.length >= 3) {
                                item.put("UUID", bInfo[0]);
                                item.put("Major", bInfo[1]);
                                item.put("Minor", bInfo[2]);
                                Log.i("ibeacon", "UUID:" + bInfo[0] + " Major:"
                                                + bInfo[1] + " Minor:"
                                                + bInfo[2]
                                );
                            }

                            //load to list
                            Config.list_item_ibeacon.add(item);
                            cursor.moveToNext();
                        }
                        cursor.close();
                        // The beacon service is restarted only after the database is closed and
                        // the list has been rebuilt.
                        LoadingActivity.this.dbHelper.close();
                        //重新啟動beacon service
                        IBeaconConsumer.reStartService(LoadingActivity.this);
                    }
                }

                SharedPreferences myPref = LoadingActivity.this.getApplicationContext().getSharedPreferences("data_status", MODE_PRIVATE);
                // A stored "0" marks that the marquee has never been fetched, which forces a fetch
                // below.
                String marquee_update = myPref.getString("marquee_update", "0"); //上次更新日期 yyyyMMdd

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Today's date as yyyyMMdd in GMT+8, whatever the device zone is, so the day
                // boundary is fixed to that zone.
                String Currenttime = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).getTime());

                //自動更新
                Boolean marquee_isNeedUpdate = false;
                Log.d("update", "marquee_update!!:" + marquee_update + ":" + myPref.getBoolean("marquee_isNeedUpdate",false));

                //first init
                if (marquee_update.compareTo("0")==0) {
                    marquee_isNeedUpdate =true;
                    Log.i("update", "marquee_update0:" + marquee_update + " " + "Currenttime:" + Currenttime);
                }
                else{

                    // Both strings are parsed with the same format, so the difference is a whole
                    // number of days. A stored day earlier than today gives a positive difference
                    // and triggers a fetch. The same day gives zero, and a stored day later than
                    // today gives a negative value; neither fetches. A ParseException leaves the
                    // flag false.
                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date previousDate;
                    try {
                        previousDate = df.parse(marquee_update);
                        Date CurrentDate = df.parse(Currenttime);
                        long previousLong = previousDate.getTime();
                        long CurrentLong = CurrentDate.getTime();
                        if ((CurrentLong - previousLong) > 0) {
                            marquee_isNeedUpdate =true;
                            Log.d("update", "marquee_update1:" + Currenttime + " " + "previousLong:" + previousLong + " CurrentLong:" + CurrentLong);
                        }else{
                            marquee_isNeedUpdate =false;
                            Log.d("update", "marquee_update2:" + Currenttime + " " + "previousLong:" + previousLong + " CurrentLong:" + CurrentLong);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if(marquee_isNeedUpdate){
                    // The title list is stored under Alltitle only when the result is non-empty,
                    // so a failed call keeps the previous value.
                    String result = ECAPIService.getArticlesListAPI(LoadingActivity.this.getApplicationContext());
                    if(result != null && result.length() > 0){
                        SharedPreferences.Editor editor= myPref.edit();
                        editor.putString("Alltitle", result);
                        editor.commit();
                    }
                }

                // The banner uses the same "0"-means-first-run and date-comparison scheme as the
                // marquee, with its own key.
                String banner_update = myPref.getString("banner_update", "0"); //上次更新日期 yyyyMMdd

                //自動更新
                Boolean banner_isNeedUpdate = false;
                Log.d("update", "banner_update!!:" + banner_update + ":" + myPref.getBoolean("banner_isNeedUpdate",false));

                //first init
                if (banner_update.compareTo("0")==0) {
                    banner_isNeedUpdate =true;
                    Log.i("update", "banner_update0:" + banner_update + " " + "Currenttime:" + Currenttime);
                }
                else{

                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date previousDate;
                    try {
                        previousDate = df.parse(banner_update);
                        Date CurrentDate = df.parse(Currenttime);
                        long previousLong = previousDate.getTime();
                        long CurrentLong = CurrentDate.getTime();
                        if ((CurrentLong - previousLong) > 0) {
                            banner_isNeedUpdate =true;
                            Log.d("update", "banner_update1:" + Currenttime + " " + "previousLong:" + previousLong + " CurrentLong:" + CurrentLong);
                        }else{
                            banner_isNeedUpdate =false;
                            Log.d("update", "banner_update2:" + Currenttime + " " + "previousLong:" + previousLong + " CurrentLong:" + CurrentLong);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if(banner_isNeedUpdate){
                    HashMap<String, Object> result_map = ECAPIService.getAlbumListAPI(LoadingActivity.this.getApplicationContext());
                    if(result_map != null){
                        SharedPreferences.Editor editor= myPref.edit();
                        // Expects result_map to hold an Integer under "length"; the cast unboxes
                        // it, so a missing entry would throw here.
                        editor.putInt("bannerNum", (int)result_map.get("length"));
                        editor.commit();
                    }
                }
            }

            // Nothing is returned, so onPostExecute moves on in the same way whether or not
            // anything was updated.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLoadingDialog.dismiss();
            startActivity(new Intent(LoadingActivity.this, FirstActivity.class));
            LoadingActivity.this.finish();
        }
    }

    /**
     * The spinner can't be cancelled, so back can't close it while the task runs; it stays up
     * until onPostExecute or onDestroy.
     */
    private void showProgressDialog(String content) {
        mLoadingDialog = new ProgressDialog(this, R.style.ProgressBar);
        mLoadingDialog.setMessage(content);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setCancelable(false);

        mLoadingDialog.show();
    }

    /**
     * Builds a message dialog sized from the screen. Only its OK button stays visible, and that
     * button cancels the dialog.
     */
    private void showMyDialog(String content) {
        dialog = new Dialog(this, R.style.MyDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.mydialog);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.NO_GRAVITY);

        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        Point size = new Point();
        d.getSize(size);
        // The casts truncate: on a 1080 by 1920 screen the height becomes 576 and the width 972.
        lp.height = (int) (size.y * 0.3); //高度设置为屏幕的0.3
        lp.width = (int) (size.x * 0.9); //宽度设置为屏幕的0.9

        lp.alpha = 0.75f; //設置透明度

        TextView txt_dialog=(TextView)dialog.findViewById(R.id.dialog_textview);
        txt_dialog.setText(content);

        Button btn_dialog_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
        btn_dialog_ok.setText("確定");

        btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
        btn_dialog_cancel.setVisibility(View.GONE);

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops a dialog that is still showing from leaking its window when the
        // activity is destroyed.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        // cancel(true) interrupts the background thread and stops onPostExecute from opening
        // FirstActivity after this activity is gone.
        if(updateTask!=null && updateTask.isCancelled() ==false){
            updateTask.cancel(true);
        }
        super.onDestroy();
    }
}
