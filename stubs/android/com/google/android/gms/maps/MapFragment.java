/*
 * STAND-IN for Google Maps' com.google.android.gms.maps.MapFragment: served versions have no
 * getMap() and need Google Play services to draw. This one is a plain Fragment (layouts inflate it
 * from a <fragment> tag) whose getMap() returns a GoogleMap that keeps what the code puts on it.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public final GoogleMap getMap() {
		return map;
	}
}
