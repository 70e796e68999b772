// Stand-in for the Baidu Map SDK's GeoCodeResult (never delivered by the stand-in GeoCoder).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {}
