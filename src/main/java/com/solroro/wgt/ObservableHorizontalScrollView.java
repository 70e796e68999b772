/*
 * Detects the end of a horizontal scroll by sampling scrollX every 100 ms until two samples agree,
 * then reports that position.
 */
package com.solroro.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that, once startScrollerTask is called (on finger up), reports the scroll
 * position when it has stopped moving.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	public interface OnScrollStopListner {
		void onScrollChange(int scrollX);
	}

	private OnScrollStopListner mListener = null;
	private int mLast = 0;
	private final Runnable mTask = new Runnable() {
		@Override
		public void run() {
			// Still moving, so take a new sample and check again: 300 at finger up, 340 after 100
			// ms, then 340 again 100 ms later reports 340.
			if (mLast != getScrollX()) {
				startScrollerTask();
			} else if (mListener != null) {
				mListener.onScrollChange(mLast);
			}
		}
	};

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startScrollerTask() {
		mLast = getScrollX();
		postDelayed(mTask, 100);
	}

	public void setOnScrollStopListner(OnScrollStopListner l) {
		mListener = l;
	}
}
