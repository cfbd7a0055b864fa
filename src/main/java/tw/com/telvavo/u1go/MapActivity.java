/*
 * Shows a location map: onCreate reads the store name and a Flag extra from the starting intent,
 * titles the screen, and marks the fixed URBAN point with its info window open, zoomed to 16. The
 * path button gets a cached position through setlocations, looks up its address on a background
 * thread, then on the UI thread marks it and passes both points to MapRoutePlanning.
 * current_location is the state shared between the location lookup, the button handler and the
 * geocoding task.
 */
package tw.com.telvavo.u1go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapActivity extends Activity{
	Intent it;
	String storeName="";
	Button btn_back,btn_path;
	TextView txt_maptitle;
	private GoogleMap map;
	MapRoutePlanning routePlanning;
	/**
	 * The destination, used for the end marker, the initial camera and every route.
	 */
	static final LatLng URBAN = new LatLng(25.0526438,121.54453510000008);
	/**
	 * Written only by locationServiceInitial and read by the button handler and the geocoding
	 * task; it keeps an earlier value when a later lookup finds no fix.
	 */
	LatLng current_location;
	RelativeLayout mapLayout;
	ImageView iconImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		//初始化Map_about界面的按鈕
		btn_back=(Button)findViewById(R.id.btn_aboutmap_back);
		btn_back.setOnClickListener(btnDoListener);
		
		btn_path=(Button)findViewById(R.id.btn_map_path);
		btn_path.setOnClickListener(btnDoListener);
		
		mapLayout=(RelativeLayout)findViewById(R.id.RelativeLayout_map);
		iconImage=(ImageView)findViewById(R.id.imageViewIcon_map);
		
		txt_maptitle=(TextView)findViewById(R.id.textView_maptitle);
		it=getIntent();
		storeName=it.getStringExtra("店家名稱");
		// True switches the header background and icon to the member-card look; a missing extra
		// defaults to false.
		Boolean fromMemberCard=it.getBooleanExtra("Flag", false);
		if(fromMemberCard)
		{
			mapLayout.setBackgroundResource(R.drawable.nav_bg_card);
			iconImage.setImageResource(R.drawable.btn_membercard);
		}
		
		txt_maptitle.setText(storeName);
		
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.aboutmap)).getMap(); //非fragmentActivity要用getFragmentManager()，不用getSupportManager()
		
		Marker end_point =map.addMarker(new MarkerOptions()
				.position(URBAN)
				.title("範例路100號")
				.snippet("範例市範例區範例路100號(範例站出口)"));
		// showInfoWindow opens the marker's title and snippet without a tap.
		end_point.showInfoWindow();
		
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(URBAN, 16));
	}
	
	private View.OnClickListener btnDoListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.btn_aboutmap_back)
			{
				finish();
			}
			else if(v.getId()==R.id.btn_map_path)
			{
				setlocations();
				// setlocations runs synchronously, so this check sees whatever it stored; when no
				// provider is on or no fix exists it has shown a toast, and nothing follows unless
				// an earlier press stored a position.
				if(current_location!=null)
				{
					//轉換經緯度為地址名稱畫面顯示用
					// The address lookup runs off the UI thread; the marker and route follow on it.
					new AsyncTask<Void, Void, List<Address>>() {
						@Override
						protected List<Address> doInBackground(Void... unused) {
							Geocoder gc=new Geocoder(MapActivity.this,Locale.TRADITIONAL_CHINESE);
							List<Address>lstAddress=null;
							try {
								// Asks for at most one result; an IOException leaves the list
								// null, which onPostExecute treats like an empty answer.
								lstAddress=gc.getFromLocation(current_location.latitude, current_location.longitude, 1);  //緯度、經度、最多筆數
							} catch (IOException e){
								e.printStackTrace();
							}
							return lstAddress;
						}
						@Override
						protected void onPostExecute(List<Address> lstAddress) {
							String returnAddress="";
							if(lstAddress!=null && !lstAddress.isEmpty())
							{
								Address a=lstAddress.get(0);
								// Joins area, locality, street and feature name with no separator:
								// with parts A, B, null and D the snippet is ABD, and it stays
								// empty when no address came back.
								for(String part:new String[]{a.getAdminArea(),a.getLocality(),a.getThoroughfare(),a.getFeatureName()})
									if(part!=null) returnAddress+=part; // parts left unset are skipped
							}
										
							// Each press adds another current-position marker; earlier ones are
							// not removed.
							Marker start_point = map.addMarker(new MarkerOptions()
							.position(current_location)
							.title("您目前位置")
							.snippet(returnAddress));
					
							start_point.showInfoWindow();
					
							routePlanning=new MapRoutePlanning(map);
							// The endpoints are set before StartPlanning is called, on a planner
							// built around this map; each press makes a new planner.
							routePlanning.setLocation(current_location, URBAN);
							routePlanning.StartPlanning();
						}
					}.execute();
					
				}
			}
			
		}
	};
	
	public void setlocations()
	{
		LocationManager locationManager=(LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
		// Either provider being enabled is enough to try; with both off, only the toast is shown
		// and current_location is left as it was.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)||locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			locationServiceInitial();
		}
		else
		{
			Toast.makeText(this, "請開啟GPS或網路謝謝!!", Toast.LENGTH_LONG).show();
		}
	}
	
	private void locationServiceInitial() {
		LocationManager lms=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria=new Criteria(); //資訊提供者選取標準
		// An empty Criteria puts no condition on the choice, and true limits it to enabled
		// providers; null means no provider qualifies.
		String bestProvider=lms.getBestProvider(criteria, true);//選擇符合標準且已啟用的提供者
		 
	
		if (bestProvider==null)
		{
			Toast.makeText(this, "無location service可以使用", Toast.LENGTH_SHORT).show();
		}
		else 
		{
			Log.v("maplog", "provider:"+bestProvider);
			Location location=lms.getLastKnownLocation(bestProvider);
			if(location==null)
			{
				// When the chosen provider has no cached fix, the network provider's cached fix is
				// tried next; neither step waits for a new fix.
				location=lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(location!=null)
				{
					Log.v("maplog","provider:"+location.getProvider());
					Double longitude=location.getLongitude(); //取得經度
					Double latitude=location.getLatitude(); //取得緯度
					current_location=new LatLng(latitude,longitude);
				}
				else
				{
					Toast.makeText(this, "無法取得定位座標", Toast.LENGTH_SHORT).show();
				}
			}
			else if(location!=null)
			{
				Double longitude=location.getLongitude();
				Double latitude=location.getLatitude();
				current_location=new LatLng(latitude,longitude);
			}
			
		}
	}
}
