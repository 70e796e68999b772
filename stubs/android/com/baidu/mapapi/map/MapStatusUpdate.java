// Stand-in for the Baidu Map SDK's MapStatusUpdate: a new MapStatus for the map.
package com.baidu.mapapi.map;

public class MapStatusUpdate {}
