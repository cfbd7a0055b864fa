/*
 * Shows the coupons whose isAddFavor flag is 1, loaded through DBAdapter into list_item, a list of
 * per-row HashMaps that the activity and MyAdapter share by reference, so makeFavoredData refills
 * it in place and the adapter is then refreshed or reset. listViewMode switches the screen between
 * two states. In Normal, each row offers delete and share buttons and a tap opens
 * MyFavorDetailActivity. In Edit, entered by a long press, rows show checkboxes and btn_myfavorDel
 * flags every ticked row at once. Removal only writes isAddFavor = 0 and reloads. Thumbnails come
 * from files under the app's U1 directory through MyImageLoader and an in-memory cache, and
 * Facebook sharing runs through a UiLifecycleHelper that the lifecycle callbacks forward to.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MyFavorActivity extends Activity implements DialogInterface.OnClickListener {

	private static final String Favor_data_path = "U1";
	/**
	 * Directory under getFilesDir() named by Favor_data_path; image file names stored in the rows
	 * are resolved against it both when thumbnails load and when DeleteCardImage removes files.
	 */
	private File Favordata_directory;
	
	private UiLifecycleHelper uiHelper;


	private MyAdapter myfavorAdapter;
	AlertDialog.Builder bluetoothDialog;
	Dialog dialog;
	/**
	 * Row maps shared with MyAdapter; keys mirror table columns plus checkStatus, the Boolean an
	 * Edit-mode checkbox writes to. It is cleared and refilled, never replaced, so the adapter
	 * keeps seeing the same object.
	 */
	ArrayList<HashMap<String, Object>> list_item = new ArrayList<HashMap<String,Object>>();
	
	Button btn_back;
	Button btn_del;
	ListView list_myfavor;
	LinearLayout editModeLayout;
	/**
	 * Only "Normal" and "Edit" are handled; the back button, the back key and getView each test
	 * for these two strings.
	 */
	String listViewMode = "Normal";
	BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Decoded thumbnails keyed by file name, filled by MyImageLoader and kept for the activity's
	 * lifetime.
	 */
	HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	
	private static final String[] storeLogo = 
		{"",
		 "",
		 "",
		 "",
		 "",
		 "",
		 "",
		 ""
		};
	private static final Boolean[] storeExpired = 
	{true,
	 false,
	 true,
	 false,
	 false,
	 true,
	 true,
	 false
	};
	private static final String[] storeTitle = 
	{"伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	 "伯朗咖啡拿鐵第二杯8折",
	};
	private static final String[] storeSubTitle = 
	{"伯朗咖啡館",
	 "伯朗咖啡館",
	 "伯朗咖啡館",
	 "伯朗咖啡館",
	 "伯朗咖啡館",
	 "伯朗咖啡館",
	 "伯朗咖啡館",
	 "伯朗咖啡館"
	};
	private static final String[] storeTime = 
	{"2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31",
	 "2014/05/01~2014/05/31"
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favor);
		
		//取得快取圖片的資料夾
        Favordata_directory = new File(getApplicationContext().getFilesDir(), Favor_data_path);
		// Created up front so later File lookups resolve against an existing directory.
		if (!Favordata_directory.exists()) {
			Favordata_directory.mkdirs();
		}
        btn_back = (Button) findViewById(R.id.btn_MyFavor_Back);
        btn_back.setOnClickListener(btnDoListener);
        
        btn_del = (Button) findViewById(R.id.btn_myfavorDel);
        btn_del.setOnClickListener(btnDoListener);
        list_myfavor = (ListView) findViewById(R.id.listView_MyFavor);
        editModeLayout = (LinearLayout) findViewById(R.id.linearLayout_myfavorEditMode);
        
        // Fills list_item before the adapter is built on it.
        makeFavoredData();
        
        myfavorAdapter = new MyAdapter(this,list_item);
        //setting listview height
        ChangeLayoutHeight(0);
        //set listview adapter
        list_myfavor.setAdapter(myfavorAdapter);
        list_myfavor.setOnItemClickListener(ItemDoListener);
        list_myfavor.setOnItemLongClickListener(listviewlistener_LongClick);
        
        //facebook stuff
        uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);
    }
    
    private View.OnClickListener btnDoListener = new View.OnClickListener(){
    	  @Override
    	  public void onClick(View v) {
    		  // The back button acts like the back key: in Normal it closes the screen; in Edit it
    		  // collapses the edit bar, returns to Normal, rebinds rows so checkboxes give way to
    		  // buttons, and restores the item taps that the long press cleared.
    		  if(v.getId() == R.id.btn_MyFavor_Back) {
    			  if(listViewMode.compareTo("Normal")==0){
    				  finish();
    			  }
    			  if(listViewMode.compareTo("Edit")==0){
    				ChangeLayoutHeight(0);
    				listViewMode = "Normal";
    			    
      			    myfavorAdapter.notifyDataSetChanged();
      			    list_myfavor.setOnItemClickListener(ItemDoListener);
    			  }
    		  } else if (v.getId() == R.id.btn_myfavorDel){
    			  //delete selected items from favor
    			  DBAdapter dbHelper = new DBAdapter(MyFavorActivity.this);
    			  // Ticked rows are only flagged isAddFavor = 0, not deleted, so they stay in the
    			  // table and drop out of the next makeFavoredData query. The mode stays Edit
    			  // afterwards.
    			  dbHelper.open();
    			  // Reads checkStatus from each row map rather than from the checkboxes, because
    			  // recycled views exist only for the visible rows.
    			  for(int i=0;i<list_item.size();i++){
    				  if((Boolean)(list_item.get(i).get("checkStatus"))){
    					  //mark as not favored in database
    					  int del_rowid = (Integer)list_item.get(i).get("rowid");
    					  HashMap<String, Object> item = new HashMap<String, Object>();
    					  item.put("isAddFavor", 0);
    					  dbHelper.updateU1Data(del_rowid, item);
    				  }
    			  }
    			  dbHelper.close();
    			  // Reloading resets every checkStatus to false and drops the flagged rows;
    			  // setAdapter rebinds the list to the refilled data.
    			  makeFavoredData();
    			  list_myfavor.setAdapter(myfavorAdapter);
    		  }
    	  }
    };
    /**
     * Deletes the pic, thumbnail and snPic files named by the row fetchFavorData returns for the
     * given value, skipping null columns and files already gone; the value is passed to DBAdapter
     * as is, with no mapping from list position to rowid here.
     */
    private void DeleteCardImage(int position){
    	//delete related images
    	DBAdapter dbHelper = new DBAdapter(MyFavorActivity.this);
    	dbHelper.open();
		Cursor cursor = dbHelper.fetchFavorData(position);
		// Only the first row is read, and the column getters below assume the query returned at
		// least one.
		cursor.moveToFirst();
		if(cursor.getString(cursor.getColumnIndex("pic")) != null){
			String del_image = cursor.getString(cursor.getColumnIndex("pic"));
			File del = new File(Favordata_directory, del_image);
			if(del.exists()){
				del.delete();
			}
		}
		if(cursor.getString(cursor.getColumnIndex("thumbnail")) != null){
			String del_image = cursor.getString(cursor.getColumnIndex("thumbnail"));
			File del = new File(Favordata_directory, del_image);
			if(del.exists()){
				del.delete();
			}
		}
		if(cursor.getString(cursor.getColumnIndex("snPic")) != null){
			String del_image = cursor.getString(cursor.getColumnIndex("snPic"));
			File del = new File(Favordata_directory, del_image);
			if(del.exists()){
				del.delete();
			}
		}
    }
  private AdapterView.OnItemLongClickListener listviewlistener_LongClick = new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
    	  //change layout size
    	  if(listViewMode.compareTo("Normal")==0){
    		  // A long press in Normal opens a 60 dp edit bar, switches to Edit, clears item taps
    		  // so tapping a row no longer opens details, and rebinds rows to show checkboxes; in
    		  // Edit it changes nothing.
    		  ChangeLayoutHeight(60);
    		  listViewMode = "Edit";
    		  list_myfavor.setOnItemClickListener(null);
    		  myfavorAdapter.notifyDataSetChanged();
    	  }
    	// Returning false leaves the press unconsumed, so a click can follow on release; with the
    	// item listener already cleared, that click opens nothing.
    	return false;
      }
  };
  private AdapterView.OnItemClickListener ItemDoListener =  new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View v, int position,
              long id) {
          // Rows with isUsed == 1 ignore taps; others open MyFavorDetailActivity with the row's
          // _id as "rowid". The 101 result arrives in onActivityResult, which only forwards to the
          // Facebook helper, and onResume reloads the list on return.
          if((Integer)list_item.get(position).get("isUsed") != 1){
        	  Intent it_u1 = new Intent(MyFavorActivity.this, MyFavorDetailActivity.class);
              it_u1.putExtra("rowid", (Integer)list_item.get(position).get("rowid"));
              startActivityForResult(it_u1, 101);
          }
      }
  };
    
    
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent it) {
    	 //handle Facebook stuff
    	 uiHelper.onActivityResult(requestCode, resultCode, it, new FacebookDialog.Callback() {
    	        @Override
    	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
    	        	Log.e("Activity", String.format("Error: %s", error.toString()));
    	        }

    	        @Override
    	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
    	        	Log.i("Activity", "Success!");
    	        }
    	      });
    }
    @Override
  	public void onRestart(){ 
  		super.onRestart();   
        // Checked on each restart rather than on create, so the prompt appears when the user
        // returns to this screen with Bluetooth off; devices with no adapter skip it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            dialog = new Dialog(MyFavorActivity.this, R.style.MyDialog);
            // Not cancelable, so only its two buttons close it, and the cancel button closes the
            // whole screen.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.mydialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.NO_GRAVITY);
            
            //set size
            WindowManager m = getWindowManager();
            Display d = m.getDefaultDisplay();

            Point size = new Point();
            d.getSize(size);

            // Sizes the dialog from the display: on a 1080 x 1920 screen it becomes 972 wide and
            // 576 high, drawn at 75% opacity.
            lp.height = (int) (size.y * 0.3);
            lp.width = (int) (size.x * 0.9);
            lp.alpha = 0.75f;//透明度重要*
            
            TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview);
            txt_dialog.setText("偵測到藍芽設定未開啟!!是否要開啟?點選放棄將離開本頁面");
            
            Button btn_dialog_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Re-checked because Bluetooth may have been turned on while the dialog was
					// open.
					if(!mBluetoothAdapter.isEnabled()){
						mBluetoothAdapter.enable();
					}
			    	dialog.cancel();
				}
			});
            Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
            dialog.show();
        }
    }
       
    @Override
    public void onClick(DialogInterface arg0, int which) {
        // Positive turns Bluetooth on if it is still off, and negative closes this screen.
        if(which==DialogInterface.BUTTON_POSITIVE){
        	if(!mBluetoothAdapter.isEnabled()){
        		mBluetoothAdapter.enable();
        	}
        }
        else if(which==DialogInterface.BUTTON_NEGATIVE){
    		finish();
        }
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        boolean handled = false;    
        // The back key follows the same two-mode rule as the back button and is reported handled,
        // so the default back action does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
    	  if(listViewMode.compareTo("Normal")==0){
    		  finish();
    	  }
    	  if(listViewMode.compareTo("Edit")==0){
    		ChangeLayoutHeight(0);
    		listViewMode = "Normal";
    	    
  			myfavorAdapter.notifyDataSetChanged();
  			list_myfavor.setOnItemClickListener(ItemDoListener);
    	  }
            handled = true;    
        } else {    
            handled = super.onKeyDown(keyCode, event);    
        }    
        return handled;    
    }
    /**
     * Converts cheight from dp to pixels and uses it both as the edit bar's height and as the
     * list's bottom margin, so the list ends where the bar begins; at density 2.0, 60 dp gives 120
     * px. The list gets fresh match-parent FrameLayout params on each call.
     */
    private void ChangeLayoutHeight(int cheight){
    	//setting listview height    	
    	ViewGroup.LayoutParams params = editModeLayout.getLayoutParams();
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cheight, getResources().getDisplayMetrics());
		params.height = height;
		
		//show custom layout
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, height);
		list_myfavor.setLayoutParams(lp);
    }
    /**
     * Flags one row as no longer favored by its stored rowid, then reloads and rebinds; the
     * confirm button of showMyDialog calls it.
     */
    private void removeFromFavor(int position){
    	DBAdapter dbHelper = new DBAdapter(MyFavorActivity.this);
	    dbHelper.open();
	    
	    //mark as not favored in database
	    int del_rowid = (Integer)list_item.get(position).get("rowid");
	    HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("isAddFavor", 0);
		dbHelper.updateU1Data(del_rowid, item);
		dbHelper.close();
	    makeFavoredData();
	    list_myfavor.setAdapter(myfavorAdapter);
    }
    /**
     * Builds a Facebook link share from the row: title as name, start and end day joined by "~" as
     * caption, thumbnailUrl as picture and content as description. The pending call is tracked so
     * its result reaches onActivityResult.
     */
    private void shareToFb(int position){
    	//share to fb here
  	 String url = "http://203.0.113.10/apps/u1go/index.html";
	String name = (String)list_item.get(position).get("title");
	String caption = (String)list_item.get(position).get("start_day") + "~" + (String)list_item.get(position).get("end_day");
	String imgUrl = (String)list_item.get(position).get("thumbnailUrl");
	String description = (String)list_item.get(position).get("content");
  	        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
  			.setLink(url)
  			.setCaption(caption)
  			.setPicture(imgUrl)
  			.setName(name)
  			.setDescription(description)
  	        .build();
  	        uiHelper.trackPendingDialogCall(shareDialog.present());
    }
    /**
     * Confirmation dialog sized like the Bluetooth prompt; confirm removes the row at the given
     * position and cancel just closes. The dialog field is overwritten, so it refers to whichever
     * dialog was shown last.
     */
    private void showMyDialog(String content, final int position){
    	dialog = new Dialog(MyFavorActivity.this, R.style.MyDialog);
    	dialog.setCancelable(false);
    	dialog.setContentView(R.layout.mydialog);
    	Window dialogWindow = dialog.getWindow();
    	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    	dialogWindow.setGravity(Gravity.NO_GRAVITY);
    	
    	//set size
    	WindowManager m = getWindowManager();
    	Display d = m.getDefaultDisplay();
    	
    	Point size = new Point();
    	d.getSize(size);
    	
    	lp.height = (int) (size.y * 0.3);
    	lp.width = (int) (size.x * 0.9);
    	lp.alpha = 0.75f;//透明度重要*
    	
    	TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview);
    	txt_dialog.setText(content);
    	
    	Button btn_dialog_ok = (Button) dialog.findViewById(R.id.dialog_btn_ok);
    	btn_dialog_ok.setText("確定");
    	btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			dialog.cancel();
    			removeFromFavor(position);
    		}
    	});
    	Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
    	btn_dialog_cancel.setText("取消");
    	btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.cancel();
    		}
    	});
    	dialog.show();
    }
    /**
     * Fixes the row position at the moment getView binds it; one class serves both row buttons and
     * picks the action by view id. Rows are rebound with new listeners whenever list_item is
     * rebuilt.
     */
    class ItemButton_Click implements View.OnClickListener{
	    private int position;
	    ItemButton_Click(int pos){
	        position = pos;
	    }
	    @Override
	    public void onClick(View v) {
	    	if (v.getId() == R.id.btn_myfavorDel){
	    		showMyDialog("確定要從我的最愛移除?", position);
	    	} else if (v.getId() == R.id.btn_myfavorShare){
	    		shareToFb(position);
	    	}
	    }
	}
    /**
     * Copies the checkbox state into the row map at click time, which is where getView and the
     * batch delete read it.
     */
    class ItemCheckBox implements View.OnClickListener{
	    int position;
	    ItemCheckBox(int pos){
	    	position = pos;
	    }
	    @Override
		public void onClick(View arg0) {
			boolean isChecked = ((CheckBox)arg0).isChecked();
			list_item.get(position).put("checkStatus", isChecked);
		}
	}
	
	/**
	 * Binds rows of the same list_item the activity holds; getItem and getItemId return
	 * placeholders, so listeners read list_item by position instead.
	 */
	public class MyAdapter extends BaseAdapter{
	    private LayoutInflater  mInflater; 
	    private ArrayList<HashMap<String, Object>>list_item;
	    public MyAdapter(Context context, ArrayList<HashMap<String, Object>> list1){
	        this.mInflater = LayoutInflater.from(context);
	        this.list_item  = list1;
	    }
	    @Override
	    public int getCount() {
	        return list_item.size(); //return listdata size
	    }
	    @Override
	    public Object getItem(int arg0) {
	        return null;
	    }
	    @Override
	    public long getItemId(int arg0) {
	        return 0;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	        // Inflates only when no recycled view is given and stores the looked-up views in a
	        // ViewHolder tag; recycled rows reuse it, so the fields below are set on every bind to
	        // replace the previous row's state.
	        if(convertView == null){       
	         holder = new ViewHolder();    
	         convertView = mInflater.inflate(R.layout.mylistview_favor, null);
	         holder.store_logo = (ImageView) convertView.findViewById(R.id.imageView_myfavor);
	         holder.store_expired = (ImageView) convertView.findViewById(R.id.imageView_myfavor_expired);
	         holder.store_title = (TextView) convertView.findViewById(R.id.list_text_myfavorTitle);
	         holder.store_subtitle = (TextView) convertView.findViewById(R.id.list_text_myfavorsubTitle);
	         holder.store_time = (TextView) convertView.findViewById(R.id.list_text_myfavorTime);
	         //edit mode
	         holder.checkbox_del = (CheckBox) convertView.findViewById(R.id.checkBox1_myfavor);
	         //normal mode
	         holder.btn_del = (Button) convertView.findViewById(R.id.btn_myfavorDel);
	         holder.btn_share = (Button) convertView.findViewById(R.id.btn_myfavorShare);
	         convertView.setTag(holder);   
	        }else{    
	         holder = (ViewHolder)convertView.getTag();
	        }

	        //set line background color
	        if((position%2)==1){
	        	convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg));
	        }
	        else {
	        	convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg1));
	        }

	        //set checkbox
	        holder.checkbox_del.setChecked((Boolean)list_item.get(position).get("checkStatus"));
        	// Listeners are replaced on each bind so a recycled checkbox writes to the row it now
        	// shows.
        	holder.checkbox_del.setOnClickListener(new ItemCheckBox(position));
        	//set expired picture is used
        	if((Integer)list_item.get(position).get("isUsed") == 1){
        		holder.store_expired.setImageResource(R.drawable.pic_used);
        		holder.store_expired.setVisibility(View.VISIBLE);
        	} else {
        		holder.store_expired.setVisibility(View.INVISIBLE);
        	}

	        //load thumbnail image from internal storage
	        if (holder.store_logo != null) {
	            //ExecuteAsyncTask AsyncTask<Void,Void,Void>
	        	holder.loader = new MyImageLoader(list_item.get(position), holder.store_logo, Favordata_directory);
	        	holder.loader.execute();
	        }
	        holder.store_title.setText((String)list_item.get(position).get("title"));
	        // Selecting the view is what lets a marquee set in the layout scroll long text.
	        holder.store_title.setSelected(true);
	        holder.store_subtitle.setText((String)list_item.get(position).get("StoreName"));
	        holder.store_subtitle.setSelected(true);
	        String period = (String)list_item.get(position).get("start_day") + "~" + (String)list_item.get(position).get("end_day");
	        holder.store_time.setText(period);
	        
	        holder.btn_share.setOnClickListener(new ItemButton_Click(position));
    		holder.btn_del.setOnClickListener(new ItemButton_Click(position));
	        
	        // Normal shows the share and delete buttons, Edit shows only the checkbox;
	        // notifyDataSetChanged after a mode switch reruns this for the visible rows.
	        if(listViewMode.compareTo("Normal")==0){
	        	holder.checkbox_del.setVisibility(View.GONE);
	        	holder.btn_del.setVisibility(View.VISIBLE);
	        	holder.btn_share.setVisibility(View.VISIBLE);
		    }
	        else if(listViewMode.compareTo("Edit")==0){
	        	holder.checkbox_del.setVisibility(View.VISIBLE);
	        	holder.btn_del.setVisibility(View.GONE);
	        	holder.btn_share.setVisibility(View.GONE);
		    }
	        
	        return convertView;
	    }
	}
	
	/**
	 * Cached child views of one row, stored as its tag; loader holds the MyImageLoader last
	 * started for that row.
	 */
	public final class ViewHolder{
		public ImageView store_logo;
		public ImageView store_expired;
		public TextView store_title;
		public TextView store_subtitle;
		public TextView store_time;
		public MyImageLoader loader;
		
		public CheckBox checkbox_del;
		public Button btn_del;
		public Button btn_share;
	}
	
	/**
	 * Unlike makeFavoredData, this loads every row from fetchAllFavorData with no isAddFavor filter and
	 * stores no thumbnailUrl, so a list built here gives shareToFb a null picture URL.
	 */
	public void makeData(){
		DBAdapter dbHelper = new DBAdapter(MyFavorActivity.this);
	 	dbHelper.open();
	 	Cursor cursor = dbHelper.fetchAllFavorData();
	 	// The loop is bounded by getCount, so an empty result adds nothing.
	 	cursor.moveToFirst();
	 	list_item.clear();
	 	for(int i=0;i<cursor.getCount();i++){
	 		HashMap<String, Object> item = new HashMap<String, Object>();
	 		item.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
			item.put("title", cursor.getString(cursor.getColumnIndex("title")));
			item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
	        item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
	        item.put("content", cursor.getString(cursor.getColumnIndex("content")));
	        item.put("pic", cursor.getString(cursor.getColumnIndex("pic")));
	        item.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
	        item.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
	        item.put("snPic", cursor.getString(cursor.getColumnIndex("snPic")));
	        item.put("StoreName", cursor.getString(cursor.getColumnIndex("StoreName")));
	        item.put("StoreNum", cursor.getString(cursor.getColumnIndex("StoreNum")));
	        item.put("isAddFavor", cursor.getInt(cursor.getColumnIndex("isAddFavor")));
	        item.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));
	        item.put("checkStatus", false);
	        
	        list_item.add(item);
	        cursor.moveToNext();
	 	}
	 	dbHelper.close();
	}
	/**
	 * Rebuilds list_item in place from rows whose isAddFavor is 1, each with checkStatus false;
	 * callers must notify or reset the adapter afterwards to redraw, and an empty result leaves
	 * the list empty.
	 */
	public void makeFavoredData(){
		DBAdapter dbHelper = new DBAdapter(MyFavorActivity.this);
	 	dbHelper.open();
	 	int isAddFavor = 1;//fetch data if isAddFavor = 1;
	 	Cursor cursor = dbHelper.fetchU1DatabyisAddFavor(isAddFavor);
	 	cursor.moveToFirst();
	 	list_item.clear();
	 	for(int i=0;i<cursor.getCount();i++){
	 		HashMap<String, Object> item = new HashMap<String, Object>();
	 		item.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
			item.put("title", cursor.getString(cursor.getColumnIndex("title")));
			item.put("start_day", cursor.getString(cursor.getColumnIndex("start_day")));
	        item.put("end_day", cursor.getString(cursor.getColumnIndex("end_day")));
	        item.put("content", cursor.getString(cursor.getColumnIndex("content")));
	        item.put("pic", cursor.getString(cursor.getColumnIndex("pic")));
	        item.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
	        item.put("thumbnailUrl", cursor.getString(cursor.getColumnIndex("thumbnailUrl")));//store thumbnail url for sharing to fb
	        item.put("serialnumber", cursor.getString(cursor.getColumnIndex("serialnumber")));
	        item.put("snPic", cursor.getString(cursor.getColumnIndex("snPic")));
	        item.put("StoreName", cursor.getString(cursor.getColumnIndex("StoreName")));
	        item.put("StoreNum", cursor.getString(cursor.getColumnIndex("StoreNum")));
	        item.put("isAddFavor", cursor.getInt(cursor.getColumnIndex("isAddFavor")));
	        item.put("isUsed", cursor.getInt(cursor.getColumnIndex("isUsed")));
	        item.put("checkStatus", false);
	        
	        list_item.add(item);
	        cursor.moveToNext();
	 	}
	 	cursor.close();
	 	dbHelper.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Reloads on every resume so flags changed on the detail screen show up; the adapter is
		// notified because the list object was refilled in place.
		makeFavoredData();
		if(myfavorAdapter != null){
			myfavorAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(uiHelper != null){
			uiHelper.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	/**
	 * Loads one row's thumbnail off the UI thread: the file named in "thumbnail" is looked up
	 * first in imageCache, otherwise decoded from image_dir and cached, and the result is set on
	 * the view in onPostExecute.
	 */
	public class MyImageLoader extends AsyncTask<Void, Void, Void> {
	    
		private ImageView img;
		private HashMap<String, Object> item;
		private File image_dir;
		private File image;
		private Bitmap bitmap;
		private Uri uri;
		private String filename;
		
		private boolean cancel = false;

		public MyImageLoader(HashMap<String, Object> item, ImageView img, File image_dir){
	        this.img = img;
	        this.item = item;
	        this.image_dir = image_dir;
		}
		
		public void cancel() {
			cancel = true;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Null or empty names load nothing and leave bitmap null.
			if(item.get("thumbnail")!=null && ((String)item.get("thumbnail")).compareTo("")!=0){
				filename = (String)item.get("thumbnail");
				//check cache first
				if(imageCache.containsKey(filename)==true){
					//already loaded - take it from the cache
					bitmap = imageCache.get(filename);
				}
				else{
					//if not stored in the cache- load from internal storage
					image = new File(image_dir,filename);
					bitmap = BitmapFactory.decodeFile(image.getPath());
					// A failed decode stores null, so a missing file is cached as null and not
					// read again on later binds.
					imageCache.put(filename, bitmap);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			//set image to specific view
			if(item.get("thumbnail")!=null && ((String)item.get("thumbnail")).compareTo("")!=0 && ((String)item.get("thumbnail")).compareTo("fail")!=0){
				img.setImageBitmap(bitmap);
			} else {
				img.setImageBitmap(null);
			}
		}
	}
}
