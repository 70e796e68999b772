/*
 * Builds a vertical wheel from a ScrollView holding one LinearLayout of every adapter view. The
 * data observer rebuilds those views, onMeasure pads the list so any item can sit mid-view, and
 * onLayout applies a pending scroll to the selection. A finger up and every scroll change
 * reschedule mSettle 50 ms ahead, so it runs once scrolling pauses and snaps to a whole item. All
 * items are taken to be as tall as the first.
 */
package com.solroro.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical selector over an adapter's items: the selected item sits in the middle. When a
 * drag or fling stops, it snaps to the nearest item, selects it and tells the OnEndFlingListener.
 */
public class TosGallery extends ScrollView {

	public interface OnEndFlingListener {
		void onEndFling(TosGallery v);
	}

	/** The size of an item view. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private final LinearLayout mItems;
	private BaseAdapter mAdapter = null;
	private OnEndFlingListener mListener = null;
	private int mSelected = 0;
	/** Scroll to the selected item at the next layout. */
	private boolean mSync = false;
	private boolean mTouching = false;
	private boolean mByUser = false;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Every item view is rebuilt with no reuse, so any adapter change replaces the whole
			// list.
			mItems.removeAllViews();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mItems.addView(mAdapter.getView(i, null, mItems));
			}
			// Clamps the selection into range; with an empty adapter min gives -1 and max lifts it
			// to 0.
			mSelected = Math.max(0, Math.min(mSelected, mAdapter.getCount() - 1));
			mSync = true;
		}
	};

	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			int h = itemHeight();
			// Gives up while a finger is down, since its up posts this again, or before the items
			// have a height.
			if (mTouching || h == 0) {
				return;
			}
			// The nearest item: with 40 px items, scrollY 95 gives 2.375, which rounds to 2 and
			// snaps to 80.
			int pos = Math.max(0, Math.min(Math.round(getScrollY() / (float) h), mItems.getChildCount() - 1));
			// If this moves the view, onScrollChanged posts one more settle, which finds the view
			// aligned and does nothing.
			scrollTo(0, pos * h);
			if (pos != mSelected) {
				mSelected = pos;
				playSoundEffect(SoundEffectConstants.CLICK);
			}
			// Cleared here so that later programmatic scrolls do not call the listener.
			if (mByUser) {
				mByUser = false;
				if (mListener != null) {
					mListener.onEndFling(TosGallery.this);
				}
			}
		}
	};

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		mItems = new LinearLayout(context);
		mItems.setOrientation(LinearLayout.VERTICAL);
		addView(mItems, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnEndFlingListener(OnEndFlingListener l) {
		mListener = l;
	}

	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// The adapter must not be null; onChanged runs at once to fill the list from it.
		mAdapter.registerDataSetObserver(mObserver);
		mObserver.onChanged();
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public void setSelection(int position) {
		// Not clamped here; the scroll waits for layout, when item heights are known.
		mSelected = position;
		mSync = true;
		requestLayout();
	}

	public int getSelectedItemPosition() {
		return mSelected;
	}

	protected int itemHeight() {
		return mItems.getChildCount() == 0 ? 0 : mItems.getChildAt(0).getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Room above the first and below the last item, so that each can sit in the middle.
		int pad = Math.max(0, (getMeasuredHeight() - itemHeight()) / 2);
		// Measuring again only when the padding changes keeps the child's height in step; a 200 px
		// view with 40 px items pads 80 px at each end.
		if (mItems.getPaddingTop() != pad) {
			mItems.setPadding(0, pad, 0, pad);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mSync) {
			mSync = false;
			scrollTo(0, mSelected * itemHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
			mByUser = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			// Removing first keeps a single pending settle per pause rather than one per event.
			removeCallbacks(mSettle);
			postDelayed(mSettle, 50);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A fling keeps scrolling after the finger is up: settle once it has been still a while.
		removeCallbacks(mSettle);
		postDelayed(mSettle, 50);
	}
}
