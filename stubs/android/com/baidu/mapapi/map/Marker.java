// Stand-in for the Baidu Map SDK's Marker: an overlay made from MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final LatLng position;
	private final String title;

	Marker(MarkerOptions o) {
		position = o.position;
		title = o.title;
	}

	public LatLng getPosition() { return position; }

	public String getTitle() { return title; }
}
