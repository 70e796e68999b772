// Stand-in for the Baidu Map SDK's MapStatus: the centre and zoom of the map (the stand-in draws none).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public static class Builder {
		/**
		 * target and zoom are not kept.
		 */
		public Builder target(LatLng t) { return this; }

		public Builder zoom(float z) { return this; }

		public MapStatus build() { return new MapStatus(); }
	}
}
