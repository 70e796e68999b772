/*
 * Runs as a started service with no binding: on each start it stores the last known fix of the GPS
 * and network providers, if any, then registers for updates from both with a 60-second minimum
 * interval and 10-metre minimum distance. Every fix overwrites m_Latitude and m_Longitude as
 * strings, and updates stop in onDestroy.
 */
package com.solroro.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.solroro.pref.sPreferences;

/** Keeps the member's coordinates in prefs m_Latitude / m_Longitude (GPS and network). */
public class appLocationService extends Service implements LocationListener {
	private LocationManager lm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// A provider that is missing or not permitted throws; the catch skips it so the other
			// one is still tried.
			try {
				// GPS is handled first, so when both have a last fix the network one is what stays
				// stored.
				onLocationChanged(lm.getLastKnownLocation(provider));
				lm.requestLocationUpdates(provider, 60000, 10, this);
			} catch (Exception e) {
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (lm != null) lm.removeUpdates(this);
		super.onDestroy();
	}

	public void onLocationChanged(Location location) {
		// getLastKnownLocation gives null when a provider has no fix yet; nothing is written then.
		if (location == null) return;
		sPreferences sp = new sPreferences(this);
		// Kept as text: a latitude of 31.23 is stored as "31.23".
		sp.updateSp("m_Latitude", String.valueOf(location.getLatitude()));
		sp.updateSp("m_Longitude", String.valueOf(location.getLongitude()));
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
