/*
 * A ScaleAnimation from zero to full size about the view's centre, over the given milliseconds.
 */
package com.solroro.wgt.animation;

import android.view.animation.ScaleAnimation;

/**
 * Grows a view from nothing to its size, about its centre.
 */
public class ComposerButtonGrowAnimationIn extends ScaleAnimation {

	public ComposerButtonGrowAnimationIn(int duration) {
		super(0, 1, 0, 1, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f);
		setDuration(duration);
	}
}
