/*
 * Stretches each row to an equal share of a list height given from outside.
 */
package com.solroro.wgt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Strength-type rows that share the list's height once setLvHeight has given it.
 */
public class PBaseAdapter extends SimpleAdapter {
	private int mLvHeight = 0;

	public PBaseAdapter(Context context, List<HashMap<String, Object>> items, int resource,
			String[] from, int[] to) {
		super(context, items, resource, from, to);
	}

	public void setLvHeight(int height) {
		mLvHeight = height;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (getCount() > 0) {
			// An integer share: a 600 px list with 4 rows gives each row at least 150 px; before
			// setLvHeight the share is 0, which leaves rows at their natural height.
			v.setMinimumHeight(mLvHeight / getCount());
		}
		return v;
	}
}
