/*
 * STAND-IN for Google Maps' com.google.android.gms.maps.GoogleMap (see MapFragment). It draws
 * nothing: it keeps the markers, the camera position and the polylines the code sets, and
 * getMarkers()/getPolylines() (not in the real API) let a test read them.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public final void moveCamera(CameraUpdate update) {
		camera = update.position();
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}
}
