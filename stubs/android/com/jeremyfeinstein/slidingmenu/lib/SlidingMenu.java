// Stand-in for jfeinstein's SlidingMenu library: a small working replacement. It wraps the activity's
// content, holds the menu layout behind it, and toggle() shows the menu (the content slides aside, leaving
// the behind offset of it in view) or hides it again. Touch sliding is not replaced.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_NONE = 2;
	private final FrameLayout behind;
	private View content;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) {}

	public void setBehindOffsetRes(int resId) { behindOffset = getResources().getDimensionPixelSize(resId); }

	/**
	 * The fade degree is ignored, so nothing is dimmed.
	 */
	public void setFadeDegree(float degree) {}

	/** SLIDING_CONTENT: the view set with setContentView becomes the content above the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, and the content always slides as with SLIDING_CONTENT.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, behind);
	}

	public boolean isMenuShowing() { return behind.getVisibility() == VISIBLE; }

	/**
	 * The switch is instant, with none of the library's slide animation.
	 */
	public void toggle() {
		boolean show = !isMenuShowing();
		behind.setVisibility(show ? VISIBLE : GONE);
		behind.setPadding(0, 0, show ? behindOffset : 0, 0);
		if (content != null) content.setTranslationX(show ? getWidth() - behindOffset : 0);
	}
}
