/*
 * A ScaleAnimation to zero whose end state persists until the view's animation is cleared or
 * replaced.
 */
package com.solroro.wgt.animation;

import android.view.animation.ScaleAnimation;

/**
 * Shrinks a view to nothing about its centre, and leaves it so.
 */
public class ComposerButtonShrinkAnimationOut extends ScaleAnimation {

	public ComposerButtonShrinkAnimationOut(int duration) {
		super(1, 0, 1, 0, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f);
		setDuration(duration);
		setFillAfter(true);
	}
}
