/*
 * An application-wide bitmap cache keyed by local path. Every method synchronizes on the
 * application object, so loaders on any thread share one consistent map.
 */
package com.solroro.main;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.HashMap;

public class SBApplication extends Application {
	// Decoded bitmaps by their local path, shared by the image loaders of every screen.
	private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public synchronized Bitmap getBitmap(String key) {
		Bitmap bitmap = bitmaps.get(key);
		// A recycled bitmap counts as a miss, so the caller decodes again. The stale entry stays
		// in the map until it is replaced.
		return bitmap == null || bitmap.isRecycled() ? null : bitmap;
	}

	public synchronized void addBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
	}

	public synchronized void recycleBitmap(String key) {
		// Dropping the reference is enough: a view may still draw the old bitmap.
		bitmaps.remove(key);
	}

	public synchronized int getBitmapCount() {
		return bitmaps.size();
	}
}
