/*
 * Binds report rows, using the shared helpers to turn r_isdoing into a mark that shows only for
 * the text "1".
 */
package com.solroro.wgt;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Program report rows; the r_isdoing view (the in-progress mark) shows while its flag is 1. The last
 * argument is unused (the caller passes null).
 */
public class ReportListAdapter extends SimpleAdapter {
	private int mDoingId = 0;

	public ReportListAdapter(Context context, List<HashMap<String, Object>> items, int resource,
			String[] from, int[] to, Object unused) {
		super(context, items, resource, from, to);
		// Stays 0 if r_isdoing is not bound, which leaves every TextView to receive its text.
		mDoingId = NotifisListAdapter.toId(from, to, "r_isdoing");
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (v.getId() == mDoingId) {
			NotifisListAdapter.showIf(v, text, "1");
		} else {
			v.setText(text);
		}
	}
}
