// Stand-in for the Baidu Map SDK's BitmapDescriptor: a marker icon (the stand-in draws none).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	public void recycle() {}
}
