/*
 * Draws a driving route on the given map between two set points. Call setLocation before
 * StartPlanning, since getDirections builds its request from from and to. StartPlanning runs
 * getDirections and parseRoute on a worker thread, then hands the point list to onPostExecute,
 * which adds the line to map on the UI thread. The three fields are the only state, read by both
 * threads.
 */
package tw.com.telvavo.u1go;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Plans a route between two points with the directions service and draws it on the map as a
 * line: the request runs off the UI thread, the line is added on it. A failed request draws
 * nothing.
 */
public class MapRoutePlanning {

	private static final String TAG = "MapRoutePlanning";
	private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

	private GoogleMap map;
	private LatLng from, to;

	public MapRoutePlanning(GoogleMap map) {
		this.map = map;
	}

	public void setLocation(LatLng from, LatLng to) {
		this.from = from;
		this.to = to;
	}

	public void StartPlanning() {
		new AsyncTask<Void, Void, List<LatLng>>() {
			@Override
			protected List<LatLng> doInBackground(Void... params) {
				try {
					// Any exception becomes null, including a network error, bad JSON or a missing
					// key such as an empty routes array. parseRoute also returns null for a non-OK
					// status.
					return parseRoute(getDirections());
				} catch (Exception e) {
					Log.e(TAG, "route planning failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<LatLng> points) {
				// A line needs at least two points, so null or a single point draws nothing.
				if (points != null && points.size() > 1) {
					map.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(10));
				}
			}
		}.execute();
	}

	private String getDirections() throws Exception {
		// Coordinates are sent as decimal latitude,longitude pairs, for example
		// origin=1.5,2.5&destination=3.5,4.5.
		String address = DIRECTIONS_URL + "?origin=" + from.latitude + "," + from.longitude
				+ "&destination=" + to.latitude + "," + to.longitude;
		// ServerSetting.url may replace the scheme and host with a configured server. Otherwise
		// the address goes out as built.
		HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.url(address)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			return new String(ECAPIService.read(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** The first route's points: its first leg's start, then the end of every step in turn. */
	private List<LatLng> parseRoute(String json) throws Exception {
		JSONObject result = new JSONObject(json);
		if (!"OK".equals(result.getString("status"))) {
			Log.w(TAG, "directions status " + result.getString("status"));
			return null;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		JSONArray legs = result.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		// The start point is added once. For example, two legs of 2 and 3 steps give 1 + 5 = 6
		// points.
		points.add(toLatLng(legs.getJSONObject(0).getJSONObject("start_location")));
		for (int i = 0; i < legs.length(); i++) {
			JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				points.add(toLatLng(steps.getJSONObject(j).getJSONObject("end_location")));
			}
		}
		return points;
	}

	private LatLng toLatLng(JSONObject location) throws Exception {
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}
}
