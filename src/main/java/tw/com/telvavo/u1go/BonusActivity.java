/*
 * Shows two histories in one ListView, switched by two tab buttons: Net order rows and U1
 * point-log rows. onCreate starts NetBounsTask, which, when a network is connected, asks
 * ECAPIService for the order list using the saved login, then copies the rows from DBAdapter into
 * list_item_Net and installs a fresh adapter. Pressing the U1 tab opens the shared dbHelper and
 * runs U1BounsTask, which calls BonusAPIUtil, reloads list_item_U1 from the database and shows the
 * point totals kept in the "member_point" preferences. current_listviewData records which tab is
 * showing, and the scroll listener keeps one saved position per tab so that switching tabs
 * restores it. onDestroy cancels the tasks, dismisses the dialog and closes the database.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BonusActivity extends Activity{

	static final String PointXMLfile = "member_point.xml";
	static final String U1XMLfile = "U1member_point_log.xml";
	static final String NetXMLfile = "Netmember_point_log.xml";

	NetBounsTask Nettask;
	U1BounsTask U1task;
	
	/**
	 * Shared by both tasks' onPostExecute; each one points it at a new query and closes it after
	 * copying the rows.
	 */
	private Cursor cursor;
	/**
	 * Opened on the first U1 tab press and kept open until onDestroy; U1BounsTask.onPostExecute
	 * reads through it, so it must be opened before that task starts, which the click handler
	 * does.
	 */
	private DBAdapter dbHelper;
	
	/**
	 * Each array holds five strings in the order date, consum, point, tpoint, remark, and
	 * makeData/makeData1 copy them into maps under those keys.
	 */
	List<String[]> list_Net  = new ArrayList<String[]>();
	List<String[]> list_U1  = new ArrayList<String[]>();
	ImageView image_Net,image_U1;
	Intent it,it_accountInformation,it_myfavor;
	Button btn_back,btn_backtofirst,btn_net,btn_U1, btn_myfavor,btn_accountinformation;
	TextView txt1,txt2,txt3,txt_mpoint,txt_mpoint_ly,txt_mpoint_ty;
	SlidingDrawer slidingdrawer_bonus;
	RelativeLayout layout_drawer;
	/**
	 * Starts as "Normal"; ShowDetail sets it to "Detail_Net" or "Detail_U1".
	 */
	String Mode = "Normal";
	ListView listview_bonus;
	private MyAdapter adapter_Net,adapter_U1;
	ProgressDialog mLoadingDialog;
	/**
	 * MyAdapter keeps a reference to the list object itself, so clear() plus add() on these lists
	 * shows up after notifyDataSetChanged.
	 */
	ArrayList<HashMap<String,String>> list_item_U1 = new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> list_item_Net = new ArrayList<HashMap<String,String>>();
	/**
	 * Index of the first visible row per tab, saved when scrolling stops and restored on a tab
	 * press.
	 */
	int scrolly_Net = 0;
	int scrollx_Net = 0;
	int scrolly_U1 = 0;
	int scrollx_U1 = 0;
	/**
	 * Either "Net" or "U1"; starts as "Net" to match the Net indicator made visible in onCreate.
	 */
	String current_listviewData = "Net";
	
	LinearLayout ll_listview;
	TableView listView_Net,listView_U1;

	/**
	 * Replaces the list inside ll_listview when ShowDetail runs; the txt_* fields below are the
	 * views it fills.
	 */
	View bonus_detail;
	TextView txt_date,txt_consum,txt_point,txt_tpoint,txt_remark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus);

		//設定點數歷程列表
		btn_back = (Button)findViewById(R.id.btn_BonusBack);
		btn_back.setOnClickListener(btnDoListener);
		btn_backtofirst = (Button)findViewById(R.id.btn_BonusBackToFirst);
		btn_backtofirst.setOnClickListener(btnDoListener);
		btn_net = (Button)findViewById(R.id.btn_BonusNet);
		btn_net.setOnClickListener(btnDoListener);
		btn_U1 = (Button)findViewById(R.id.btn_BonusU1Card);
		btn_U1.setOnClickListener(btnDoListener);
		image_Net = (ImageView)findViewById(R.id.imageView_bonus_Net);
		image_U1 = (ImageView)findViewById(R.id.imageView_bonus_U1);
		txt1 = (TextView)findViewById(R.id.textView_Bonus1);
		txt2 = (TextView)findViewById(R.id.textView_Bonus2);
		txt3 = (TextView)findViewById(R.id.textView_Bonus3);
		txt_mpoint = (TextView)findViewById(R.id.textView_Bonus1_1);
		txt_mpoint_ly = (TextView)findViewById(R.id.textView_Bonus2_2);
		txt_mpoint_ty = (TextView)findViewById(R.id.textView_Bonus3_3);

		// Shows "0" until NetBounsTask finishes or a tab press replaces it.
		txt_mpoint.setText("0");

		layout_drawer = (RelativeLayout)findViewById(R.id.RelativeLayout_Bonusdrawer);
		slidingdrawer_bonus = (SlidingDrawer)findViewById(R.id.slidingDrawer_bonus);

		slidingdrawer_bonus.setOnDrawerOpenListener(new DrawerOpenListener(layout_drawer, this));

		btn_myfavor = (Button)findViewById(R.id.btn_MyFavor_bonus);
		btn_myfavor.setOnClickListener(btnDoListener);

		btn_accountinformation=(Button)findViewById(R.id.btn_AccountInfomation_bonus);
		btn_accountinformation.setOnClickListener(btnDoListener);
		// Both intents are built once and reused on every button press.
		it_accountInformation = new Intent(BonusActivity.this, AccountInformationActivity.class);
		it_myfavor = new Intent(BonusActivity.this, MyFavorActivity.class);
		
		ll_listview = (LinearLayout)findViewById(R.id.LL_Bonus);
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.setMargins(0,0, 0, 5);

		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// Converts dp to pixels for the current density; on a density-2.0 screen, 8 dp becomes 16
		// px and 40 dp becomes 80 px.
		int side_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,getResources().getDisplayMetrics());
		int bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,getResources().getDisplayMetrics());
		lp1.setMargins(side_margin,0, side_margin, bottom_margin);
		ll_listview.setLayoutParams(lp1);

		listview_bonus = (ListView)findViewById(R.id.listView_bonus);

		// execute() runs onPreExecute on this thread, so the progress dialog appears during
		// onCreate. onPostExecute is posted to the main thread, so it runs after onCreate has
		// created adapter_Net below.
		Nettask = new NetBounsTask(this);
		Nettask.execute();

		// The list has no adapter until NetBounsTask finishes or a tab is pressed.
		adapter_Net = new MyAdapter(this,this.list_item_Net);
		adapter_U1 = new MyAdapter(this,this.list_item_U1);
		listview_bonus.setOnScrollListener(listviewScroll);

		image_Net.setVisibility(View.VISIBLE);
		image_U1.setVisibility(View.INVISIBLE);

	}

	//設定點數歷程列表監聽事件
	private View.OnClickListener btnDoListener =  new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The two back buttons differ only in the result code, RESULT_CANCELED versus
			// RESULT_OK, so the caller can tell them apart.
			if(v.getId() == R.id.btn_BonusBack){
				setResult(RESULT_CANCELED);
				finish();
			}else if (v.getId() == R.id.btn_BonusBackToFirst){
				setResult(RESULT_OK);
				finish();
			}else if (v.getId() == R.id.btn_BonusNet){
				btn_net.setBackgroundResource(R.drawable.buttonstyle_bonus1);
				btn_U1.setBackgroundResource(R.drawable.buttonstyle_bonus);
				btn_net.setTextColor(getResources().getColor(R.color.white));
				btn_U1.setTextColor(getResources().getColor(R.color.btn_font));
				listview_bonus.setAdapter(adapter_Net);
				// Reads the point total that NetBounsTask also shows, with "0" when none is
				// stored.
				txt_mpoint.setText(getSharedPreferences("login_data", MODE_PRIVATE).getString("bonus", "0"));
				// Restores the saved position only when the list has at least that many rows; for
				// example, a saved 12 with 10 rows is skipped.
				if (listview_bonus.getCount() >= scrolly_Net){
					listview_bonus.setSelection(scrolly_Net);
				};
				current_listviewData = "Net";
				image_Net.setVisibility(View.VISIBLE);
				image_U1.setVisibility(View.INVISIBLE);
				slidingdrawer_bonus.close();
			}else if (v.getId() == R.id.btn_BonusU1Card){
				btn_net.setBackgroundResource(R.drawable.buttonstyle_bonus);
				btn_U1.setBackgroundResource(R.drawable.buttonstyle_bonus1);
				btn_net.setTextColor(getResources().getColor(R.color.btn_font));
				btn_U1.setTextColor(getResources().getColor(R.color.white));
				listview_bonus.setAdapter(adapter_U1);
				if (listview_bonus.getCount() >= scrolly_U1){
					listview_bonus.setSelection(scrolly_U1);
				};
				current_listviewData = "U1";
				image_Net.setVisibility(View.INVISIBLE);
				image_U1.setVisibility(View.VISIBLE);
				slidingdrawer_bonus.close();
				// The database is opened once; later U1 presses reuse the same connection.
				if (dbHelper == null){
					dbHelper = new DBAdapter(BonusActivity.this);
					dbHelper.open();
				}
				// The selection "U1" sends onPostExecute down the U1 branch. Each press starts a
				// new task, which also creates a new progress dialog.
				U1task = new U1BounsTask(null, "U1");
				U1task.execute();
			}else if(v.getId()==R.id.btn_MyFavor_bonus){
				startActivity(it_myfavor);
			}else if(v.getId()==R.id.btn_AccountInfomation_bonus){
				startActivity(it_accountInformation);
			}

		}

	};

	//點數歷程按下後監聽事件
	private SlidingDrawer.OnDrawerOpenListener draweropenListener =new SlidingDrawer.OnDrawerOpenListener() {

		@Override
		public void onDrawerOpened() {
			// The drawer height is the screen height in pixels times Config.Drawer_heightScale; if
			// the scale were 0.5, a screen 1920 px tall would give 960.
			ViewGroup.LayoutParams params = layout_drawer.getLayoutParams();
			WindowManager m = BonusActivity.this.getWindowManager();
			Display d = m.getDefaultDisplay();
			Point size = new Point();
			d.getSize(size);
			params.height=(int) (size.y*Config.Drawer_heightScale);
		}
	};

	@Override
	public void onRestart(){
		// Closes the drawer when the user comes back to this screen.
		super.onRestart();
		slidingdrawer_bonus.close();
	}

	//製作模擬資料
	private void makeData(){
		list_Net.add(new String[]{"2014.05.26","1280","5","123","1234/n ffff"} );
		list_Net.add(new String[]{"2014.05.25","1180","4","123",""});
		list_Net.add(new String[]{"2014.05.24","1080","3","123",""});
		list_Net.add(new String[]{"2014.05.23","280","7","123",""});
		list_Net.add(new String[]{"2014.05.22","180","1","123",""});
		list_Net.add(new String[]{"2014.05.21","80","5","123",""});
		list_Net.add(new String[]{"2014.05.20","2280","2","123",""});
		list_Net.add(new String[]{"2014.05.19","3280","9","123",""});
		list_Net.add(new String[]{"2014.05.18","5280","10","123",""});
		list_Net.add(new String[]{"2014.05.17","8280","5","123",""});
		list_Net.add(new String[]{"2014.05.16","11280","11","123",""});
		list_Net.add(new String[]{"2014.05.15","80","2","123","1234/n ffff"});
		list_Net.add(new String[]{"2014.05.14","280","1","123",""});
		list_Net.add(new String[]{"2014.05.13","10","3","123",""});
		list_Net.add(new String[]{"2014.05.12","120","1","123","1234/n ffff"});
		list_Net.add(new String[]{"2014.05.11","180","0","123",""});
		list_Net.add(new String[]{"2014.05.10","10","1","123",""});
		list_Net.add(new String[]{"2014.05.09","2820","0","123",""});

		// Copies each five-element array into a map, with index 0 to 4 mapped to date, consum,
		// point, tpoint, remark.
		for(int i = 0;i < list_Net.size();i++){
			HashMap<String,String> item = new HashMap<String,String>();
			item.put("date", list_Net.get(i)[0] );
			item.put("consum", list_Net.get(i)[1] );
			item.put("point", list_Net.get(i)[2] );
			item.put("tpoint", list_Net.get(i)[3] );
			item.put("remark", list_Net.get(i)[4] );
			list_item_Net.add(item);
		}
	}

	//製作模擬資料
	private void makeData1 (){
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203","1234\n ffff"});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203","1234/n ffff"});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});
		list_U1.add(new String[]{"2014.05.26","3200","5","203",""});

		for(int i = 0;i < list_U1.size();i++){
			HashMap<String,String> item = new HashMap<String,String>();
			item.put("date", list_U1.get(i)[0] );
			item.put("consum", list_U1.get(i)[1] );
			item.put("point", list_U1.get(i)[2] );
			item.put("tpoint", list_U1.get(i)[3] );
			item.put("remark", list_U1.get(i)[4] );
			list_item_U1.add(item);
		}

	}

	//顯示進度條
	private void showProgressDialog(String content){

		// Each call replaces mLoadingDialog with a new dialog. The tasks later dismiss whatever
		// dialog the field holds at that moment. Because the dialog is cancelable, the back key
		// can dismiss it early.
		mLoadingDialog = new ProgressDialog(this,R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.show();
	}
	
	private AbsListView.OnScrollListener listviewScroll = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// remember the list position once scrolling stops
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				if(current_listviewData.compareTo("Net")==0){
					scrolly_Net = listview_bonus.getFirstVisiblePosition();
				}else if (current_listviewData.compareTo("U1")==0){
					scrolly_U1 = listview_bonus.getFirstVisiblePosition();
				}
			}
		}

	};

	private AdapterView.OnItemClickListener itemDoListener_net = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens the detail view for the tapped row, then closes the drawer.
			ShowDetail(position,"Net");
			listView_Net.notifyDataSetChanged();
			slidingdrawer_bonus.close();
		}
	};


	private AdapterView.OnItemClickListener itemDoListener_u1 = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ShowDetail(position,"U1");
			listView_U1.notifyDataSetChanged();
			slidingdrawer_bonus.close();
		}
	};

	private void ShowDetail(int position,String source){

		// Stays null when the source is neither "Net" nor "U1"; the detail view is still swapped
		// in below.
		String[] item = null;
		if(source.compareTo("Net")==0){
			item = listView_Net.getItem(position);
		}else if(source.compareTo("U1")==0){
			item = listView_U1.getItem(position);
		}
		if(item != null){
			// The texts are filled only for a five-element row; any other length keeps the texts
			// from the previous detail.
			if (item.length == 5){
				txt_date.setText(item[0]);
				txt_consum.setText("消費經\ufffd??: " + item[1] + " ???");
				txt_point.setText("?\ufffd\ufffd??\ufffd\ufffd?\ufffd數: " + item[2] );
				txt_tpoint.setText("結\ufffd?\ufffd\ufffd?\ufffd數: " +item[3] );
				txt_remark.setText(item[4]);
			}
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// These margins are raw pixels, unlike the dp-converted margins set in onCreate.
		lp.setMargins(15, 0, 15, 80);
		bonus_detail.setLayoutParams(lp);
		ll_listview.setBackground(null);
		// Removes the list view and its background so the detail view takes the whole container.
		ll_listview.removeAllViews();
		ll_listview.addView(bonus_detail);
		if(source.compareTo("Net") == 0){
			Mode = "Detail_Net";
		}else if(source.compareTo("U1") == 0){
			Mode = "Detail_U1";
		}
	}

	//定義adapter resource
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> list_item;

		public MyAdapter (Context context,
				ArrayList<HashMap<String, String>> list) {
			// Holds the given list itself rather than a copy, so later changes in place are shown
			// after notifyDataSetChanged.
			mInflater = LayoutInflater.from(context);
			list_item = list;
		}

		@Override
		public int getCount() {
			return list_item.size();
		}

		@Override
		public boolean isEnabled(int position) {
			//設定為不可按壓
			return false;
		}

		@Override
		public Object getItem(int position) {
			// No row data is available through getItem or getItemId; getView reads list_item
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row layout is inflated only when no recycled view is given; its seven text views
			// are cached in the tag and reused.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bonus_detail1, null);
				holder.txt_date = (TextView) convertView.findViewById(R.id.textView_bonus_detail_date);
				holder.txt_amount = (TextView) convertView.findViewById(R.id.textView_bonus_detail_amount);
				holder.txt_expfee = (TextView) convertView.findViewById(R.id.textView_bonus_detail_expfee);
				holder.txt_bonus_point = (TextView) convertView.findViewById(R.id.textView_bonus_detail_bonus_point);
				holder.txt_payfee = (TextView) convertView.findViewById(R.id.textView_bonus_detail_payfee);
				holder.txt_bonus_money = (TextView) convertView.findViewById(R.id.textView_bonus_detail_bonus_money);
				holder.txt_remark = (TextView) convertView.findViewById(R.id.textView_bonus_detail_remark);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// Net rows carry the Order_* keys that NetBounsTask writes, U1 rows the point log's keys.
			if (list_item.get(position).containsKey("PTL_DATE")){
				HashMap<String, String> row = list_item.get(position);
				holder.txt_date.setText(row.get("PTL_DATE") + " " + row.get("PTL_TIME"));
				holder.txt_amount.setText("消費金額: " + row.get("SL_AMT") + "元");
				holder.txt_expfee.setText("門　市: " + row.get("DEP_NAME"));
				holder.txt_bonus_point.setText("異動點數: " + row.get("PNT_CHG"));
				holder.txt_payfee.setText("點數餘額: " + row.get("PNT_NEW"));
				// Cleared because a recycled view may still hold a Net row's discount text.
				holder.txt_bonus_money.setText("");
				holder.txt_remark.setText(row.get("REMARK") + "\n");
				// Returns early so the Net fields below are not written over a point-log row.
				return convertView;
			}
			// A row without PTL_DATE is treated as a Net order. A missing key makes get() return
			// null, which string concatenation prints as "null".
			holder.txt_date.setText(list_item.get(position).get("Order_Time"));
			holder.txt_amount.setText("消費金額: " + list_item.get(position).get("Order_Good_Amount") + "元");
			holder.txt_expfee.setText("運　費: " + list_item.get(position).get("Order_Exp_Fee") + "元");
			holder.txt_bonus_point.setText("使用點數: " + list_item.get(position).get("Order_Bonus_Point"));
			holder.txt_payfee.setText("手續費: " + list_item.get(position).get("Order_Pay_Fee") + "元");
			holder.txt_bonus_money.setText("折抵金額: " + list_item.get(position).get("Order_Bonus_Money") + "元");
			holder.txt_remark.setText(list_item.get(position).get("Order_Status") + "\n");

			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView txt_date;
		public TextView txt_amount;
		public TextView txt_expfee;
		public TextView txt_bonus_point;
		public TextView txt_payfee;
		public TextView txt_bonus_money;
		public TextView txt_remark;
	}

	@Override
	protected void onDestroy() {
		// Dismissing before the activity is gone avoids leaking the dialog window.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}

		if (U1task != null && !U1task.isCancelled()) {
			// cancel(true) may interrupt the background work. onCancelled then runs instead of
			// onPostExecute, so neither task touches the views or the closed dbHelper afterwards.
			U1task.cancel(true);
		}
		if (Nettask != null) {
			Nettask.cancel(true);
		}

		if (dbHelper != null){
			// Closed last, after the tasks that read it have been cancelled.
			dbHelper.close();
		}
		super.onDestroy();
	}

	private class NetBounsTask extends AsyncTask<Void,Void,Void>{

		Context mcontext;
		/**
		 * Stays false unless the API call below returns true; only then does onPostExecute reload
		 * the rows from the database.
		 */
		boolean update_flag = false;
		boolean network_state_flag = true;

		public NetBounsTask(Context context){
			mcontext = context;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground.
			showProgressDialog("資料查詢中....");
		}

		@Override
		protected Void doInBackground(Void... params) {
			//將訂單資訊存入DB
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			// With no active network, or one that is not connected, the API call is skipped and
			// update_flag stays false.
			if ( mNetworkInfo != null )
			{
				if ( mNetworkInfo.isConnected()){
					network_state_flag = true;
				}else{
					network_state_flag = false;
				}
			}else{
				network_state_flag = false;
			}

			if (network_state_flag){
				SharedPreferences myPref = getSharedPreferences("login_data", MODE_PRIVATE);
				// Missing login values are sent as empty strings.
				String username = myPref.getString("帳號","");
				String password = myPref.getString("密碼","");
				String hashcode = myPref.getString("hashcode","");
				
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("account",username);
				data.put("hashcode", hashcode);
				data.put("password", password);
				update_flag = ECAPIService.getOrderListAPI(data, mcontext);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When offline or when the update failed, list_item_Net keeps its current rows, which
			// are empty on the first run, and the adapter is still rebuilt below.
			if (network_state_flag){
				if(update_flag){
					//取得目前點數並顯示
					SharedPreferences myPref = getSharedPreferences("login_data", MODE_PRIVATE);
					String bonus = myPref.getString("bonus","0");
					// Shown only while the Net tab is selected; a Net tab press reads it again.
					if (current_listviewData.compareTo("Net") == 0){
						// Runs only while the Net tab is selected, so the point total is not
						// changed while the U1 tab is shown.
						txt_mpoint.setText(bonus);
					}
					
					// A local DBAdapter, separate from the dbHelper field, is opened and closed
					// here, so this path does not depend on a U1 press having opened the database.
					DBAdapter dbHelper = new DBAdapter(mcontext);
					dbHelper.open();
					cursor = dbHelper.fetchAllBonusNetData();
					// The loop runs getCount() times, moving forward once per row; with 3 rows it
					// reads positions 0, 1 and 2, and with an empty cursor it does not run.
					cursor.moveToFirst();
					
					// Clears the list in place first, so a repeated run does not add duplicate
					// rows.
					list_item_Net.clear();
					
					for (int i=0;i<cursor.getCount();i++){
						HashMap<String, String> item = new HashMap<String,String>();
						item.put("Order_SN",cursor.getString(cursor.getColumnIndex("Order_SN")));
						item.put("Order_Time", cursor.getString(cursor.getColumnIndex("Order_Time")));
						item.put("Order_Status", cursor.getString(cursor.getColumnIndex("Order_Status")));
						item.put("Order_Exp_Fee", cursor.getString(cursor.getColumnIndex("Order_Exp_Fee")));
						item.put("Order_Pay_Fee", cursor.getString(cursor.getColumnIndex("Order_Pay_Fee")));
						item.put("Order_Good_Amount", cursor.getString(cursor.getColumnIndex("Order_Good_Amount")));
						item.put("Order_Bonus_Money", cursor.getString(cursor.getColumnIndex("Order_Bonus_Money")));
						item.put("Order_Bonus_Point", cursor.getString(cursor.getColumnIndex("Order_Bonus_Point")));
						list_item_Net.add(item);
						cursor.moveToNext();
					}	
					
					cursor.close();
					dbHelper.close();
				}
			}

			if (list_item_Net != null){
				// Replaces the adapter made in onCreate, so a later Net tab press shows this
				// refreshed list; the list shows it now only while the Net tab is selected.
				adapter_Net = new MyAdapter(BonusActivity.this, list_item_Net);
				if (current_listviewData.compareTo("Net") == 0){
					listview_bonus.setAdapter(adapter_Net);
				}
				adapter_Net.notifyDataSetChanged();
			}
			// Dismisses whichever dialog mLoadingDialog holds now; if a U1 press has replaced it
			// in the meantime, that newer dialog is the one closed.
			mLoadingDialog.dismiss();
		}
		
	}
	
	//處理網路查詢資料
	private class U1BounsTask extends AsyncTask<Void,Void,Void>{
		Uri xmlUri;
		/**
		 * Chooses the branch in onPostExecute; "U1" reloads the point log and "Net" rebuilds the
		 * Net adapter.
		 */
		String choice;
		public U1BounsTask(Uri uri,String selection){
			xmlUri = uri;
			choice = selection;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog("檢查?\ufffd\ufffd?\ufffd\ufffd");
		}

		@Override
		protected Void doInBackground(Void... params) {

			try{
				// The context is set before getAllU1Bonus is called. If an IOException is thrown,
				// it is printed and onPostExecute still runs, reading whatever the database
				// already holds.
				BonusAPIUtil.setContext(getApplicationContext());
				list_item_Net = BonusAPIUtil.getAllU1Bonus();
			}catch(IOException e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (choice.compareTo("U1") == 0){
				if (list_item_U1 != null){
					// Reads through the dbHelper field, which the click handler opened before
					// starting this task.
					cursor = dbHelper.fetchAllBonusU1Data();
					cursor.moveToFirst();
					list_item_U1.clear();
	
					for (int i=0;i<cursor.getCount();i++){
						HashMap<String, String> item = new HashMap<String,String>();
						item.put("PTL_DATE",cursor.getString(cursor.getColumnIndex("PTL_DATE")));
						item.put("PTL_TIME", cursor.getString(cursor.getColumnIndex("PTL_TIME")));
						item.put("SL_DATE", cursor.getString(cursor.getColumnIndex("SL_DATE")));
						item.put("DEP_NAME", cursor.getString(cursor.getColumnIndex("DEP_NAME")));
						item.put("PTL_TYPE", cursor.getString(cursor.getColumnIndex("PTL_TYPE")));
						item.put("SL_AMT", cursor.getString(cursor.getColumnIndex("SL_AMT")));
						item.put("PNT_CHG", cursor.getString(cursor.getColumnIndex("PNT_CHG")));
						item.put("PNT_NEW", cursor.getString(cursor.getColumnIndex("PNT_NEW")));
						item.put("REMARK", cursor.getString(cursor.getColumnIndex("REMARK")));
						list_item_U1.add(item);
						cursor.moveToNext();
					}
					cursor.close();
					// adapter_U1 wraps this same list object, so refilling it in place and
					// notifying is enough; no new adapter is needed.
					adapter_U1.notifyDataSetChanged();
				}
			}else if (choice.compareTo("Net") == 0){
				
			}
			if (list_item_Net != null && choice.compareTo("Net") == 0){
				adapter_Net = new MyAdapter(BonusActivity.this, list_item_Net);
				listview_bonus.setAdapter(adapter_Net);
				adapter_Net.notifyDataSetChanged();
			}
			// Unlike NetBounsTask, this writes txt_mpoint whatever tab is showing; missing values
			// show as empty text.
			SharedPreferences myPref = getSharedPreferences("member_point",MODE_PRIVATE);
			txt_mpoint.setText(myPref.getString("POINT", ""));
			txt_mpoint_ly.setText(myPref.getString("POINT_LY", ""));
			txt_mpoint_ty.setText(myPref.getString("POINT_TY", ""));
			mLoadingDialog.setTitle("完\ufffd??");
			mLoadingDialog.dismiss();
		}
	}
}
