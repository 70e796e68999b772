/*
 * Returns a cached bitmap at once, or starts an AsyncTask that reads only the image's bounds,
 * picks a power-of-two sample size, decodes, caches the result under its path and hands it with
 * the original ImageView and path to the callback. Cached bitmaps are held softly, so the next
 * call after the system frees one decodes it again.
 */
package com.solroro.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Decodes local images off the UI thread, scaled down to about the screen's size, and keeps them
 * by path.
 */
public class AsyncImageLoaderByPath {
	/**
	 * A freed bitmap leaves its key in place with get() returning null, which loadBitmapByPath
	 * treats as a miss.
	 */
	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private int width, height;

	public interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, ImageView imageView, String imagePath);
	}

	public AsyncImageLoaderByPath(Context context) {
		width = context.getResources().getDisplayMetrics().widthPixels;
		height = context.getResources().getDisplayMetrics().heightPixels;
	}

	/** The cached bitmap, or null while it decodes; the callback then runs on the UI thread. */
	public Bitmap loadBitmapByPath(final String path, final ImageView iv, final ImageCallback cb) {
		Bitmap bm = cache.containsKey(path) ? cache.get(path).get() : null;
		if (bm != null) return bm;
		new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... v) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, o);
				o.inSampleSize = 1;
				while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) o.inSampleSize *= 2;
				o.inJustDecodeBounds = false;
				return BitmapFactory.decodeFile(path, o);
			}

			protected void onPostExecute(Bitmap b) {
				if (b != null) cache.put(path, new SoftReference<Bitmap>(b));
				// The callback also runs when decoding fails, with a null bitmap and nothing
				// cached.
				cb.imageLoaded(b, iv, path);
			}
		}.execute();
		return null;
	}
}
