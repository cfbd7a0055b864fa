/*
 * Shows a personal-area screen with a one-row service list and a set of navigation buttons. The
 * only row, at position 0, opens BonusActivity for a result. The buttons go back, return to the
 * first screen, or open the favourites or account-information screens. onCreate sends every button
 * click to the shared btnDoListener, and MyAdapter both draws the rows and handles row taps.
 * onActivityResult closes this screen when the bonus screen returns RESULT_OK. Analytics tracking
 * is set up on each onResume and reported through the onStart/onStop pair.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import googleAnalytics.TrackerTag;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalActivity extends Activity
{
	/**
	 * Also registered as the list's item-click listener, so it handles row taps as well as drawing
	 * rows.
	 */
	private MyAdapter adapter;
    Intent it; // 跳至紅利查詢
    Intent it_myfavor,it_myfavor1; // 跳至我的最愛
    Intent it_accountInformation,it_accountInformation1; // 跳至帳號資訊
	Button btn_back,btn_backtofirst,btn_myfavor,btn_accountinformation;
    TextView txt_storename;
	SlidingDrawer slidingdrawer_personal;
	RelativeLayout layout_personal;

	ListView listview;
	/**
	 * Each row is a map read under the key "servicesName". MyAdapter keeps this same list object,
	 * so positions here match the rows it shows.
	 */
	ArrayList<HashMap<String, String>> list_item = new ArrayList<HashMap<String, String>>();
	/**
	 * Category label passed to TrackerTag both when the tracker is set up and with every row-press
	 * event.
	 */
	private final String trackerCategory = "個人專區"; 
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        
        btn_back = (Button)findViewById(R.id.btn_PersonalBack);
        btn_back.setOnClickListener(btnDoListener);
        
        btn_backtofirst = (Button)findViewById(R.id.btn_PersonalBackToFirst);
        btn_backtofirst.setOnClickListener(btnDoListener);
        
        listview = (ListView)findViewById(R.id.listView_Personal);
        
        // The only row. onItemClick launches the bonus screen only for position 0, so this entry
        // must stay first.
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("servicesName", "紅利查詢");
        list_item.add(item);
        
        adapter = new MyAdapter(this, list_item);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(adapter);
        
        // Built once and reused by every tap on row 0.
        it = new Intent(PersonalActivity.this,BonusActivity.class);
        
        layout_personal = (RelativeLayout)findViewById(R.id.RelativeLayout_Personaldrawer); 
        slidingdrawer_personal = (SlidingDrawer)findViewById(R.id.slidingDrawer_personal);
        slidingdrawer_personal.setOnDrawerOpenListener(new DrawerOpenListener(layout_personal, this));
        
        // 我的最愛
        btn_myfavor = (Button)findViewById(R.id.btn_MyFavor_personal);
        btn_myfavor.setOnClickListener(btnDoListener);
        
        // 帳號資訊
        btn_accountinformation = (Button)findViewById(R.id.btn_AccountInfomation_personal);
        btn_accountinformation.setOnClickListener(btnDoListener);
        
        it_accountInformation = new Intent(PersonalActivity.this,AccountInformationActivity.class);
        it_accountInformation1 = new Intent(PersonalActivity.this,AccountInformationActivity.class); 
        
        it_myfavor = new Intent(PersonalActivity.this,MyFavorActivity.class);
        it_myfavor1 = new Intent(PersonalActivity.this,MyFavorActivity.class); 
    }

    @Override
    public void onRestart() {
        super.onRestart();  
        // Closes the drawer whenever the screen comes back, so it never reappears with the drawer
        // left open from before another screen was launched.
        slidingdrawer_personal.close();
    }
   
    public class MyAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener 
    {				
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> list_item;
           
        public MyAdapter(Context context, ArrayList<HashMap<String, String>> list) 
        {       
            // The inflater comes from the activity context and is reused for every row that
            // getView creates.
            mInflater = LayoutInflater.from(context);
            list_item = list;
        }   
   
        public int getCount()
        {                                                                                          
            // Row count follows the shared list, which here holds one entry.
            return list_item.size();
        }                                                                                                                                      

        public Object getItem(int position) 
        {                                                                       
            return null;
        }

        public long getItemId(int position)
        {                                                                          
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {              
        	               
            ViewHolder holder;        
                
            // Inflates a row only when there is no recycled view, and caches its TextView in a
            // ViewHolder tag. Reused rows then skip findViewById and only have their text
            // replaced.
            if (convertView == null)
            {                 
                holder = new ViewHolder();    
                 
                convertView = mInflater.inflate(R.layout.mylistview_personal, null);                   
                holder.services_name = (TextView)convertView.findViewById(R.id.list_text2);                    
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();                
            }          
            holder.services_name.setText(list_item.get(position).get("servicesName")); 
            return convertView;
        }

        public void onClick(View v)
        {}
                
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {          
        	// Only position 0 starts an activity. Request code 100 is not checked later, because
        	// onActivityResult looks only at the result code.
        	if(position ==0){
                startActivityForResult(it,100);
            }
        	// Logged for every tap, including rows past 0, with action "item_press" and the row's
        	// label as the event label.
        	TrackerTag.buttonAction(PersonalActivity.this, trackerCategory, "item_press", list_item.get(position).get("servicesName"));
        }
    } 

    public final class ViewHolder
    {                                                                                          
        public TextView services_name;
    }
	
	// 開啟側面選單
	private SlidingDrawer.OnDrawerOpenListener draweropenListener = new SlidingDrawer.OnDrawerOpenListener()
    {
        @Override
        public void onDrawerOpened()
        {           
            layout_personal.getLayoutParams().height = 150;          
        } 
    }; 

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK closes this screen; the request code and returned data are ignored. A
		// cancelled bonus screen leaves the user here.
		if(resultCode == RESULT_OK){
			PersonalActivity.this.finish();
		}
	}

	/**
	 * One listener serves all four buttons and dispatches on the clicked view's id. Any other id
	 * does nothing.
	 */
	private View.OnClickListener btnDoListener = new View.OnClickListener()
	{    
		public void onClick(View v)
		{    
			if(v.getId() == R.id.btn_PersonalBack)
			{   
				// The back button finishes with RESULT_CANCELED and the back-to-first button with
				// RESULT_OK, so the caller can tell the two exits apart.
				PersonalActivity.this.setResult(RESULT_CANCELED);
                finish();
			}
			else if(v.getId() == R.id.btn_PersonalBackToFirst)
			{   
				PersonalActivity.this.setResult(RESULT_OK);
                finish();
			}
            else if(v.getId() == R.id.btn_MyFavor_personal)
            {   
                // Favourites and account information are started without a result, so nothing they
                // return can close this screen.
                startActivity(it_myfavor);
            }
            else if(v.getId() == R.id.btn_AccountInfomation_personal)
            {
                startActivity(it_accountInformation);
            }
		}
	};

	@Override
	protected void onResume()
	{	   
	   super.onResume();
       TrackerTag.initTracker(this, trackerCategory);	
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with reportActivityStop in onStop, so the analytics session covers exactly the
		// visible period.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	 }
	 
	@Override
	public void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	 }

}
