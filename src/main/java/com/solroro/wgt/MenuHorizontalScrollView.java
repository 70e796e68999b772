/*
 * Slides between menu and content by flipping a flag and smooth-scrolling to one end of the child.
 */
package com.solroro.wgt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A side menu: its one child holds the menu at the left and the content after it, so scrolled
 * to 0 the menu is out and scrolled to the end the content fills the view.
 */
public class MenuHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Static, so every instance shares this one flag.
	 */
	public static boolean menuOut = false;

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clickMenuBtn() {
		menuOut = !menuOut;
		// A child 1400 wide in a 1000-wide view scrolls to 400 to hide the menu.
		smoothScrollTo(menuOut ? 0 : getChildAt(0).getWidth() - getWidth(), 0);
	}
}
