/*
 * Intercepts a vertical drag once it passes the touch slop and the child can't scroll further that
 * way, then opens the header (pulling down) or footer (pulling up) to half the drag, switching its
 * label from pull to release at a 60 dp threshold. Released at or past it, the layout stays at the
 * threshold height with the refreshing label, mRefreshing blocks new pulls, and the listener is
 * called; onRefreshComplete collapses both. The subclass supplies the child and places mHeader
 * inside it, while the footer is added here below it.
 */
package com.solroro.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a scrolling view T. Pulled down while T is at its start, or up while T is at its end,
 * it opens a loading layout; let go far enough, it calls the listener's method for that end (if
 * the Mode allows that end) and keeps the layout open until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header or footer: its height is how far it is pulled open. */
	static class LoadingLayout extends TextView implements ILoadingLayout {
		/**
		 * open picks among these: mPull below the threshold, mRelease at or above it, mRefreshing
		 * while refreshing; the ILoadingLayout setters replace them.
		 */
		CharSequence mPull = "\u2193", mRelease = "\u2191", mRefreshing = "\u2026", mLastUpdated = "", mLabel = "";
		int mHeight = 0;

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}

		void open(int height, CharSequence label) {
			mHeight = height;
			mLabel = label;
			// A non-empty last-updated text appears on a second line under the label.
			setText(mLastUpdated.length() == 0 ? label : label + "\n" + mLastUpdated);
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Width comes from the text measurement but height is forced to mHeight, so a height
			// of 0 hides the layout fully.
			setMeasuredDimension(getMeasuredWidth(), mHeight);
		}

		public void setPullLabel(CharSequence label) {
			mPull = label;
		}

		public void setRefreshingLabel(CharSequence label) {
			mRefreshing = label;
		}

		public void setReleaseLabel(CharSequence label) {
			mRelease = label;
		}

		public void setTextTypeface(Typeface tf) {
			setTypeface(tf);
		}

		public void setLoadingDrawable(Drawable d) {
			setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}

		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdated = label;
			// Reopening at the current height and label makes the new text show at once.
			open(mHeight, mLabel);
		}
	}

	protected final LoadingLayout mHeader;
	private final LoadingLayout mFooter;
	protected final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener = null;
	private final int mTouchSlop;
	/** How far a layout must be pulled open to refresh. */
	private final int mThreshold;
	private float mDownY = 0;
	/** +1 pulling the header, -1 pulling the footer, 0 not pulling. */
	private int mPulling = 0;
	/**
	 * True from the release that starts a refresh until onRefreshComplete; pullable refuses new
	 * pulls meanwhile.
	 */
	private boolean mRefreshing = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// On a density-2 screen this is 120 px, and since the layout opens at half the finger
		// distance the finger must travel 240 px.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new LoadingLayout(context);
		mFooter = new LoadingLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 gives the child all space the footer leaves, keeping the
		// footer at the bottom.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/** Makes T, which shows mHeader at its start (a ListView as its header row). */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		// Only the header's labels are reachable through the proxy; the footer keeps its default
		// labels.
		return mHeader;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		// Both layouts close whichever end refreshed.
		mHeader.open(0, "");
		mFooter.open(0, "");
	}

	/** +1 if a pull by dy may open the header, -1 the footer, else 0. */
	private int pullable(float dy) {
		// With a slop of 16 px, a 10 px move opens nothing.
		if (mRefreshing || Math.abs(dy) < mTouchSlop) {
			return 0;
		}
		// canScrollVertically(-1) false means the child is already at its top; (1) below means it
		// is at its bottom.
		if (dy > 0 && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && !mRefreshableView.canScrollVertically(-1)) {
			return 1;
		}
		if (dy < 0 && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH) && !mRefreshableView.canScrollVertically(1)) {
			return -1;
		}
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = 0;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPulling == 0) {
			// The decision is made once per gesture; once mPulling is set, returning true passes
			// the rest of the gesture to onTouchEvent.
			mPulling = pullable(ev.getY() - mDownY);
		}
		return mPulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = 0;
			// Accepting the down event unless disabled lets this view receive the following moves
			// when no child took the touch.
			return mMode != Mode.DISABLED;
		case MotionEvent.ACTION_MOVE:
			if (mPulling == 0) {
				mPulling = pullable(dy);
			}
			if (mPulling != 0) {
				LoadingLayout l = mPulling > 0 ? mHeader : mFooter;
				// mPulling flips a footer's negative dy to positive, and max keeps dragging back
				// past the start at 0: a 150 px pull down opens the header to 75 px.
				int h = (int) Math.max(0, dy * mPulling / 2);
				l.open(h, h < mThreshold ? l.mPull : l.mRelease);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With no pull in progress this picks the footer, which the else branch then simply
			// closes.
			LoadingLayout end = mPulling > 0 ? mHeader : mFooter;
			// The refresh height is fixed at mThreshold however far the layout was pulled.
			if (mPulling != 0 && end.mHeight >= mThreshold) {
				mRefreshing = true;
				end.open(mThreshold, end.mRefreshing);
				if (mListener != null) {
					if (mPulling > 0) {
						mListener.onPullDownToRefresh(this);
					} else {
						mListener.onPullUpToRefresh(this);
					}
				}
			} else {
				// Also collapses a pull released short of the threshold.
				end.open(0, "");
			}
			mPulling = 0;
			return true;
		}
		return false;
	}
}
