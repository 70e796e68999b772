/*
 * Scales a view up threefold about its centre while fading it out, in one set that shares an
 * interpolator.
 */
package com.solroro.wgt.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * Blows a tapped view up to three times its size while it fades out, and leaves it so.
 */
public class ComposerButtonGrowAnimationOut extends AnimationSet {

	public ComposerButtonGrowAnimationOut(int duration) {
		super(true);
		addAnimation(new ScaleAnimation(1, 3, 1, 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1, 0));
		setDuration(duration);
		// Fill-after keeps the view enlarged and transparent when it ends, until its animation is
		// cleared.
		setFillAfter(true);
	}
}
