/*
 * Vertical twin of the horizontal observer: samples scrollY every 100 ms after startScrollerTask
 * and reports once it stops changing.
 */
package com.solroro.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that, once startScrollerTask is called (on finger up), reports the scroll
 * position when it has stopped moving.
 */
public class ObservableScrollView extends ScrollView {

	public interface OnScrollStopListner {
		void onScrollChange(int scrollY);
	}

	private OnScrollStopListner mListener = null;
	private int mLast = 0;
	private final Runnable mTask = new Runnable() {
		@Override
		public void run() {
			if (mLast != getScrollY()) {
				startScrollerTask();
			} else if (mListener != null) {
				// With no listener set, the stop is simply dropped.
				mListener.onScrollChange(mLast);
			}
		}
	};

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startScrollerTask() {
		mLast = getScrollY();
		// Each call posts another check, so the listener fires only after a 100 ms stretch with no
		// vertical movement.
		postDelayed(mTask, 100);
	}

	public void setOnScrollStopListner(OnScrollStopListner l) {
		mListener = l;
	}
}
