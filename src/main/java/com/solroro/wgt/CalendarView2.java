/*
 * Adds, under each day whose date key is in the score map, that score and the weight at half text
 * size in green. Taps on any cell, also outside the month, go to its own listener without changing
 * the selection, since onCellClick is overridden and the base's listener is never reached.
 */
package com.solroro.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.solroro.function.comFunction;

import java.util.Date;
import java.util.HashMap;

/**
 * The exercise calendar: each day shows its average score and sandbag weight (maps keyed by
 * comFunction.getDateToString). A tap reports the day and whether it lies in the shown month.
 */
public class CalendarView2 extends CalendarView {

	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, boolean isCurrentDateFlag);
	}

	/**
	 * This listener type hides the base's; setting one on the base has no effect here.
	 */
	private OnItemClickListener mListener = null;
	private HashMap<String, Object> mScores = new HashMap<String, Object>();
	private HashMap<String, Object> mWeights = new HashMap<String, Object>();

	public CalendarView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mListener = l;
	}

	public void setDateProgram(HashMap<String, Object> scores, HashMap<String, Object> weights) {
		// calendarActivity passes null maps when the server's answer did not parse.
		if (scores == null || weights == null) {
			return;
		}
		// The maps are kept by reference, so later changes by the caller show on the next redraw.
		mScores = scores;
		mWeights = weights;
		invalidate();
	}

	@Override
	protected void onCellClick(int index) {
		if (mListener != null) {
			mListener.OnItemClick(mCells[index], inMonth(index));
		}
	}

	@Override
	protected void drawCell(Canvas canvas, int index, float x, float y) {
		String key = comFunction.getDateToString(mCells[index]);
		// Only days with a score get a line; the weight is read with the same key.
		if (mScores.containsKey(key)) {
			float size = mPaint.getTextSize();
			// Halving and then restoring keeps the base's number size for the next cell.
			mPaint.setTextSize(size / 2);
			mPaint.setColor(Color.rgb(0, 150, 0));
			canvas.drawText(mScores.get(key) + " " + mWeights.get(key), x, y, mPaint);
			mPaint.setTextSize(size);
		}
	}
}
