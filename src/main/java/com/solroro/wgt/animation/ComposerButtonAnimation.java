/*
 * Builds the composer menu's in and out animation sets and starts one on each InOutImageButton
 * child of a group, all at once, with durations growing per child so the buttons finish one after
 * another.
 */
package com.solroro.wgt.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.solroro.wgt.InOutImageButton;

/**
 * Grows the composer buttons in (shown) or shrinks them out (hidden), one after another.
 */
public class ComposerButtonAnimation extends InOutAnimation {

	public ComposerButtonAnimation(Direction direction, long duration) {
		super(direction, duration);
	}

	@Override
	protected void addInAnimation() {
		// Scaling about the view's centre makes each button grow from a point where it sits.
		addAnimation(new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(0, 1));
	}

	@Override
	protected void addOutAnimation() {
		addAnimation(new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1, 0));
	}

	public static void startAnimations(ViewGroup group, InOutAnimation.Direction direction) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof InOutImageButton) {
				// The duration uses the index among all children, so non-button children still
				// widen the gaps: children 0, 1 and 2 take 200, 240 and 280 ms.
				v.startAnimation(new ComposerButtonAnimation(direction, 200 + 40 * i));
				// A view with a running animation is drawn even when hidden, so OUT plays out.
				v.setVisibility(direction == Direction.IN ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}
