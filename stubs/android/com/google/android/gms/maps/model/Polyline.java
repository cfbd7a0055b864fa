/*
 * STAND-IN for Google Maps' com.google.android.gms.maps.model.Polyline (see ../MapFragment): a
 * line GoogleMap keeps, with its points, colour and width.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
