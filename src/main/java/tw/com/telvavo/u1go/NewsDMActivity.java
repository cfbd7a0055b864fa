/*
 * Shows the pages of one DM record, chosen by the "rowid" extra, in a ViewFlipper. If the record's
 * images are already on the device (isDownload 1), onCreate starts MyImageLoader on the folder
 * named by DMPicNameUrl. If isDownload is 0, it starts MyImageDownLoader, which calls
 * WebServiceUtil.downloadDMZipImage, rereads the row on success and then starts the loader. The
 * loader decodes the page files into parallel ImageView and Bitmap lists off the UI thread and
 * passes them, with the flipper and counter view, to ScaleViewFlipper. A progress dialog covers
 * each task, and flings on the activity turn pages and update the "n/total" counter.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewsDMActivity extends Activity implements 
GestureDetector.OnGestureListener{
	
	//layout按鈕物件
	Button btn_back,btn_backtofirst;

	// viewflipper,image的陣列以及暫時用來保存的物件
	ViewFlipper image_flip;
	TextView title,image_number;
	
	// 目前圖片以及總圖數
	int current_image = 0, total_image = 0;

	//viewflipper的設定
	public int count = 0;
	/**
	 * Minimum horizontal travel, in pixels, for a fling to turn a page: a 60-pixel swipe turns it
	 * and a 40-pixel swipe does not.
	 */
	final int FLIPPER_DISTANCE = 50;
	GestureDetector gestureDetector;
	Animation[] animations = new Animation[4];
	
	// 從前一頁取得的資料
	int rowid;
	private DBAdapter dbHelper;
	private Cursor cursor;
	File data_directory;


	// 用來做自轉換圖片
	private float touchDownX;
	private float touchUpX;
	/**
	 * Index i of image_DM shows bitmap i of bitmap_DM. LoadDMImage clears and refills both lists,
	 * and onFling reads bitmap_DM by the 0-based page index.
	 */
	ArrayList<ImageView> image_DM = new ArrayList<ImageView>();
	ArrayList<Bitmap> bitmap_DM = new ArrayList<Bitmap>();

	// DM图片下载
	ProgressDialog mLoadingDialog;

	// 自動播放圖片
	ChangeImageTask ImageTask;
	Timer imageTimer = null;

	//Context用來讀取本機圖片檔案用的
	Context mcontext;	

	ScaleViewFlipper scaleViewFlipper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_dm);
		
		btn_back=(Button)findViewById(R.id.btn_NewsDMBack);
		btn_back.setOnClickListener(btnDoListener);
		
		btn_backtofirst=(Button)findViewById(R.id.btn_NewsDMBackToFirst);
		btn_backtofirst.setOnClickListener(btnDoListener);
		
		image_number = (TextView) findViewById(R.id.textView_news_DMimageNum);
		title = (TextView) findViewById(R.id.textView_NewsDMName);
		image_flip = (ViewFlipper) findViewById(R.id.viewFlipper_news_DM);
		// Context用來讀取本機圖片檔案用的
		mcontext = this.getApplicationContext();
		// This activity is the listener, and only onFling acts on the gestures.
		gestureDetector=new GestureDetector(mcontext,this);
		
		// 從前一頁取得的資料
		
		rowid = getIntent().getIntExtra("rowid", 0);
		// =========DB連動=====================
		dbHelper = new DBAdapter(this);
		dbHelper.open();
		// A negative rowid skips the database read entirely, so no task runs and the flipper stays
		// empty.
		if(rowid>=0)
		{
		cursor = dbHelper.fetchDMData(rowid);
		cursor.moveToFirst();
		String DMPicName = cursor.getString(cursor.getColumnIndex("DMPicName"));
		int NumOfDM = cursor.getInt(cursor
						.getColumnIndex("NumOfDM"));
		int isDownload = cursor.getInt(cursor
				.getColumnIndex("isDownload"));
		
		// The marker "fail" means the record has no images, so neither task starts.
		if(DMPicName.compareTo("fail")!=0)
		{
		 //解壓縮已完成 之後直接讀取手機檔案
			if (isDownload == 1) {
				try {
					String data_path = cursor.getString(cursor
							.getColumnIndex("DMPicNameUrl"));
					// Page files are looked up under files/<DMPicNameUrl>.
					data_directory = new File(mcontext.getFilesDir(), data_path);
					MyImageLoader imgLoader = new MyImageLoader(DMPicName,
							NumOfDM);
					imgLoader.execute();
				} catch (Exception e) {
					Log.e("TAG_Error", e.toString());
				}
			}
		//解壓縮尚未完成 之後下載壓縮檔且解壓縮
		else 
		{
			try {
				// Only 0 starts a download; any other value besides 1 loads nothing.
				if(isDownload==0)
				{
					MyImageDownLoader imgDownLoader=new MyImageDownLoader(rowid);
					imgDownLoader.execute();
				}
			} catch (Exception e) {
				Log.e("TAG_Error", e.toString());
			}
		}
		}
		// Both tasks received their values through constructors, so the cursor can be closed while
		// they run.
		cursor.close();
		}
		
		}
	
    /**
     * Does no background work. onPostExecute runs on the UI thread, advances one page with the
     * push-left animations and wraps the counter: with 3 pages, the page after 3 is 1.
     */
    private class ChangeImageTask extends AsyncTask<Void, Void, Void> {

		public ChangeImageTask() {

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... unused) {
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			image_flip.setInAnimation(AnimationUtils.loadAnimation(
					NewsDMActivity.this, R.anim.push_left_in));
			image_flip.setOutAnimation(AnimationUtils.loadAnimation(
					NewsDMActivity.this, R.anim.push_left_out));
			image_flip.showNext();
			current_image++;
			if (current_image > total_image) {
				current_image = 1;
			}
			image_number.setText(String.valueOf(current_image) + "/"
					+ String.valueOf(total_image));
		}
    }
    
	/**
	 * TimerTask.run runs on the timer's thread, so it only starts a ChangeImageTask, whose
	 * onPostExecute makes the view changes on the UI thread.
	 */
	public class timerTask extends TimerTask {

		@Override
		public void run() {
			ImageTask = new ChangeImageTask();
			ImageTask.execute();
		}
	}
    
	/**
	 * Looks for DMPicName_i.png for i from 0 to NumOfDM-1; for example, name "dm" with a count of
	 * 3 gives dm_0.png, dm_1.png and dm_2.png. Files that are absent are skipped, so the lists can
	 * end up shorter than NumOfDM.
	 */
	private void LoadDMImage(String DMPicName, int NumOfDM) {
		// 暫時先清除先前圖片
		if (image_DM.size() > 0)
			image_DM.clear();
		if (bitmap_DM.size() > 0)
			bitmap_DM.clear();
		for (int i = 0; i < NumOfDM; i++) {
			File imageFile = new File(data_directory, DMPicName + "_"
					+ String.valueOf(i) + ".png");
			if (imageFile.exists()== true) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
				// 存入其中的圖檔
				ImageView newimage = new ImageView(this);
				newimage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				newimage.setImageBitmap(bitmap);
				newimage.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); /* 要加layout */
				// 缺少的檔案會被略過，所以依序加到最後面
				image_DM.add(newimage);
				bitmap_DM.add(bitmap);
				Log.d("TAG","Load image: "+imageFile.getName() +" index:"+String.valueOf(i));
			}
		}
	}
	
	public class MyImageLoader extends AsyncTask<Void, Void, Void> {

		private String DMPicName;
		private int NumOfDM;

		public MyImageLoader(String DMPicName, int NumOfDM) {
			this.DMPicName = DMPicName;
			this.NumOfDM = NumOfDM;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog("載入DM中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			LoadDMImage(DMPicName, NumOfDM);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// ScaleViewFlipper is built only when at least one page was decoded. The progress
			// dialog is dismissed either way.
			if (image_DM.size() > 0)
				scaleViewFlipper = new ScaleViewFlipper(image_flip,
						image_number, NewsDMActivity.this, bitmap_DM, image_DM);

			mLoadingDialog.dismiss();
		}
	}
	
	
	public class MyImageDownLoader extends AsyncTask<Void, Void, Void> {

		/* 產生一個新的任務，並且紀錄要下載的rowid */
		private int rowid = -1;
		/**
		 * Result of the download, set in doInBackground and read in onPostExecute. It stays false
		 * when rowid is negative.
		 */
		private boolean download_Flag = false;

		public MyImageDownLoader(int rowid) {
			this.rowid = rowid;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog("下載DM中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (rowid >= 0)
				download_Flag = WebServiceUtil.downloadDMZipImage(rowid,
						NewsDMActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mLoadingDialog.dismiss();
			// 如果下載成功,則進行顯示圖片的動作
			if (download_Flag) {
				// onCreate read the row before the download, so the adapter is reopened and the
				// name, page count and folder are read again before the loader starts.
				dbHelper.close();
				dbHelper = new DBAdapter(NewsDMActivity.this);
				dbHelper.open();
				cursor = dbHelper.fetchDMData(rowid);
				cursor.moveToFirst();

				String DMPicName = cursor.getString(cursor
						.getColumnIndex("DMPicName"));

				int NumOfDM = cursor.getInt(cursor
						.getColumnIndex("NumOfDM"));
				String data_path = cursor.getString(cursor
						.getColumnIndex("DMPicNameUrl"));
				cursor.close();
				data_directory=new File(mcontext.getFilesDir(),data_path);
				MyImageLoader imgLoader = new MyImageLoader(DMPicName, NumOfDM);
				imgLoader.execute();

			}
		}
	}
	
	/**
	 * Each call creates a new dialog and stores it in mLoadingDialog. The download task dismisses
	 * its own dialog before the loader's onPreExecute opens the next one. The dialog cannot be
	 * cancelled, so the user waits for the task to finish.
	 */
	private void showProgressDialog(String content) {
		mLoadingDialog = new ProgressDialog(this /* need Activity */, R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		// 設定Progress的Style
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 設定Dialog是否可以被取消
		mLoadingDialog.setCancelable(false);
		// show出來
		mLoadingDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Stops any pending auto-advance, closes the database and dismisses a dialog that is still
		// showing, since a dialog left open when the activity is destroyed leaks its window.
		if (ImageTask != null && ImageTask.isCancelled() == false)
			ImageTask.cancel(true);
		if (imageTimer != null)
			imageTimer.cancel();
		if (dbHelper != null)
			dbHelper.close();
		if (mLoadingDialog != null && mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
		super.onDestroy();
	}
	
	/*
	 * 按鈕監聽器
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back returns RESULT_CANCELED and home returns RESULT_OK; the caller uses this code
			// to decide where to go next.
			if (v.getId() == R.id.btn_NewsDMBack) {
				// 用setResult的方式寫入resultcode 即可回到指定的activity
				setResult(RESULT_CANCELED);
				finish();
			} else if (v.getId() == R.id.btn_NewsDMBackToFirst) {
				// 直接回到首頁
				setResult(RESULT_OK);
				finish();
			}
		}
	};
	
	//viewflipper的使用方法--------
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A finger moving left by more than FLIPPER_DISTANCE shows the previous page, and moving
		// right shows the next. The count wraps both ways; with 4 pages, going back from 1 gives
		// 4. bitmap_DM is 0-based, hence current_image - 1. The count starts from the page the
		// flipper shows, as ScaleViewFlipper's swipes turn it too; with no pages there is none.
		current_image = image_flip.getDisplayedChild() + 1;
		total_image = image_flip.getChildCount();
		if (total_image == 0)
			return false;
		if (e1.getX() - e2.getX() > FLIPPER_DISTANCE) {
			image_flip.setInAnimation(animations[0]);
			image_flip.setOutAnimation(animations[1]);
			image_flip.showPrevious();
			current_image--;
			if (current_image == 0)
				current_image = total_image;
			image_number.setText(String.valueOf(current_image) + "/"
					+ String.valueOf(total_image));
			((ImageView) image_flip.getCurrentView())
					.setImageBitmap(bitmap_DM.get(current_image - 1));
			return true;
		} else if (e2.getX() - e1.getX() > FLIPPER_DISTANCE) {
			image_flip.setInAnimation(animations[2]);
			image_flip.setOutAnimation(animations[3]);
			image_flip.showNext();
			current_image++;
			if (current_image > total_image)
				current_image = 1;
			image_number.setText(String.valueOf(current_image) + "/"
					+ String.valueOf(total_image));
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent receives only touches that no child view consumed; they are passed
		// to the detector, which calls onFling.
		return gestureDetector.onTouchEvent(event);
	}
	//--------------------
}
