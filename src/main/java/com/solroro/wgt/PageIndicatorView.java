/*
 * Draws page dots whose size follows the view height, and redraws whenever the page count or the
 * current page changes.
 */
package com.solroro.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, the current one white.
 */
public class PageIndicatorView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTotalPage = 0;
	private int mCurrentPage = 0;

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTotalPage(int total) {
		mTotalPage = total;
		invalidate();
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Radius is a quarter of the height and centres sit one height apart, centred as a group:
		// width 300, height 20 and three pages put dots at x 130, 150 and 170.
		float r = getHeight() / 4f, step = r * 4, x = (getWidth() - step * (mTotalPage - 1)) / 2;
		for (int i = 0; i < mTotalPage; i++) {
			mPaint.setColor(i == mCurrentPage ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, r, mPaint);
		}
	}
}
