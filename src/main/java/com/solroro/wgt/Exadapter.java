/*
 * Drives a two-level expandable list from two structures: a list of group maps, and for each group
 * a list of child maps. Each is bound to views by matching from keys to to ids. Group and child
 * rows reuse convertView but look their views up again on every call. A group's ImageViews show an
 * up or down arrow based on the expanded state rather than on data, and a child's title view is
 * hidden when its text is empty.
 */
package com.solroro.wgt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solroro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Exadapter extends BaseExpandableListAdapter {
	private Context mContext = null;
	private List<HashMap<String, Object>> mgroupList = null;
	private int mgroupResource = 0;
	private int[] mgroupTo = null;
	private String[] mgroupFrom = null;
	/**
	 * This is indexed by group position, so it needs one inner list for each entry in mgroupList,
	 * or getChildrenCount throws for the missing index.
	 */
	private ArrayList<List<HashMap<String, Object>>> mchildList = null;
	private int mchildResource = 0;
	private int[] mchildTo = null;
	private String[] mchildFrom = null;
	private LayoutInflater mInflater = null;

	public Exadapter(Context context, List<HashMap<String, Object>> groupItems,
			int groupResource, String[] groupFrom, int[] groupTo,
			ArrayList<List<HashMap<String, Object>>> childItems,
			int childResource, String[] childFrom, int[] childTo) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mgroupList = groupItems;
		mchildList = childItems;

		mgroupFrom = groupFrom;
		mchildFrom = childFrom;

		mgroupTo = groupTo;
		mchildTo = childTo;

		mgroupResource = groupResource;
		mchildResource = childResource;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null, like getGroup; the view methods read the maps directly.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View childview = convertView;
		if (childview == null) {
			childview = mInflater.inflate(mchildResource, parent, false);
		}
		final int count = mchildTo.length;
		final View[] holder = new View[count];

		for (int i = 0; i < count; i++) {
			holder[i] = childview.findViewById(mchildTo[i]);
			if (holder[i] != null) {
				final Object data = mchildList.get(groupPosition).get(
						childPosition).get(mchildFrom[i]);
				// A missing key or a null value binds as an empty string.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				// Child ImageViews are found but left unchanged; only TextViews receive data.
				if (holder[i] instanceof TextView) {
					setViewText((TextView) holder[i], text);
					// Only the tv_c_title view is hidden when empty. For example, a child map
					// without a value for that view's key yields "", and the view becomes GONE,
					// collapsing its space.
					if (mchildTo[i] == R.id.tv_c_title) {
						if (text.equals("")) {
							holder[i].setVisibility(View.GONE);
						} else {
							holder[i].setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		return childview;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mchildList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mgroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View groupview = convertView;
		if (groupview == null) {
			groupview = mInflater.inflate(mgroupResource, parent, false);
		}
		final int count = mgroupTo.length;
		final View[] holder = new View[count];

		for (int i = 0; i < count; i++) {
			holder[i] = groupview.findViewById(mgroupTo[i]);
			if (holder[i] != null) {
				final Object data = mgroupList.get(groupPosition).get(
						mgroupFrom[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				if (holder[i] instanceof TextView) {
					setViewText((TextView) holder[i], text);
				} else if (holder[i] instanceof ImageView) {
					// The data value is ignored here; the icon depends only on isExpanded.
					setViewImage((ImageView) holder[i], isExpanded);
				}
			}
		}
		return groupview;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are plain positions, which change when the data shifts, so they are not reported
		// as stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void setViewImage(ImageView v, boolean isExpanded) {
		if (isExpanded) {
			v.setImageResource(R.drawable.icon_p_up);
		} else {
			v.setImageResource(R.drawable.icon_p_down);
		}		
	}

	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

}
