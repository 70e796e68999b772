/*
 * Puts bitmaps into an ImageView or a LinearLayout background, using SBApplication as a bitmap
 * cache keyed by path. The two-argument overloads decode bytes from Util.decodeBitmap on the
 * calling thread. The three-argument ones either load a local file or, for other paths, download
 * on an AsyncTask. That task caches the result under the local save path, shows it if the view is
 * still reachable, and writes it to that path.
 */
package com.solroro.wgt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solroro.function.comFunction;
import com.solroro.main.SBApplication;
import com.solroro.map.Util;

import java.lang.ref.WeakReference;

public class AsyncImageLoader {
	private SBApplication mSBApplication;

	public AsyncImageLoader(SBApplication mSBApplication) {
		this.mSBApplication = mSBApplication;
	}

	/**
	 * On a cache miss the decoded bitmap is stored under imagePath, so a later call with the same
	 * path skips decoding.
	 */
	public void loadBitmap(ImageView imageView, String imagePath) {

		Bitmap bitmap = mSBApplication.getBitmap(imagePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			bitmap = BitmapFactory.decodeByteArray(Util.decodeBitmap(imagePath),
					0, Util.decodeBitmap(imagePath).length);
			mSBApplication.addBitmap(imagePath, bitmap);
			imageView.setImageBitmap(bitmap);
		}
	}

	public void loadBitmap(ImageView imageView, String imagePath,
			String savePath) {
		String[] strs = imagePath.split("/");
		int lastIndex = strs.length - 1;
		if (lastIndex < 0)
			lastIndex = 0;
		if (comFunction.isNullorSpace(strs[0])) {
			Bitmap bitmap = mSBApplication.getBitmap(imagePath);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				Bitmap localBitmap = comFunction.createBitmapByLocal(imagePath);
				mSBApplication.addBitmap(imagePath, localBitmap);
				imageView.setImageBitmap(localBitmap);
			}
		} else {

			// Appended with no separator, so savePath must already end with one, e.g.
			// "/sdcard/img/" + "x.png".
			savePath = savePath + strs[lastIndex];
			GetMapTask task = new GetMapTask(imageView);

			// The download runs off the UI thread; the view is only touched later in onPostExecute
			// on the UI thread.
			task.execute(new String[] { imagePath, savePath });

		}
	}

	public void loadBitmap(LinearLayout mLayout, String imagePath) {

		Bitmap bitmap = mSBApplication.getBitmap(imagePath);
		if (bitmap != null) {
			mLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
			bitmap = BitmapFactory.decodeByteArray(Util.decodeBitmap(imagePath),
					0, Util.decodeBitmap(imagePath).length);
			mSBApplication.addBitmap(imagePath, bitmap);
			mLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}

	public void loadBitmap(LinearLayout mLayout, String imagePath,
			String savePath) {
		String[] strs = imagePath.split("/");
		int lastIndex = strs.length - 1;
		if (lastIndex < 0)
			lastIndex = 0;
		if (comFunction.isNullorSpace(strs[0])) {
			Bitmap bitmap = mSBApplication.getBitmap(imagePath);
			if (bitmap != null) {
				mLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				Bitmap localBitmap = comFunction.createBitmapByLocal(imagePath);
				mSBApplication.addBitmap(imagePath, localBitmap);
				mLayout.setBackgroundDrawable(new BitmapDrawable(localBitmap));
			}
		} else {

			savePath = savePath + strs[lastIndex];
			GetMapTask2 task = new GetMapTask2(mLayout);

			task.execute(new String[] { imagePath, savePath });

		}
	}

	public void recycleBitmap(String imagePath) {
		mSBApplication.recycleBitmap(imagePath);
	}

	/**
	 * Holds the view weakly so a view discarded during the download can be garbage-collected;
	 * get() then returns null and only caching and saving happen.
	 */
	class GetMapTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private String savePath = null;
		private final WeakReference<ImageView> imageViewReference;

		public GetMapTask(ImageView imageView) {

			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			savePath = params[1];
			return comFunction.createBitmapByUrl(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewReference != null) {

				// Cached under savePath, not the URL, and before the view check, so a lost view
				// still leaves the bitmap cached.
				mSBApplication.addBitmap(savePath, bitmap);
				ImageView imageView = imageViewReference.get();

				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
				// Writes the result to disk only when a save path was given.
				if (!comFunction.isNullorSpace(savePath)) {
					comFunction.saveBitmap(bitmap, savePath);
				}
			}
		}
	}

	/**
	 * Same flow as GetMapTask, but sets a LinearLayout background instead.
	 */
	class GetMapTask2 extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private String savePath = null;
		private final WeakReference<LinearLayout> layoutReference;

		public GetMapTask2(LinearLayout mLayout) {

			layoutReference = new WeakReference<LinearLayout>(mLayout);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			savePath = params[1];
			return comFunction.createBitmapByUrl(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			if (layoutReference != null) {

				mSBApplication.addBitmap(savePath, bitmap);
				LinearLayout mLayout = layoutReference.get();

				if (mLayout != null) {
					mLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
				if (!comFunction.isNullorSpace(savePath)) {
					comFunction.saveBitmap(bitmap, savePath);
				}
			}
		}
	}

}
