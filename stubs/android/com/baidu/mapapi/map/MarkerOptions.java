// Stand-in for the Baidu Map SDK's MarkerOptions: position, icon and title of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng p) { position = p; return this; }

	/**
	 * The icon is not kept.
	 */
	public MarkerOptions icon(BitmapDescriptor i) { return this; }

	public MarkerOptions title(String t) { title = t; return this; }
}
