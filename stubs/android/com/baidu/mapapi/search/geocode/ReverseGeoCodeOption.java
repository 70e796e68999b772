// Stand-in for the Baidu Map SDK's ReverseGeoCodeOption: the point to look up.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
	/**
	 * The point isn't kept.
	 */
	public ReverseGeoCodeOption location(LatLng l) { return this; }
}
