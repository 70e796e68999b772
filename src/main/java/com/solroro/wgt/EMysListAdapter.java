/*
 * Binds list rows from maps: each view named in the to ids gets text or an image from the matching
 * from key. A selection icon is shown or hidden from the bound tv_isselect text. Tapping the row
 * area stores that row's values through sPreferences and then opens either deviceLinkActivity or
 * videoActivity. getView inflates the row and caches its views in a View array tag, and bindView
 * fills them in the same index order.
 */
package com.solroro.wgt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.main.SBApplication;
import com.solroro.main.deviceLinkActivity;
import com.solroro.main.videoActivity;
import com.solroro.pref.sPreferences;

import java.util.HashMap;
import java.util.List;

public class EMysListAdapter extends SimpleAdapter {

	private Activity mActivity = null;	
	private int mResource = 0;
	private int[] mTo = null;
	private List<HashMap<String, Object>> mList = null;
	private String[] mFrom = null;
	private LayoutInflater mInflater = null;
	private String mSavePath = null;
	private sPreferences isPreferences = null;
	private AsyncImageLoader mAsyncImageLoader = null;
	
	public EMysListAdapter(SBApplication mSBApplication, Activity activity, List<HashMap<String, Object>> items,
			int resource, String[] from, int[] to, String mSavePath) {
		super(activity, items, resource, from, to);
		mActivity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This keeps the caller's list itself, not a copy, so bindView and the click handler see
		// any changes made to it.
		mList = items;
		mFrom = from;
		mTo = to;
		mResource = resource;		
		this.mSavePath = mSavePath;
		isPreferences = new sPreferences(activity);
		
		mAsyncImageLoader = new AsyncImageLoader(mSBApplication);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(mResource, parent, false);
		
		final int[] to = mTo;
		final int count = to.length;
		// holder[i] pairs with to[i] and from[i]. An entry is null when the layout has no view
		// with that id, and bindView skips it.
		final View[] holder = new View[count];

		for (int i = 0; i < count; i++) {
			holder[i] = v.findViewById(to[i]);
		}
		
		v.setTag(holder);
		Log.i("","tag ssss=ddd==ss21=");
		bindView(position, v);
		
		return v;
	}

	private void bindView(final int position, View view) {
		final HashMap<String, Object> dataSet = mList.get(position);
		if (dataSet == null) {
			return;
		}
		
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				if (v instanceof TextView) {
					setViewText((TextView) v, text);
				} else if (v instanceof ImageView) {
					setViewImage((ImageView) v, text);
				}
			}
		}
		
		Log.i("","tag ssss=ddd==ss22=");
		
		// This is read after the loop because tv_isselect gets its text from the from/to binding.
		// The layout must contain tv_isselect, iv_select and rl_exercise_do. Any text other than
		// "0", including empty text, shows the icon.
		TextView tv_isselect = (TextView) view.findViewById(R.id.tv_isselect);
		ImageView iv_select = (ImageView) view.findViewById(R.id.iv_select);
		
		if (tv_isselect.getText().toString().equals("0")) {
			iv_select.setVisibility(View.GONE);
		} else {
			iv_select.setVisibility(View.VISIBLE);
		}
		
		Log.i("","tag ssss=ddd==ss2=");
		RelativeLayout rl_exercise_do = (RelativeLayout) view.findViewById(R.id.rl_exercise_do);
		// e_id is captured at bind time, but the other stored values are read from mList by
		// position when the row is tapped. They therefore come from whatever map sits at that
		// index then.
		final String e_id = mList.get(position).get("e_id").toString();
		rl_exercise_do.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPreferences.updateSp("xl_e_id", e_id);
				isPreferences.updateSp("xl_e_weight", "");
				isPreferences.updateSp("xl_e_isProgram", "0");				
				isPreferences.updateSp("xl_e_videoUrl", mActivity.getString(R.string.app_tmp_path) + mList.get(position).get("e_id").toString() + "." +
						comFunction.getSuffix(mList.get(position).get("e_videoUrl").toString()));
				isPreferences.updateSp("xl_e_name", mList.get(position).get("e_name").toString());
				isPreferences.updateSp("xl_e_proced", mList.get(position).get("e_proced").toString());
				isPreferences.updateSp("xl_e_pt", position);
				isPreferences.updateSp("xl_e_peid", "");
				isPreferences.updateSp("ex_f_home", false);
				
				// With no linked device, deviceLinkActivity starts for a result with request code
				// 0. Otherwise videoActivity starts with e_iseplay set to 1.
				if (!isPreferences.getSp().getBoolean("sb_device_islinking", false)) {
					mActivity.startActivityForResult(new Intent(mActivity, deviceLinkActivity.class), 0);
				} else {
					mActivity.startActivity(new Intent(mActivity, videoActivity.class).putExtra("e_iseplay", 1));
				}
			}
			
		});
	}
	
	@Override
	public void setViewImage(ImageView v, String value) {
		if (!value.trim().replace("null", "").equals("")) {
			String[] tmp_str = value.trim().split("/");
			// A value without '/' must parse as an integer resource id, or Integer.valueOf throws
			// NumberFormatException. Unlike DownloadBaseAdapter, this does not set the view's tag
			// before the async load.
			if (tmp_str.length == 1) {
				v.setImageResource(Integer.valueOf(value));
			} else {
				mAsyncImageLoader.loadBitmap(v, value, mSavePath);
			}
		}
	}

	@Override
	public void setViewText(TextView v, String text) {
		v.setText(text);
	}
}
