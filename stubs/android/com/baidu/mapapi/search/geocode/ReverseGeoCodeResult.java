// Stand-in for the Baidu Map SDK's ReverseGeoCodeResult: it has no address.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
	public String getAddress() { return null; }
}
