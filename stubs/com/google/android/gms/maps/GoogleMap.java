// Stand-in for Google Play services' maps: no drawing; the map keeps its markers and the place its
// camera was moved to, so they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private OnCameraChangeListener cameraChangeListener;

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.getCameraPosition();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	/**
	 * This stub never calls either listener, whereas Google Play services' map calls them on a
	 * camera change and on a tap of the location button.
	 */
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}
}
