/*
 * Keeps a list of membership cards stored through DBAdapter, and lets the user open a card's
 * details, add a card, and long-press into an edit mode where rows can be dragged into a new order
 * and checked rows deleted. Four parallel lists hold one entry per visible row at the same index,
 * and each mode change refills them from fetchAllCards and binds a new MyCardAdapter. Leaving edit
 * mode by the back key, the back button or onPause calls updateAllDBdata, which rewrites every row
 * after the first in the order shown. Export zips an XML dump of the table together with the image
 * files of the internal data folder into a folder on external storage. Import lets the user pick
 * one of those zips, unpacks it, and replaces both the data folder and the database rows in an
 * AsyncTask.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipException;

import org.xmlpull.v1.XmlPullParser;

public class MobileCardActivity extends Activity{

	/**
	 * Resource name resolved at runtime with getIdentifier in getView, for rows whose front
	 * picture name is null or empty.
	 */
	private static final String default_Icon = "@drawable/shop_default";

	/**
	 * Normal-mode row arrow; arrow_image_source holds this or arrow_uri_edit, and getView resolves
	 * whichever is current.
	 */
	private static final String arrow_uri_normal = "@drawable/btn_d_next";
	private static final String arrow_uri_edit   = "@drawable/pic_changeorder";
	
	/**
	 * Together with DATASUBDIRECTORY this forms the backup folder on external storage; data_path
	 * names the internal folder under getFilesDir that holds the card image files.
	 */
	private static final String CARDDIRECTORY    = "MobileCard";
	private static final String DATASUBDIRECTORY = "urbanonedata";
	private static final String data_path        = "MobileCardData";
	
	/**
	 * One entry per list row, kept parallel with the three lists below: every rebuild clears all
	 * four and appends to all four in the same loop, and MyCardAdapter.update moves an index in
	 * all four, so index i always refers to the same card.
	 */
	ArrayList<HashMap<String, String>> list_item            = new ArrayList<HashMap<String, String>>();	
	/**
	 * Holds View.VISIBLE or View.INVISIBLE under "visibility"; getView applies it to the row
	 * checkbox, and in edit mode to the arrow too.
	 */
	ArrayList<HashMap<String, Integer>> list_checkbox_visibility = new ArrayList<HashMap<String, Integer>>();
	/**
	 * Holds "checkStatus", set by ItemCheckBox when a row checkbox is clicked and read by the
	 * delete button to pick the rows to remove.
	 */
	ArrayList<HashMap<String, Boolean>> list_checkbox_status = new ArrayList<HashMap<String, Boolean>>();
	/**
	 * Holds the database _id under "rowid"; it is sent to the detail screen, used for deletes and
	 * reordering, and getView hides the icon of the row whose id is 1.
	 */
	ArrayList<HashMap<String, Integer>> list_rowid           = new ArrayList<HashMap<String, Integer>>();
	
	SimpleCursorAdapter adapter;
	
	Button btn_back, btn_add ;
	Button btn_del, btn_myfavor, btn_accountinformation;
	Button btn_import, btn_export;
	
	ImageView arrow_image;
	
	DragListView listview_card1;	

	/**
	 * it opens the add screen with the extra "Mode"; it_detail carries the clicked row id to the
	 * detail screen; the other two are started from the drawer buttons.
	 */
	Intent it, it_detail, it_accountInformation, it_myfavor;

	/**
	 * Reassigned by almost every handler that reads the database; onDestroy closes whichever
	 * cursor it holds last.
	 */
	private Cursor cursor;
	private DBAdapter dbHelper;
	private MyCardAdapter cardAdapter;
		
	Context mcontext;
	
	/**
	 * Either "Normal" or "Edit", compared with compareTo; getView, the back handling and the
	 * buttons branch on it.
	 */
	String listViewMode          = "Normal";
	String arrow_image_source   = arrow_uri_normal;
	
	/**
	 * data_directory is the internal image folder that is zipped on export and replaced on import;
	 * backup_directory is the external folder where backup zips are written and looked up.
	 */
	File data_directory, backup_directory;
	
	/**
	 * Shared by showMyDialog and showFileSelectMyDialog; dialogbtnDoListener reads the radio group
	 * from it, so it must still be the import dialog when OK is pressed.
	 */
	Dialog dialog;
	ImportDBTask importTask;
	/**
	 * Created in ImportDBTask.onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog mLoadingDialog;
	
	/**
	 * drawer_layout and editModeLayout take turns as the only child of containLayout, swapped by
	 * ChangeLayout.
	 */
	View drawer_layout;
	SlidingDrawer slidingdrawer_card;
	RelativeLayout editModeLayout;
	LinearLayout containLayout;
	
	/**
	 * Category passed to TrackerTag on each resume and with each item press.
	 */
	private final String trackerCategory              = "會員卡";
	
	/**
	 * Sets up the buttons and folders, opens the database, seeds a demo card when the table is
	 * empty, fills the four row lists and binds the adapter, then puts the drawer into the bottom
	 * bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_mobile_card);
		
		btn_back = (Button)findViewById(R.id.btn_MobileCardBack);
		btn_back.setOnClickListener(btnDoListener);
		
		btn_add = (Button)findViewById(R.id.btn_MobileCardAdd);
		btn_add.setOnClickListener(btnDoListener);
		
		btn_del = (Button)findViewById(R.id.btn_MobileCardDel);
		btn_del.setOnClickListener(btnDoListener);
		
		btn_import = (Button)findViewById(R.id.btn_MobileCardImport);
		btn_import.setOnClickListener(btnDoListener);
		
		btn_export = (Button)findViewById(R.id.btn_MobileCardExport);
		btn_export.setOnClickListener(btnDoListener);
		
		mcontext = getApplicationContext();
		
		data_directory = new File(mcontext.getFilesDir(), data_path);  //自訂義會員卡的資料夾 		
 		// The folders are made up front because export lists data_directory and import copies into
 		// it and reads backup_directory.
 		if(!data_directory.exists()){
 			data_directory.mkdirs();
		}
 		
 		File external_data_directory = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);  //SD卡下自訂義的子目錄
 		if(!external_data_directory.exists()){
 				external_data_directory.mkdirs();
 		}
 		
 		backup_directory = new File(external_data_directory, CARDDIRECTORY);  //SD卡下自訂義的MobileCard目錄
 		if(!backup_directory.exists()){
 			backup_directory.mkdirs();
		}
 		
  		it = new Intent(MobileCardActivity.this, Mobile_cardAddActivity.class);		
  		it_detail = new Intent(MobileCardActivity.this, MobileCardDetailActivity.class);	
  		
  		
		// The helper stays open for the activity's whole life and is closed in onDestroy; every
		// handler below relies on it being open.
		dbHelper = new DBAdapter(this);
		dbHelper.open();
		
		cursor = dbHelper.fetchAllCards();
		// An empty table gets one demo card, so the list never starts empty; the row at index 0 is
		// treated as fixed later, because edit mode hides its checkbox and both delete and reorder
		// saving start at index 1.
		if(cursor.getCount() == 0){
			HashMap<String, String> datalist = new HashMap<String, String>();
			datalist.put("cardName", "示範商場");
			datalist.put("cardPhone", "02-1234-5678");
			datalist.put("cardAddress", "台北市示範路100號");
			datalist.put("cardEmail", "service@mall.example");
			datalist.put("cardRemark", "台北潮食美饌新地標『示範商場』 ，用心打造幸福五感的饗樂天地，不管是觸覺、 視覺、 聽覺、 嗅覺、 還是味覺的滿足， 不管你想擁有一個人的閒適、 兩個人的甜蜜、 還是一群人的歡樂， 『示範商場』 要用最新鮮的食材、 最美味的餐點、 最愉悅的環境、 最貼心的服務讓你流連忘返。 \n" +
										"多達三十間餐廳及時尚精品的美食購物商城--示範商場。 提供會員無線上網， 所以無論是商務洽談、 朋友聚餐、 同事聚會就一定要來示範商場~ 吃喝玩樂任你選!!");
			dbHelper.createCard(datalist);
		}
		
 		// Fetched again so the seeded card, if any, is part of the rows read below.
 		cursor = dbHelper.fetchAllCards();
		cursor.moveToFirst();
		for(int i=0; i<cursor.getCount();i++){
			HashMap<String, String> item = new HashMap<String, String>();
			HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
			HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
			HashMap<String, Integer> itemRowid = new HashMap<String, Integer>();
			
			item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
			item.put("cardPicFront", cursor.getString(cursor.getColumnIndex("cardPicFront")));
			// In normal mode every checkbox starts hidden and unchecked.
			itemVisibility.put("visibility", View.INVISIBLE);
			itemCheckStatus.put("checkStatus", false);
			itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
			
			list_item.add(item);
			list_checkbox_visibility.add(itemVisibility);
			list_checkbox_status.add(itemCheckStatus);
			list_rowid.add(itemRowid);
			cursor.moveToNext();
		}
			
		// The adapter keeps references to these same list objects, so refilling them and
		// re-binding or notifying is enough to redraw.
		cardAdapter = new MyCardAdapter(this, list_item, list_checkbox_visibility);
		
		listview_card1 = (DragListView)findViewById(R.id.listView_MobileCard1);
		                               
		// A short tap opens the card's details; a long press switches to edit mode.
		listview_card1.setOnItemClickListener(listviewlistener);
		listview_card1.setOnItemLongClickListener(listviewlistener_LongClick);
		listview_card1.setAdapter(cardAdapter);

		editModeLayout = (RelativeLayout)findViewById(R.id.relativeLayout_MobileCardEditMode);
		containLayout = (LinearLayout)findViewById(R.id.linearLayout_MobileCardEditMode);
		
		drawer_layout = View.inflate(MobileCardActivity.this, R.layout.slidingdrawer, null);      //取得滑動面板
		
		btn_myfavor = (Button)drawer_layout.findViewById(R.id.btn_MyFavor_card);
		btn_myfavor.setOnClickListener(btnDoListener);
		
		btn_accountinformation = (Button)drawer_layout.findViewById(R.id.btn_AccountInfomation_card);
		btn_accountinformation.setOnClickListener(btnDoListener);
		
		
		it_accountInformation = new Intent(MobileCardActivity.this, AccountInformationActivity.class);
		it_myfavor            = new Intent(MobileCardActivity.this, MyFavorActivity.class);
		
		slidingdrawer_card = (SlidingDrawer)drawer_layout.findViewById(R.id.slidingDrawer_card);
		
		slidingdrawer_card.setOnDrawerOpenListener(draweropenListener);
	
		ChangeLayout(1);
	}
		
	/**
	 * Returns the opened asset stream, or null when opening fails, since the IOException is only
	 * printed.
	 */
	private InputStream getAssetsStream(String fileName){
		
		InputStream is = null;
		try {
			is = getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * Writes the name of each entry in the data folder to the log under the tag "Export".
	 */
	private void getDirectoryList(){
		File[] files = data_directory.listFiles();
		
		for(File file : files){
			Log.i("Export",file.getName());
		}	
	}
	
	/**
	 * Takes the zip name before the first dot as the base, so "backup.zip" needs an entry
	 * "backup.xml" and is unpacked into backup_directory/backup. Returns true only if that entry
	 * exists and unpacking throws no ZipException or IOException; if the entries cannot be listed,
	 * zipFileList stays null and the result is false.
	 */
	private boolean checkImportFile(String importFileName){
		
		File zipfile = null;
		String importXmlFileName = "";
		String unziptempDir = "";
		ArrayList<String> zipFileList = null;
		String[] array = null;
		File tempdir = null;
		boolean imported = false;
		
		zipfile  = new File(backup_directory, importFileName);
        try {
			zipFileList = ZipUtils.getEntriesNames(zipfile);
		} catch (ZipException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        // The dot is escaped because split takes a regular expression; "a.b.zip" gives base "a",
        // not "a.b".
        array = importFileName.split("\\.");
        if(array.length > 0){
        	importXmlFileName = array[0] + ".xml";
        	unziptempDir      = array[0];
        }
        
        if(zipFileList != null && zipFileList.contains(importXmlFileName)){
        	tempdir = new File(backup_directory, unziptempDir);
        	
        	// Clears files left in the folder from an earlier import of the same zip before
        	// unpacking again.
        	if(tempdir.exists()){
        		FileOperate.delAllFile(tempdir.getPath());
            }
        	
			try {
				ZipUtils.upZipFile(zipfile, tempdir.getPath());
				imported = true;
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
        }
        
        return imported;	
	}
	
	/**
	 * The zip gets the XML file first, then each entry that listFiles returns for the data folder,
	 * which are the image files named in the card rows.
	 */
	private void exportDatatoZip(File xmlFile, File desZipFile) throws IOException{
		File[] files = data_directory.listFiles();
		
    	ArrayList<File> resZipFileList = new ArrayList<File>(); 
    	resZipFileList.add(xmlFile);
    	
    	for (File mCurrentFile : files) {
            resZipFileList.add(mCurrentFile);
        }
    	
    	ZipUtils.zipFiles(resZipFileList, desZipFile);
	}
	
	/**
	 * Reads the card's four image columns and deletes each named file in the data folder. Null
	 * columns are skipped, and a name that resolves outside the folder, such as "../x", is left
	 * alone. It must run before the row is deleted, because the names come from that row; it also
	 * replaces the shared cursor field.
	 */
	private void DeleteCardImage(int rowid){
		cursor = dbHelper.fetchCard(rowid);
		cursor.moveToFirst();
		
		if(cursor.getString(cursor.getColumnIndex("cardBarcodePic")) != null){
        	String del_image = cursor.getString(cursor.getColumnIndex("cardBarcodePic"));
        	File del = new File(data_directory , del_image);
    		if(del.exists() && isInDataDirectory(del)){
    			del.delete();
    		}
		}
		
		if(cursor.getString(cursor.getColumnIndex("cardPicFront")) != null){
        	String del_image = cursor.getString(cursor.getColumnIndex("cardPicFront"));
        	File del = new File(data_directory , del_image);
    		if(del.exists() && isInDataDirectory(del)){
    			del.delete();
    		}
		}
		
		if(cursor.getString(cursor.getColumnIndex("cardPicBack")) != null){
        	String del_image = cursor.getString(cursor.getColumnIndex("cardPicBack"));
        	File del = new File(data_directory , del_image);
    		if(del.exists() && isInDataDirectory(del)){
    			del.delete();
    		}
		}
		
		if(cursor.getString(cursor.getColumnIndex("cardIcon")) != null){
        	String del_image = cursor.getString(cursor.getColumnIndex("cardIcon"));
        	File del = new File(data_directory , del_image);
    		if(del.exists() && isInDataDirectory(del)){
    			del.delete();
    		}
		}
	}
	
	/**
	 * Builds a non-cancelable dialog 90% of the screen wide and 40% high at 75% opacity; on a
	 * 1080x1920 screen that is 972x768. It has one radio button per name in the backup folder,
	 * folders included, since list returns every entry.
	 */
	private void showFileSelectMyDialog(){
		
		dialog = new Dialog(MobileCardActivity.this, R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog_import);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialogWindow.setGravity(Gravity.NO_GRAVITY);
	    
	    WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //為獲取屏幕寬、高  
		Point size = new Point();
		d.getSize(size);
	    
	    lp.height = (int)(size.y * 0.4);  
	    lp.width = (int)(size.x * 0.9);
	    lp.alpha = 0.75f;
	    
	    RadioGroup FileList = (RadioGroup)dialog.findViewById(R.id.radioGroup_import);
	    
	    Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_import_btn_ok);
		btn_dialog_ok.setOnClickListener(dialogbtnDoListener);
		
		Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_import_btn_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		int i = 0;
		
		String[] tempList = backup_directory.list();

  		// Removes children from the last index down, so the indexes still to remove do not shift;
  		// this leaves only the buttons added below.
  		for(i=FileList.getChildCount()-1;i>=0;i--){
  			FileList.removeViewAt(i);
  		}

		// A null from list, which happens when the folder cannot be read, leaves the group empty.
		for(i=0; tempList != null && i<tempList.length; i++){
			RadioButton radio = new RadioButton(dialog.getContext());
			radio.setText(tempList[i]);
			FileList.addView(radio);
		}

		dialog.show();
	}
	
	/**
	 * A spinner the user cannot cancel; it stays up until onPostExecute dismisses it.
	 */
	private void showProgressDialog(String content){ 
	         
		mLoadingDialog = new ProgressDialog(this, R.style.ProgressBar);
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setCancelable(false);
	    mLoadingDialog.show();
	}
	
	/**
	 * Shows a message with a single OK button, as the cancel button is hidden, in a box 30% of the
	 * screen high; a 1920-pixel-tall screen gives 576 pixels.
	 */
	private void showMyDialog(String content){
		
		dialog = new Dialog(MobileCardActivity.this, R.style.MyDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.mydialog);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    dialogWindow.setGravity(Gravity.NO_GRAVITY);
	    
	    WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //為獲取屏幕寬、高  
		Point size = new Point();
		d.getSize(size);
	    
	    lp.height = (int)(size.y * 0.3);  
	    lp.width = (int)(size.x * 0.9);
	    lp.alpha = 0.75f;
	    
		TextView txt_dialog = (TextView)dialog.findViewById(R.id.dialog_textview);
		txt_dialog.setText(content);

		Button btn_dialog_ok = (Button)dialog.findViewById(R.id.dialog_btn_ok);
		btn_dialog_ok.setText("確定");
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.dialog_btn_cancel);
		btn_dialog_cancel.setVisibility(View.GONE);
		
		dialog.show();
	}
	
	/**
	 * Reads XML of "row" elements, each holding "col" elements whose first attribute names a
	 * column and whose text is its value. Text that equals "null" leaves that key out, except for
	 * cardName, which is stored as read. A completed row is added at its end tag. Any exception
	 * makes the result null; a document with no rows gives an empty list.
	 */
	private ArrayList<HashMap<String, String>> parseFile(InputStream is){		

		XmlPullParser parser = null;
		ArrayList<HashMap<String, String>> list_item_temp = null;
		HashMap<String, String> item = null;
		
		try {
			parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");
			
			int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                     switch (eventType) {
     						case XmlPullParser.START_DOCUMENT:
     							list_item_temp = new ArrayList<HashMap<String, String>>();
     							break;
     						case XmlPullParser.START_TAG:
     							if("row".equals(parser.getName())){
     								item = new HashMap<String, String>();
     							}else if("col".equals(parser.getName())){
     								if("cardName".equals(parser.getAttributeValue(0))){
     									// nextText leaves the parser on the col end tag, so the
     									// END_TAG case below only needs to act on row.
     									String field = parser.nextText();
     									item.put("cardName", field);
     								}else if("cardPhone".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardPhone", field);
     									}
     								}else if("cardAddress".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardAddress", field);
     									}
     								}else if("cardEmail".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardEmail", field);
     									}
     								}else if("cardRemark".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardRemark", field);
     									}
     								}else if("cardBarcodeText".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardBarcodeText", field);
     									}
     								}else if("cardPicFront".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardPicFront", field);
     									}
     								}else if("cardPicBack".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardPicBack", field);
     									}
     								}else if("cardBarcodePic".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardBarcodePic", field);
     									}
     								}else if("cardIcon".equals(parser.getAttributeValue(0))){
     									String field = parser.nextText();
     									if(!field.equals("null")){
     										item.put("cardIcon", field);
     									}
     								}
     							}
     							break;
                             case XmlPullParser.END_TAG:
                                 if ("row".equals(parser.getName())) {
                                     list_item_temp.add(item);
                                     Log.i("Export","end row");
                                 }
                                 break;
                         }                          
                        eventType = parser.next();
            }
            
            // Logs every parsed row key by key under the tag "Export".
            for(int i=0; i<list_item_temp.size(); i++){
        		Log.i("Export","start row");
        		for(String key: list_item_temp.get(i).keySet()){
        			Log.i("Export", key + ":" + list_item_temp.get(i).get(key));
        		}
        		Log.i("Export","end row");
        	}
            
		} catch (Exception e) {
			e.printStackTrace();
			list_item_temp = null;
		}
		return list_item_temp;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Pairs with the tracker set up in onResume.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, including the first one after onCreate.
		TrackerTag.initTracker(MobileCardActivity.this, trackerCategory);
	}
	
	/**
	 * Runs on return from the add, detail or drawer screens, so changes made there show up. It
	 * refills all four lists from the database, forces normal mode with hidden checkboxes and no
	 * dragging, and restores item clicks, which edit mode removes.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		
		btn_add.setVisibility(View.VISIBLE);
		
		cursor = dbHelper.fetchAllCards();
		cursor.moveToFirst();
		
		list_item.clear();
		list_checkbox_visibility.clear();
		list_rowid.clear();
		list_checkbox_status.clear();
		
		for(int i=0;i<cursor.getCount();i++){
			HashMap<String, String> item = new HashMap<String, String>();
			HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
			item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
			item.put("cardPicFront", cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
			
			HashMap<String, Integer> itemRowid     = new HashMap<String, Integer>();
			itemVisibility.put("visibility", View.INVISIBLE);
			itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
			
			list_item.add(item);
			list_checkbox_visibility.add(itemVisibility);
			
			HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
			itemCheckStatus.put("checkStatus", false);
			list_checkbox_status.add(itemCheckStatus);
			list_rowid.add(itemRowid);
			cursor.moveToNext();
		}
		listViewMode = "Normal";
		arrow_image_source = arrow_uri_normal;
		cardAdapter = new MyCardAdapter(this, list_item, list_checkbox_visibility);	
		listview_card1.setAdapter(cardAdapter);
		listview_card1.setDragEnabled(false);
		listview_card1.setOnItemClickListener(listviewlistener);
		ChangeLayout(1);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the last cursor the shared field holds, then the helper.
		cursor.close();
		dbHelper.close();
	}
	
	@Override 
	public void onPause(){
		super.onPause();
		// Saves the dragged order before the activity goes to the background and restores the
		// normal bar; listViewMode stays "Edit" here until onRestart or the back paths reset it.
		if(listViewMode.compareTo("Edit") == 0){
			updateAllDBdata();
			ChangeLayout(1);
		}
	} 
	
	/**
	 * Sets the bottom bar to the given height in pixels and gives the list a matching bottom
	 * margin under a fixed top margin of 45 pixels; with 0 the bar collapses.
	 */
	private void ChangeLayoutHeight(int height){
		
		ViewGroup.LayoutParams params = containLayout.getLayoutParams();
		params.height = height;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 45, 0, height);
		listview_card1.setLayoutParams(lp);
	}
	
	/**
	 * Flag 1 puts the drawer in a 25dp bar and closes it; flag 2 puts the edit controls in an 80dp
	 * bar. At density 2.0 the list margins become 50/50 pixels and 50/160 pixels. Any other flag
	 * changes nothing.
	 */
	private void ChangeLayout(int flag){
		
		if(flag == 1){
			// The old child is removed first so the view added next is the only one, and so a view
			// being swapped back in is not still attached to a parent when addView runs.
			containLayout.removeAllViews();
			containLayout.addView(drawer_layout);
			
			ViewGroup.LayoutParams params = containLayout.getLayoutParams();
			ViewGroup.LayoutParams params1 = drawer_layout.getLayoutParams();
			
			// 25dp converted to pixels for the screen's density, used both for the bar and for the
			// list's top and bottom margins.
			int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,getResources().getDisplayMetrics());
			
			params.height = height;
			params1.height = height;
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, height, 0, height);
			listview_card1.setLayoutParams(lp);
			slidingdrawer_card.close();
		}else if(flag == 2){
			containLayout.removeAllViews();   //移除一般模式
			containLayout.addView(editModeLayout);
			
			ViewGroup.LayoutParams params = containLayout.getLayoutParams();
			ViewGroup.LayoutParams params1 = editModeLayout.getLayoutParams();
			
			int top = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,getResources().getDisplayMetrics());
			int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,80,getResources().getDisplayMetrics());
			
			params.height = height;
			params1.height = height;
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, top, 0, height);
			listview_card1.setLayoutParams(lp);
		}
	}
	
  	/**
  	 * The back key is always consumed. In normal mode it closes the activity; in edit mode it
  	 * saves the order, returns to the normal bar and refills the lists with hidden checkboxes. The
  	 * two checks are separate ifs, but finish leaves the mode "Normal", so only one branch acts.
  	 */
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {

  		boolean handled = false;
  		
  		if (keyCode == KeyEvent.KEYCODE_BACK) {
  			handled = true;
  			if(listViewMode.compareTo("Normal") == 0){
  				finish();
  			}
  			
  			if(listViewMode.compareTo("Edit") == 0){
  	  			updateAllDBdata();
  	  			ChangeLayout(1);
  	  			listViewMode = "Normal";
  	  			btn_add.setVisibility(View.VISIBLE);
  				listview_card1.setOnItemClickListener(listviewlistener);
  				
  	  			cursor = dbHelper.fetchAllCards();
  	  			cursor.moveToFirst();
  	  			
  	  			list_item.clear();
  	  			list_checkbox_visibility.clear();
  	  			list_checkbox_status.clear();
  	  			list_rowid.clear();
  	  			
  	  			for(int i=0;i<cursor.getCount();i++){
  	  				HashMap<String, String> item = new HashMap<String, String>();
  	  				HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
  	  				HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
  	  				HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
  	  				
  	  				item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
  	  				item.put("cardPicFront", cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
  	  				
  	  				itemVisibility.put("visibility", View.INVISIBLE);
  	  				itemCheckStatus.put("checkStatus", false);
  	  				itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
  	  				
  	  				list_item.add(item);
  	  				list_checkbox_visibility.add(itemVisibility);
  	  				list_checkbox_status.add(itemCheckStatus);
  	  				list_rowid.add(itemRowid);
  	  				cursor.moveToNext();
  	  			}
  	  			arrow_image_source = arrow_uri_normal;
  	  			cardAdapter = new MyCardAdapter(this, list_item, list_checkbox_visibility);	
  	  			listview_card1.setAdapter(cardAdapter);
  	  			listview_card1.setDragEnabled(false);
  			}
  			
  		}else{
  			handled = super.onKeyDown(keyCode, event);
  		}
  		return handled;
  	}

	/**
	 * Caches a row view's four child views in its tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
		public ImageView arrow_image;
		public TextView card_name;
		public CheckBox del_status;
		public ImageView icon_image;
    }
	
	/**
	 * Writes the on-screen order to the database. It reads each row from index 1 on by its id,
	 * keeps its full record and deletes it, calls resetRowId(1), then recreates the records in
	 * list order and stores the new ids back at j+1. For ids [1,3,2], cards 3 and 2 are deleted
	 * and recreated in that order, and list_rowid gets the two ids createCard returns. The row at
	 * index 0 is never touched, and with one row or none nothing changes.
	 */
	public void updateAllDBdata(){
		cursor = dbHelper.fetchAllCards();
		cursor.moveToFirst();
		
		ArrayList<HashMap<String, String>> list_item_temp      = new ArrayList<HashMap<String, String>>();
		
		for(int i=1;i<list_rowid.size();i++){
			int rowid = list_rowid.get(i).get("rowid");
			// Each record is read through a fresh cursor, so the previous one is closed first.
			cursor.close();
			cursor = dbHelper.fetchCard(rowid);
			cursor.moveToFirst();
			
			HashMap<String, String> item = new HashMap<String, String>();
			
			item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
			item.put("cardPhone",cursor.getString(cursor.getColumnIndex("cardPhone")));
			item.put("cardAddress",cursor.getString(cursor.getColumnIndex("cardAddress")));
			item.put("cardEmail",cursor.getString(cursor.getColumnIndex("cardEmail")));
			item.put("cardRemark",cursor.getString(cursor.getColumnIndex("cardRemark")));
			item.put("cardBarcodeText",cursor.getString(cursor.getColumnIndex("cardBarcodeText")));
			item.put("cardPicFront",cursor.getString(cursor.getColumnIndex("cardPicFront")));
			item.put("cardPicBack",cursor.getString(cursor.getColumnIndex("cardPicBack")));
			item.put("cardBarcodePic",cursor.getString(cursor.getColumnIndex("cardBarcodePic")));
			item.put("cardIcon",cursor.getString(cursor.getColumnIndex("cardIcon")));

			list_item_temp.add(item);
			dbHelper.deleteCard(rowid);
		}
		
		dbHelper.resetRowId(1);
		
		for(int j=0;j<list_item_temp.size();j++){
			long newRowid = dbHelper.createCard(list_item_temp.get(j));
			list_rowid.get(j+1).put("rowid", (int)newRowid);
		}		
	}
	
	
	/**
	 * Deletes every row listed, index 0 included, calls resetRowId(0) and creates one row per
	 * imported map. It then refills the lists in edit-mode style: the first checkbox is hidden and
	 * the others shown, but listViewMode is left as it was. It touches list fields, so it runs on
	 * the UI thread.
	 */
	public void importDatatoDB(ArrayList<HashMap<String, String>> import_list){
		
		for(int i=0;i<list_rowid.size();i++){
			dbHelper.deleteCard(list_rowid.get(i).get("rowid"));
		}
		
		dbHelper.resetRowId(0);
		
		for(int j=0;j<import_list.size();j++){
			dbHelper.createCard(import_list.get(j));
		}
		
		cursor = dbHelper.fetchAllCards();
		cursor.moveToFirst();
		
		list_item.clear();
		list_checkbox_visibility.clear();
		list_checkbox_status.clear();
		list_rowid.clear();
		
		for(int k=0;k<cursor.getCount();k++){
			HashMap<String, String> item = new HashMap<String, String>();
			HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
			HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
			HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
			
			item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
			item.put("cardPicFront",cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
			
			if(k==0){
				itemVisibility.put("visibility", View.INVISIBLE);
			}else{
				itemVisibility.put("visibility", View.VISIBLE);
			}
			
			itemCheckStatus.put("checkStatus", false);
			itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
			
			list_item.add(item);
			list_checkbox_visibility.add(itemVisibility);
			list_checkbox_status.add(itemCheckStatus);
			list_rowid.add(itemRowid);
			cursor.moveToNext();
		}
		arrow_image_source = arrow_uri_normal;
	}
	
	
	/**
	 * The name is resolved inside the data folder; a path that leads outside gives a null Uri,
	 * which clears the image instead.
	 */
	private void LoadImage(ImageView image, String imagename){
		File imageFile = new File(data_directory, imagename);
		Uri uri = isInDataDirectory(imageFile) ? Uri.fromFile(imageFile) : null;		                                  
		image.setImageURI(uri);
	}
	
	/**
	 * The separator is added so a sibling with a longer name is not taken as inside;
	 * "/files/MobileCardData2/x" does not start with "/files/MobileCardData/". Canonical paths
	 * resolve ".." and links before comparing, and any IOException gives false.
	 */
	private boolean isInDataDirectory(File file){
		try {
			String base = data_directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
		
	/**
	 * Handles the toolbar and drawer buttons by view id.
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_MobileCardBack){
				if(listViewMode.compareTo("Normal") == 0){
					finish();
				}
				
				// Saves the dragged order, then rebuilds the lists as in normal mode and restores
				// the drawer bar.
				if(listViewMode.compareTo("Edit") == 0){
					updateAllDBdata();
					btn_add.setVisibility(View.VISIBLE);
		  			listViewMode = "Normal";
					listview_card1.setOnItemClickListener(listviewlistener);
					
		  			cursor = dbHelper.fetchAllCards();
		  			cursor.moveToFirst();
		  			
		  			list_item.clear();
		  			list_checkbox_visibility.clear();
		  			list_rowid.clear();
		  			
		  			list_checkbox_status.clear();
		  			for(int i=0;i<cursor.getCount();i++){
		  				HashMap<String, String> item = new HashMap<String, String>();	  				
		  				HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
		  				HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
		  				HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
		  				
		  				item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
		  				item.put("cardPicFront", cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
		  				
		  				itemVisibility.put("visibility", View.INVISIBLE);
		  				itemCheckStatus.put("checkStatus", false);
		  				itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
		  				
		  				list_item.add(item);
		  				list_checkbox_visibility.add(itemVisibility);
		  				list_checkbox_status.add(itemCheckStatus);
		  				list_rowid.add(itemRowid);
		  				cursor.moveToNext();
		  			}
		  			arrow_image_source = arrow_uri_normal;
		  			cardAdapter = new MyCardAdapter(MobileCardActivity.this, list_item, list_checkbox_visibility);	
		  			listview_card1.setDragEnabled(false);
		  			listview_card1.setAdapter(cardAdapter);
		  			ChangeLayout(1);
				}
			}else if(v.getId() == R.id.btn_MobileCardAdd){
				if(listViewMode.compareTo("Normal") == 0){
					it.putExtra("Mode", "Add"); 
					startActivity(it);   
				}
				// Unlike the back paths, this one does not call updateAllDBdata, so the rebuilt
				// list shows the order stored in the database, and it collapses the bar with
				// ChangeLayoutHeight(0) instead of ChangeLayout(1).
				if(listViewMode.compareTo("Edit") == 0){
					ChangeLayoutHeight(0);
					listViewMode = "Normal";
					listview_card1.setDragEnabled(false);
					btn_add.setVisibility(View.VISIBLE);
					listview_card1.setOnItemClickListener(listviewlistener);
					
					cursor = dbHelper.fetchAllCards();
		  			cursor.moveToFirst();
		  			
		  			list_item.clear();
		  			list_checkbox_visibility.clear();
		  			list_checkbox_status.clear();
		  			list_rowid.clear();
		  			
		  			for(int i=0;i<cursor.getCount();i++){
		  				HashMap<String, String> item = new HashMap<String, String>();	  				 
		  				HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
		  				HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
		  				HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
		  				
		  				item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
		  				item.put("cardPicFront", cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
		  				
		  				itemVisibility.put("visibility", View.INVISIBLE);
		  				itemCheckStatus.put("checkStatus", false);
		  				itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
		  				
		  				list_item.add(item);
		  				list_checkbox_visibility.add(itemVisibility);
		  				list_checkbox_status.add(itemCheckStatus);
		  				list_rowid.add(itemRowid);
		  				cursor.moveToNext();
		  			}
		  			arrow_image_source = arrow_uri_normal;
		  			cardAdapter = new MyCardAdapter(MobileCardActivity.this, list_item, list_checkbox_visibility);	
		  			listview_card1.setAdapter(cardAdapter);
				}
			}else if(v.getId() == R.id.btn_MobileCardDel){
				// The order is saved first so list_rowid holds the ids the database now has before
				// any of them is deleted.
				updateAllDBdata();
				int del_rowid;
				
				// Starts at 1, so the first row can never be deleted; getCount of the list equals
				// the size of the parallel lists it is bound to.
				for(int i=1;i<listview_card1.getCount();i++){
					if(list_checkbox_status.get(i).get("checkStatus")){
						del_rowid = list_rowid.get(i).get("rowid");
						DeleteCardImage(del_rowid);
						dbHelper.deleteCard(del_rowid);
					}
				}
					
				cursor = dbHelper.fetchAllCards();
				cursor.moveToFirst();
				
				list_item.clear();
				list_checkbox_visibility.clear();
				list_checkbox_status.clear();
				list_rowid.clear();
				
				// Stays in edit mode after deleting: checkboxes are shown again for every row but
				// the first, all unchecked, with the edit arrow.
				for(int i=0;i<cursor.getCount();i++){
					HashMap<String, String> item = new HashMap<String, String>();
					HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
					HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
					HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
					
					item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
					item.put("cardPicFront",cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
					
					if(i==0){
						itemVisibility.put("visibility", View.INVISIBLE);
					}else{
						itemVisibility.put("visibility", View.VISIBLE);
					}
					
					itemCheckStatus.put("checkStatus", false); 
					itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
					
					list_item.add(item);
					list_checkbox_visibility.add(itemVisibility);
					list_checkbox_status.add(itemCheckStatus);
					list_rowid.add(itemRowid);
					cursor.moveToNext();
				}
				arrow_image_source = arrow_uri_edit;
				cardAdapter = new MyCardAdapter(MobileCardActivity.this, list_item, list_checkbox_visibility);	               
				listview_card1.setAdapter(cardAdapter);
			}else if(v.getId() == R.id.btn_MobileCardExport){
				// The zip name is "MobileCard_" plus the date as year_month_day. If that zip
				// exists, "-1", "-2" and so on are tried until a free name is found, so two
				// earlier exports on the same day lead to the suffix "-2".
				Date date = new Date(System.currentTimeMillis()); 
				DateFormat df =  new SimpleDateFormat("yyyy_MM_dd");
				String exportXmlFileName = "MobileCard_" + df.format(date);
				String exportZipFileName = exportXmlFileName + ".zip";
				
				File checkZipFile  = new File(backup_directory, exportZipFileName);
				int padding_number = 1;
				
				while(checkZipFile.exists()){
					exportXmlFileName = "MobileCard_" + df.format(date) + "-" + String.valueOf(padding_number);
					exportZipFileName = exportXmlFileName + ".zip";
					checkZipFile  = new File(backup_directory, exportZipFileName);
					padding_number++;
				}
				
				File desZipFile  = new File(backup_directory, exportZipFileName);
				
				try {
					// BackupTable writes the table as XML under the base name and returns that
					// file; any IOException in this block ends with the failure message.
					File exportXmlFile = dbHelper.BackupTable(exportXmlFileName);

					File exportXmlFile_temp = new File(data_directory, exportXmlFileName + ".xml");

					// Any file with the same XML name in the data folder is deleted before
					// zipping, so the zip's XML entry comes only from BackupTable.
					if(exportXmlFile_temp.exists()){
						exportXmlFile_temp.delete();
					}

					exportDatatoZip(exportXmlFile, desZipFile);
					
					String content = "已備份檔案:" + "\n" +  desZipFile.getName();
					
					// The XML is only needed inside the zip, so it is deleted after zipping.
					if(exportXmlFile.exists()){
						exportXmlFile.delete();
					}
					showMyDialog(content);
				} catch (IOException e) {
					e.printStackTrace();
					showMyDialog("備份失敗");
				}
			}else if(v.getId() == R.id.btn_MobileCardImport){
				showFileSelectMyDialog();
			}else if(v.getId() == R.id.btn_MyFavor_card){
				startActivity(it_myfavor);
			}else if(v.getId() == R.id.btn_AccountInfomation_card){
				startActivity(it_accountInformation);
			}
		}
	};
	
	/**
	 * Does nothing until a radio button is checked (-1 means none), and the dialog stays open.
	 * Otherwise it derives the XML name and temporary folder the same way checkImportFile does,
	 * closes the dialog, and starts the import only if the check and unpacking succeeded; a failed
	 * check shows no message.
	 */
	private View.OnClickListener dialogbtnDoListener = new View.OnClickListener(){ 
		@Override
		public void onClick(View v) { 
			
			RadioGroup FileList = (RadioGroup)dialog.findViewById(R.id.radioGroup_import);
			int checkedID = FileList.getCheckedRadioButtonId();
			
			String[] array = null;
			String importXmlFileName = "";
			String unziptempDir = "";
			
			if(checkedID != -1){
				RadioButton radio = (RadioButton)FileList.findViewById(checkedID);
				String importFileName = radio.getText().toString();
				array = importFileName.split("\\.");
		        if(array.length > 0){
		        	importXmlFileName = array[0] + ".xml";
		        	unziptempDir      = array[0];
		        }
				
				if(checkImportFile(importFileName)){
					dialog.cancel();
					
					importTask = new ImportDBTask(importFileName, unziptempDir, importXmlFileName);
					importTask.execute();
				}else{
					dialog.cancel();
				}
			} 
		} 
	};
	
	/**
	 * Runs the file work of an import off the UI thread and applies the result on it; the three
	 * names come from the chosen zip's base name.
	 */
	private class ImportDBTask extends AsyncTask<Void, Void, Void>{

		String importFileName;
		String unziptempDir;
		String importXmlFileName;
		ArrayList<HashMap<String, String>> import_list;
		
		public ImportDBTask(String FileName, String Dir, String XmlFileName){
			importFileName = FileName;
			unziptempDir = Dir;
			importXmlFileName = XmlFileName;
		}
		
		@Override
		protected void onPreExecute(){//執行線程之前要做的事
			showProgressDialog("匯入中...");
		}
		
		/**
		 * Order matters here. The current data directory is emptied, the unzipped folder is copied
		 * in and then deleted, and only then is the XML read. This way, image names in the XML
		 * refer to files now in the data directory. The XML file is deleted once read so it
		 * does not end up in a later export.
		 */
		@Override
		protected Void doInBackground(Void... unused){//執行耗時的資料讀取作業

			if(data_directory.exists()){
				FileOperate.delAllFile(data_directory.getPath());
			}

			File tempdir = new File(backup_directory, unziptempDir);
			
			FileOperate.copyFolder(tempdir.getPath(), data_directory.getPath());
			FileOperate.delFolder(tempdir.getPath());
			
			File xmlFile = new File(data_directory, importXmlFileName);

			InputStream in = null;			
			try {
				in = new FileInputStream(xmlFile);
				
				// Only read here. importDatatoDB refills the list fields the list view reads, so
				// onPostExecute runs it on the UI thread.
				import_list = parseFile(in);
				// If opening or closing the XML throws, import_list stays null and the database is
				// left as it was, although the data folder has already been replaced by then.
				in.close();
				
				if(xmlFile.exists()){
					xmlFile.delete();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread after the files are in place. It writes the read rows to the
		 * database, unless the XML could not be read (null), binds the refilled lists to a fresh
		 * adapter and closes the spinner opened in onPreExecute.
		 */
		@Override
		protected void onPostExecute(Void unused){//執行到此，代表作業已完成，要將完成的資料顯示在UI上。

			if(import_list != null){
				importDatatoDB(import_list);
			}
			cardAdapter = new MyCardAdapter(MobileCardActivity.this, list_item, list_checkbox_visibility);	               
			listview_card1.setAdapter(cardAdapter);
			
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * Registered in onCreate. It only acts in normal mode, so long presses during edit mode do
	 * nothing.
	 */
	private AdapterView.OnItemLongClickListener listviewlistener_LongClick = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Entering edit mode switches to the 80dp edit bar and turns off item clicks. In the
			// rebuilt lists, the first row's checkbox and arrow are hidden
			// and the others are shown. It returns false, so the long press is
			// not consumed.
			if(listViewMode.compareTo("Normal") == 0){
				ChangeLayout(2);
				listViewMode = "Edit";
				listview_card1.setOnItemClickListener(null);
				
				cursor = dbHelper.fetchAllCards();
				cursor.moveToFirst();
				
				list_item.clear();
				list_checkbox_visibility.clear();
				list_rowid.clear();
				list_checkbox_status.clear();
				
				for(int i=0; i<cursor.getCount(); i++){
					HashMap<String, String> item             = new HashMap<String, String>();	  				
					HashMap<String, Integer> itemVisibility  = new HashMap<String, Integer>();
					HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
					
					item.put("cardName", cursor.getString(cursor.getColumnIndex("cardName")));
					item.put("cardPicFront", cursor.getString(cursor.getColumnIndex("cardPicFront"))); 
					
					if(i==0){
						itemVisibility.put("visibility", View.INVISIBLE);
					}else{
						itemVisibility.put("visibility", View.VISIBLE);
					}
					
					itemRowid.put("rowid", cursor.getInt(cursor.getColumnIndex("_id")));
					
					list_item.add(item);
					list_checkbox_visibility.add(itemVisibility);
					list_rowid.add(itemRowid);
					
					HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
					itemCheckStatus.put("checkStatus", false);
					list_checkbox_status.add(itemCheckStatus);
					cursor.moveToNext();
				}
				
				arrow_image_source = arrow_uri_edit;
				
				cardAdapter = new MyCardAdapter(MobileCardActivity.this, list_item, list_checkbox_visibility);
				listview_card1.setAdapter(cardAdapter);
				// Dragging is turned on only here; every path back to normal mode turns it off
				// again.
				listview_card1.setDragEnabled(true);
				// Hidden in edit mode, so the add branch cannot start the add screen while rows
				// are being edited.
				btn_add.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	};
	
	
	/**
	 * The position is an index into the activity's lists, which match the adapter's rows, so the
	 * id sent to the detail screen is that card's database id.
	 */
	private AdapterView.OnItemClickListener listviewlistener = new AdapterView.OnItemClickListener(){  
		@Override 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
			//把點選卡片的rowid傳給下一頁
			it_detail.putExtra("位置", list_rowid.get(position).get("rowid").intValue());
			
			// Reports the press with the card's name as the label.
			TrackerTag.buttonAction(MobileCardActivity.this, trackerCategory, "item_press", list_item.get(position).get("cardName"));
			  
  			startActivity(it_detail);     //顯示明細資料
		}   
	}; 
	
	/**
	 * Turns the list's dragging off when a checkbox is pressed and back on when it is released.
	 */
	class ItemCheckBoxOnTouch implements View.OnTouchListener{

		int position;
		
		ItemCheckBoxOnTouch(int pos){
			position = pos;
		}

		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				listview_card1.setDragEnabled(false);
			}
			else if(ev.getAction() == MotionEvent.ACTION_UP){
				listview_card1.setDragEnabled(true);
			}
			return false;
		}
		
	}
	
	/**
	 * Set again on each getView call, so a recycled checkbox always writes to the index of the row
	 * it currently shows.
	 */
	class ItemCheckBox implements View.OnClickListener{
		
		int position; 
		
		ItemCheckBox(int pos){
			position = pos;
		}
		
		@Override
		public void onClick(View arg0) {
			
			boolean target = ((CheckBox)arg0).isChecked();
			list_checkbox_status.get(position).put("checkStatus", target);
		}
	
	}
	
    /**
     * Draws the rows from the lists passed in, and also reads the activity's list_checkbox_status,
     * list_rowid, listViewMode and arrow_image_source. getItem returns null and getItemId returns
     * 0 for every row, so click handlers look rows up by position in the activity's lists.
     */
    public class MyCardAdapter extends BaseAdapter implements  AdapterView.OnItemClickListener {

    	private LayoutInflater mInflater;
    	
    	private ArrayList<HashMap<String, String>> list_item; 
    	private ArrayList<HashMap<String, Integer>> list_checkbox_visibility;
    	
    	public MyCardAdapter(Context context, ArrayList<HashMap<String, String>> items, ArrayList<HashMap<String, Integer>> visibilities){
    		
    		mInflater              = LayoutInflater.from(context);
    		list_item              = items;
    		list_checkbox_visibility = visibilities;
        }
    	
    	public int getCount() { 
            return list_item.size();  
        } 

		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
            if (convertView == null) {
            	holder = new ViewHolder();
            	convertView = mInflater.inflate(R.layout.mylistview_card1, null);
            	
            	holder.card_name = (TextView)convertView.findViewById(R.id.list_text2);
            	holder.del_status = (CheckBox)convertView.findViewById(R.id.checkBox_card); 
            	holder.arrow_image = (ImageView)convertView.findViewById(R.id.cardDrawArrowImage);
            	holder.icon_image  = (ImageView)convertView.findViewById(R.id.cardDrawIconImage);
            	
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.card_name.setText(list_item.get(position).get("cardName"));
            // The checkbox is cleared before its stored state is applied, so a recycled row never
            // keeps the checked state of the card it showed before.
            holder.del_status.setChecked(false);
            holder.del_status.setVisibility(list_checkbox_visibility.get(position).get("visibility"));
            holder.del_status.setChecked(list_checkbox_status.get(position).get("checkStatus"));
            holder.del_status.requestFocus();
            
            // The arrow resource is looked up by name each time, so switching arrow_image_source
            // and re-binding changes every arrow.
            int imageResource = getResources().getIdentifier(arrow_image_source, null, getPackageName());
            
            if(listViewMode.compareTo("Normal") == 0){
            	holder.arrow_image.setImageResource(imageResource);
            }else if(listViewMode.compareTo("Edit") == 0){            	
            	holder.arrow_image.setImageResource(imageResource);
            	// In edit mode the arrow follows the checkbox's visibility, so the first row shows
            	// neither.
            	holder.arrow_image.setVisibility(list_checkbox_visibility.get(position).get("visibility"));
            }
            
            // The row with row id 1 shows no icon, whether or not it has a front picture, so a
            // recycled row is cleared. Other rows show their front picture, or the default shop
            // icon if the name is null or empty.
            if( list_item.get(position).get("cardPicFront") != null && 
            	list_item.get(position).get("cardPicFront").length() > 0 &&
            	list_rowid.get(position).get("rowid") != 1){
           	
            	LoadImage(holder.icon_image, list_item.get(position).get("cardPicFront"));
            }else if(   (list_item.get(position).get("cardPicFront") == null || 
            		     list_item.get(position).get("cardPicFront").length() == 0) && 
            		    list_rowid.get(position).get("rowid") != 1){

            	int IconResource = getResources().getIdentifier(default_Icon, null, getPackageName());
            	holder.icon_image.setImageResource(IconResource);
            }else{
            	holder.icon_image.setImageDrawable(null);
            }
            
            holder.del_status.setOnClickListener(new ItemCheckBox(position));
            
            // Rows alternate backgrounds: odd positions use brand_item_bg and even ones
            // brand_item_bg1, so position 3 gets brand_item_bg.
            if (position%2 == 1){
            	convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg));  
            }else{
            	convertView.setBackgroundColor(getResources().getColor(R.color.brand_item_bg1));
            }
            
            return convertView;            
        }
		
		/**
		 * Moves the entry at index start to index target in all four parallel lists, then redraws.
		 * For example, with [A,B,C,D], start=3 and target=1 give [A,D,B,C]. With start=1 and target=3,
		 * B is removed first, leaving [A,C,D], and is then inserted at 3 to give [A,C,D,B]. Only
		 * the in-memory order changes; updateAllDBdata writes it to the database.
		 */
		public void update(int start, int target){
			
			Cursor cursor_start = dbHelper.fetchCard(list_rowid.get(start).get("rowid"));
			Cursor cursor_target = dbHelper.fetchCard(list_rowid.get(target).get("rowid"));
			
			cursor_start.moveToFirst();
			cursor_target.moveToFirst();
			cursor_start.close();
			cursor_target.close();
			
			String cardname              = list_item.get(start).get("cardName");
			int    checkbox_visibility   = list_checkbox_visibility.get(start).get("visibility");
			boolean checkbox_status      = list_checkbox_status.get(start).get("checkStatus");
			int start_rowid_tempuse      = list_rowid.get(start).get("rowid");
					
			String cardPicFront = null;			
			 
			// The front picture name is carried over only when it is not empty and the row id is
			// not 1, matching getView's rule; otherwise the moved map has no cardPicFront.
			if( list_item.get(start).get("cardPicFront") != null && 
				list_item.get(start).get("cardPicFront").length() > 0 &&
				list_rowid.get(start).get("rowid") != 1){
				cardPicFront = list_item.get(start).get("cardPicFront");
			}
			
			// Removal must come before insertion, because target is an index into the shortened
			// list.
			list_item.remove(start);
			list_checkbox_visibility.remove(start);
			list_checkbox_status.remove(start);
			list_rowid.remove(start);
			
			HashMap<String, String> item = new HashMap<String, String>();
			HashMap<String, Integer> itemVisibility = new HashMap<String, Integer>();
			HashMap<String, Boolean> itemCheckStatus = new HashMap<String, Boolean>();
			HashMap<String, Integer> itemRowid		 = new HashMap<String, Integer>();
			
			item.put("cardName", cardname);
			
			if(cardPicFront != null && cardPicFront.length() > 0){
				item.put("cardPicFront", cardPicFront);
			}
			
			itemVisibility.put("visibility", checkbox_visibility);
			itemCheckStatus.put("checkStatus", checkbox_status);
			itemRowid.put("rowid", start_rowid_tempuse);
			
			list_item.add(target, item);
			list_checkbox_visibility.add(target, itemVisibility);
			list_checkbox_status.add(target, itemCheckStatus);
			list_rowid.add(target, itemRowid);
			
			// Redraws from the reordered lists, which the adapter shares with the activity.
			this.notifyDataSetChanged();
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
		}
		
    }
	
	/**
	 * When the drawer opens, the bar and the drawer grow to the screen height times
	 * Config.Drawer_heightScale; with a 1920-pixel screen and a scale of 0.5 that is 960 pixels.
	 * ChangeLayout(1) later sets them back to 25dp and closes the drawer.
	 */
	private SlidingDrawer.OnDrawerOpenListener draweropenListener = new SlidingDrawer.OnDrawerOpenListener(){
		@Override
		public void onDrawerOpened(){
			ViewGroup.LayoutParams params = containLayout.getLayoutParams();
			ViewGroup.LayoutParams params1 = drawer_layout.getLayoutParams();
			
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();  //為獲取屏幕寬、高  
			Point size = new Point();
			d.getSize(size);
			
			params.height = (int)(size.y * Config.Drawer_heightScale);
			params1.height = (int)(size.y * Config.Drawer_heightScale);
		}
	};
	
	/**
	 * The reverse of ItemCheckBoxOnTouch: dragging is on while the image is pressed or moved, and
	 * off on release. It returns false, so the touch continues to other handlers.
	 */
	class ImageOnTouch implements View.OnTouchListener{

		int position;
		
		ImageOnTouch(int pos){
			position = pos;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			if(ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN){
				listview_card1.setDragEnabled(true);
			}else if(ev.getAction() == MotionEvent.ACTION_UP){
				listview_card1.setDragEnabled(false);
			}
			return false;
		}
		
	}
}
