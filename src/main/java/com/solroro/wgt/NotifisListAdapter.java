/*
 * Binds notification rows, and holds the key-to-view lookup and show/hide helper that the device
 * and report adapters also call.
 */
package com.solroro.wgt;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Notification rows. The n_isselect view shows while the row is selected ("1") and the n_isread
 * view (the unread mark) while it is unread ("0"); those two views keep their own look and text.
 */
public class NotifisListAdapter extends SimpleAdapter {
	private int mSelectId = 0;
	private int mReadId = 0;

	public NotifisListAdapter(Context context, List<HashMap<String, Object>> items, int resource,
			String[] from, int[] to) {
		super(context, items, resource, from, to);
		mSelectId = toId(from, to, "n_isselect");
		mReadId = toId(from, to, "n_isread");
	}

	/** The view id that key is bound to, or 0. */
	static int toId(String[] from, int[] to, String key) {
		// First match wins; to must be at least as long as from, since the index found in from is
		// read from to.
		for (int i = 0; i < from.length; i++) {
			if (from[i].equals(key)) {
				return to[i];
			}
		}
		return 0;
	}

	/** Shows v when value equals shownOn, else hides it. */
	static void showIf(TextView v, String value, String shownOn) {
		// INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift as
		// the mark toggles.
		v.setVisibility(value.equals(shownOn) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void setViewText(TextView v, String text) {
		// Each matched branch replaces setText, so the flag strings never appear as text in the
		// mark views.
		if (v.getId() == mSelectId) {
			showIf(v, text, "1");
		} else if (v.getId() == mReadId) {
			showIf(v, text, "0");
		} else {
			v.setText(text);
		}
	}
}
