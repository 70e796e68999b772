/*
 * Passes every constructor argument straight to TrainerListAdapter and overrides nothing, so any
 * change to how its rows bind belongs in that class.
 */
package com.solroro.wgt;

import android.app.Activity;

import com.solroro.main.SBApplication;

import java.util.HashMap;
import java.util.List;

/**
 * The exercise rows of one calendar day: names, image, group x times and score, bound as
 * TrainerListAdapter binds a row.
 */
public class CVEListAdapter extends TrainerListAdapter {

	public CVEListAdapter(SBApplication mSBApplication, Activity activity, List<HashMap<String, Object>> items,
			int resource, String[] from, int[] to, String savePath) {
		super(mSBApplication, activity, items, resource, from, to, savePath);
	}
}
