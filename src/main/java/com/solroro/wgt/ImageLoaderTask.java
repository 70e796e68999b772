/*
 * Loads bitmaps for image views or layout backgrounds off the UI thread and keeps them in a map of
 * soft references keyed by the target's tag string. Each loadBitmap variant reads the source from
 * that tag and checks the cache, except loadBitmap2, which always loads. On a miss it starts one
 * of four AsyncTask subclasses that read a local file or URL, put the result in the shared cache,
 * show it, and save downloaded bitmaps under a path built from savePath. loadBitmap4 also records
 * the screen width, which GetMapTask4 uses for scaling, and releaseBitmapCache recycles and
 * empties the cache.
 */
package com.solroro.wgt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solroro.function.comFunction;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ImageLoaderTask {

	/**
	 * Soft references let the VM free bitmaps under memory pressure. A freed entry shows up as a
	 * null get() and is removed on the next lookup. Tasks write to this map only in onPostExecute,
	 * which AsyncTask runs on the main thread.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * loadBitmap4 sets this and a GetMapTask4 reads it when it finishes, so a newer call's width
	 * applies to any task still running.
	 */
	private int dWidthPixels = 0;

	public void loadBitmap(ImageView imageView, String savePath, Bitmap localImage, int posType) {
		// The caller must set the tag to the image source beforehand, because the tag is both the
		// cache key and the task's input.
		String url = (String) imageView.getTag();
		
		Log.i("","tag sss logoodd1=" + url);
		
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> softReference = imageCache.get(url);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// Nothing is shown on this call. The stale entry is dropped so that a later call
				// for the same tag starts a new load.
				imageCache.remove(url);
			}
		} else {
			GetMapTask task = new GetMapTask(imageView);
			task.execute(url, savePath);
		}
	}
	
	public void loadBitmap2(ImageView mImageView, String savePath, Bitmap localImage, int posType) {
		String url = (String) mImageView.getTag();
		
		// There is no cache check here, so each call starts a fresh task, though the result is
		// still put in the cache.
		GetMapTask2 task = new GetMapTask2(mImageView);
		task.execute(url, savePath);
	}
	
	public void loadBitmap3(LinearLayout mLinearLayout, String savePath, Bitmap localImage) {
		String url = (String) mLinearLayout.getTag();
		
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> softReference = imageCache.get(url);
			Bitmap bitmap = softReference.get();			
			if (bitmap != null) {
				mLinearLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				imageCache.remove(url);
			}
		} else {
			GetMapTask3 task = new GetMapTask3(mLinearLayout);
			task.execute(url, savePath);
		}
	}
	
	public void loadBitmap4(ImageView imageView, String savePath, Activity activity) {
		Log.i("","tag sss==dong=" + savePath);
		dWidthPixels = activity.getResources().getDisplayMetrics().widthPixels;
		String url = (String) imageView.getTag();

		
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> softReference = imageCache.get(url);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageCache.remove(url);
			}
		} else {
			GetMapTask4 task = new GetMapTask4(imageView);
			task.execute(url, savePath);
		}
	}

	/**
	 * Recycled bitmaps can no longer be drawn, so call this only after no view displays them.
	 */
	public void releaseBitmapCache() {
		if (imageCache != null) {
			for (Map.Entry<String, SoftReference<Bitmap>> entity : imageCache.entrySet()) {
				Bitmap bitmap = entity.getValue().get();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			imageCache.clear();
		}
	}

	class GetMapTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String position;
		private String url;
		private boolean isLocal = false;
		private String savePath = null;		

		public GetMapTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			String[] strs = url.split("/");
			int i = strs.length - 1;
			if (i < 0) {
				i = 0;
			}
			savePath = params[1] + strs[i];
			
			Bitmap bitmap = null;
			if (comFunction.isNullorSpace(strs[0])) {
				isLocal = true;
				bitmap = comFunction.createBitmapByLocal(url);
			} else {
				bitmap = comFunction.createBitmapByUrl(url);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				// A cancelled result becomes null but is still cached and set, which clears the
				// view's image.
				bitmap = null;
			}
			
			if (imageViewReference != null) {
				// A null bitmap is cached too, as a reference whose get() is null, so the next
				// lookup removes it.
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}

				// Only downloaded bitmaps are written back; an image read from a local file is not
				// saved again.
				if (!isLocal && !comFunction.isNullorSpace(savePath)) {
					comFunction.saveBitmap(bitmap, savePath);
				}
			}
		}
	}
	
	class GetMapTask2 extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String position;
		private String url;
		private boolean isLocal = false;
		private String savePath = null;		

		public GetMapTask2(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			String[] strs = url.split("/");
			
			// Unlike GetMapTask, this uses savePath as given, with no file name appended.
			savePath = params[1];
			
			Bitmap bitmap = null;
			if (comFunction.isNullorSpace(strs[0])) {
				isLocal = true;
				bitmap = comFunction.createBitmapByLocal(url);
			} else {
				bitmap = comFunction.createBitmapByUrl(url);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			
			if (imageViewReference != null) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}

				if (!isLocal && !comFunction.isNullorSpace(savePath)) {
					comFunction.saveBitmap(bitmap, savePath);
				}
			}
		}
	}
	
	class GetMapTask3 extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<LinearLayout> layoutReference;
		private String position;
		private String url;
		private boolean isLocal = false;
		private String savePath = null;		

		public GetMapTask3(LinearLayout mLinearLayout) {
			layoutReference = new WeakReference<LinearLayout>(mLinearLayout);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			String[] strs = url.split("/");
			
			savePath = params[1];
			
			Bitmap bitmap = null;
			if (comFunction.isNullorSpace(strs[0])) {
				isLocal = true;
				bitmap = comFunction.createBitmapByLocal(url);
			} else {
				bitmap = comFunction.createBitmapByUrl(url);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			
			if (layoutReference != null) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				
				// As on a loadBitmap3 cache hit, a loaded bitmap becomes the layout's background.
				LinearLayout mLinearLayout = layoutReference.get();
				if (mLinearLayout != null && bitmap != null) {
					mLinearLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}

				if (!isLocal && !comFunction.isNullorSpace(savePath)) {
					comFunction.saveBitmap(bitmap, savePath);
				}
			}
		}
	}
	
	class GetMapTask4 extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String position;
		private String url;
		private boolean isLocal = false;
		private String savePath = null;		

		public GetMapTask4(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];			
			savePath = params[1];
			
			Bitmap bitmap = null;
			// The source counts as local only when it equals the save path, that is, when the
			// caller passes the saved file's path as both.
			if (url.equals(savePath)) {
				Log.i("","tag sss==dong=loc");
				isLocal = true;
				bitmap = comFunction.createBitmapByLocal(url);
			} else {
				bitmap = comFunction.createBitmapByUrl(url);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			
			if (imageViewReference != null) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				
				ImageView imageView = imageViewReference.get();
				// A failed download or decode leaves the view as it was.
				if (imageView != null && bitmap != null) {
					// Example: a 540x300 bitmap on a screen 1080 pixels wide gives a scale of 2.0
					// and a 1080x600 result.
					int pWidth = bitmap.getWidth();  
			        int pHeight = bitmap.getHeight();  

			        // scale to the screen width, keeping the aspect ratio
			        float scaleWidth = ((float) dWidthPixels / pWidth);
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleWidth);

					Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, pWidth, pHeight, matrix, true);

					imageView.setImageBitmap(newBmp);
				}

				if (!isLocal && !comFunction.isNullorSpace(savePath)) {
					// The original unscaled bitmap is saved, not newBmp.
					comFunction.saveBitmap(bitmap, savePath);
				}
			}
		}
	}
}
