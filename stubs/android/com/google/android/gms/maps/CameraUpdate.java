/*
 * STAND-IN for Google Maps' com.google.android.gms.maps.CameraUpdate (see MapFragment): the
 * position GoogleMap.moveCamera moves its camera to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}

	CameraPosition position() {
		return position;
	}
}
