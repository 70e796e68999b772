// Stand-in for the Baidu Map SDK's BaiduMap: draws nothing, keeps its overlays, and calls the marker-click
// listener when a marker is tapped (tap, which the real SDK does on a touch).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public final List<Marker> overlays = new ArrayList<Marker>();
	private OnMarkerClickListener listener;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public void setMapType(int type) {}

	public void setMapStatus(MapStatusUpdate update) {}

	public Marker addOverlay(OverlayOptions options) {
		// Any OverlayOptions other than MarkerOptions fails this cast, whereas the real SDK also
		// adds other kinds of overlay.
		Marker m = new Marker((MarkerOptions) options);
		overlays.add(m);
		return m;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) { listener = l; }

	/** What the SDK does when the user taps a marker. */
	public boolean tap(Marker marker) {
		return listener != null && listener.onMarkerClick(marker);
	}
}
