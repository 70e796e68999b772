/*
 * Overlays two grey lines on the TosGallery's middle slot, where the selected item is snapped.
 */
package com.solroro.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A TosGallery with lines above and below the middle item, the one selected.
 */
public class WheelView2 extends TosGallery {
	private final Paint mPaint = new Paint();

	public WheelView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The canvas is in scrolled coordinates, hence getScrollY: height 200, item 40 and scroll
		// 80 put the lines at 160 and 200.
		float top = getScrollY() + (getHeight() - itemHeight()) / 2f, bottom = top + itemHeight();
		canvas.drawLine(0, top, getWidth(), top, mPaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, mPaint);
	}
}
