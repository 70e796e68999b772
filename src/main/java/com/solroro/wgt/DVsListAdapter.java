/*
 * Binds device rows through SimpleAdapter, but turns the d_isselect binding into a visibility
 * switch instead of text.
 */
package com.solroro.wgt;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Found sensors by name; the d_isselect view (the mark of the device to link) shows while its
 * flag is "1". The last argument is unused (the caller passes null).
 */
public class DVsListAdapter extends SimpleAdapter {
	private int mSelectId = 0;

	public DVsListAdapter(Context context, List<HashMap<String, Object>> items, int resource,
			String[] from, int[] to, Object unused) {
		super(context, items, resource, from, to);
		// Looked up once; it stays 0 when d_isselect is not among the from keys, and then the
		// bound TextViews just get their text.
		mSelectId = NotifisListAdapter.toId(from, to, "d_isselect");
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() == mSelectId) {
			NotifisListAdapter.showIf(v, text, "1");
		} else {
			v.setText(text);
		}
	}
}
