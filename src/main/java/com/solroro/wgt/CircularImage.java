/*
 * Clips ImageView drawing to a circle centred in the view, rebuilt on every draw.
 */
package com.solroro.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar drawn inside the largest circle that fits the view.
 */
public class CircularImage extends ImageView {
	private final Path mPath = new Path();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		// Radius is half the shorter side, so a 200x100 view gets a radius-50 circle centred at
		// (100, 50).
		mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// The clip has to be set before super.onDraw, or the image would be drawn unclipped.
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
