// Stand-in for Google Play services' maps (no registry here serves them): a fragment that draws
// nothing and hands out one GoogleMap, which keeps what the screen puts on it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * Never null, unlike Play services' getMap.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
