// Stand-in for the Baidu Map SDK's GeoCoder: there is no geocoding service, so a reverse lookup
// answers at once with a result that has no address.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() { return new GeoCoder(); }

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) { listener = l; }

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (listener != null) listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult());
		return true;
	}
}
