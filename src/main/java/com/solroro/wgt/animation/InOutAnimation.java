/*
 * An AnimationSet that fills itself according to the direction and gives all its parts one
 * duration.
 */
package com.solroro.wgt.animation;

import android.view.animation.AnimationSet;

/**
 * An animation that brings a view in or takes it out.
 */
public abstract class InOutAnimation extends AnimationSet {

	public enum Direction {
		IN, OUT
	}

	public final Direction direction;

	public InOutAnimation(Direction direction, long duration) {
		super(true);
		this.direction = direction;
		// The abstract add methods run from this constructor, before any subclass field is
		// initialised, so overrides must not read their own fields.
		if (direction == Direction.IN) {
			addInAnimation();
		} else {
			addOutAnimation();
		}
		setDuration(duration);
	}

	protected abstract void addInAnimation();

	protected abstract void addOutAnimation();
}
