/*
 * Supplies an internal ListView as the pull-to-refresh child, adds the base's header layout to it
 * as a non-selectable header row, and forwards the adapter and item-click listener to that list.
 * Because the header fills row 0, clicked positions are one higher than adapter indices.
 */
package com.solroro.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solroro.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * A ListView that refreshes by pulling. Its pull-down layout is the list's header row, so item
 * positions count it: the first item is at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/**
	 * Exposes ListView's own setEmptyView through EmptyViewMethodAccessor.
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs are not passed on, so XML attributes on this view configure only the outer layout,
		// not the list.
		ListView lv = new InternalListView(context, null);
		// Passing false keeps the header row from being selected or clicked like an item.
		lv.addHeaderView(mHeader, null, false);
		return lv;
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}
}
