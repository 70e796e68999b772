/*
 * Binds trainer rows, sending image values that look like paths or URLs to an async loader and
 * leaving drawable ids to SimpleAdapter.
 */
package com.solroro.wgt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.solroro.main.SBApplication;

import java.util.HashMap;
import java.util.List;

/**
 * Binds the from/to pairs of each row on the caller's live list. An image value is a drawable id
 * (Integer), or a local path or URL that AsyncImageLoader loads, saving downloads under savePath.
 */
public class TrainerListAdapter extends SimpleAdapter {
	/**
	 * The folder that downloads are saved into, handed on to each loadBitmap call.
	 */
	private String mSavePath = null;
	private AsyncImageLoader mAsyncImageLoader = null;

	public TrainerListAdapter(SBApplication mSBApplication, Activity activity, List<HashMap<String, Object>> items,
			int resource, String[] from, int[] to, String savePath) {
		super(activity, items, resource, from, to);
		mSavePath = savePath;
		mAsyncImageLoader = new AsyncImageLoader(mSBApplication);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row is inflated anew, as in EMysListAdapter, so a late image never lands on a
		// recycled row.
		return super.getView(position, null, parent);
	}

	/**
	 * SimpleAdapter sends non-Integer image values here as text; a value containing a slash goes
	 * to the loader, and anything else gets the default handling.
	 */
	@Override
	public void setViewImage(ImageView v, String value) {
		if (value.contains("/")) {
			mAsyncImageLoader.loadBitmap(v, value, mSavePath);
		} else {
			super.setViewImage(v, value);
		}
	}
}
