/*
 * Keeps the month start in mMonth and refills the 42-cell grid from the Sunday on or before the
 * first whenever the month changes. onDraw lays cells out in equal columns and rows, circles the
 * selected one and leaves room under each number for drawCell; onTouchEvent maps a lifted finger
 * to a cell and passes it to onCellClick, which subclasses can override. Paging clears the
 * selection.
 */
package com.solroro.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solroro.main.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A month as 6 weeks of 7 days from Sunday, paged by month. A tap on a day of the shown month
 * selects it (or clears it when it was selected) and reports the day at midnight.
 */
public class CalendarView extends View {

	public interface OnItemClickListener {
		void OnItemClick(Date date, boolean isSelected);
	}

	/** The first day of the shown month, at midnight. */
	protected final Calendar mMonth = Calendar.getInstance();
	/** The 42 days of the grid. */
	protected final Date[] mCells = new Date[42];
	/**
	 * Index into mCells, 0 to 41, or -1 for none; setSelect takes a grid index, not a day of the
	 * month.
	 */
	protected int mSelect = -1;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnItemClickListener mListener = null;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clearing the time fields makes every cell date fall at midnight.
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mMonth.set(Calendar.HOUR_OF_DAY, 0);
		mMonth.set(Calendar.MINUTE, 0);
		mMonth.set(Calendar.SECOND, 0);
		mMonth.set(Calendar.MILLISECOND, 0);
		fillCells();
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mListener = l;
	}

	public void setSelect(int index) {
		mSelect = index;
		invalidate();
	}

	public String clickLeftMonth() {
		return page(-1);
	}

	public String clickRightMonth() {
		return page(1);
	}

	/** Moves n months and returns the header text the screens show, e.g. "May，2026Year". */
	private String page(int n) {
		// add rolls the year over: one month back from January gives December of the previous
		// year.
		mMonth.add(Calendar.MONTH, n);
		mSelect = -1;
		fillCells();
		invalidate();
		// Calendar.MONTH is 0 for January, so month_name2 must list twelve names starting with
		// January.
		return getResources().getStringArray(R.array.month_name2)[mMonth.get(Calendar.MONTH)] + "\uff0c"
				+ mMonth.get(Calendar.YEAR) + getResources().getString(R.string.year);
	}

	private void fillCells() {
		Calendar c = (Calendar) mMonth.clone();
		// Steps back to Sunday: a 1st on Wednesday (DAY_OF_WEEK 4) moves 1 - 4 = -3 days, a 1st on
		// Sunday moves 0, landing in the first cell.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		// 42 cells cover any month: at most 6 leading days plus 31 days is 37.
		for (int i = 0; i < mCells.length; i++) {
			mCells[i] = c.getTime();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	protected boolean inMonth(int index) {
		Calendar c = Calendar.getInstance();
		c.setTime(mCells[index]);
		// Comparing the month alone suffices because the 42 days never reach the same month of
		// another year.
		return c.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
			// On a 700 px wide view a lift at x = 350 gives column 3; min keeps a lift at the very
			// right edge in column 6.
			int col = Math.min(6, (int) (event.getX() * 7 / getWidth()));
			int row = Math.min(5, (int) (event.getY() * 6 / getHeight()));
			// A lift far enough left of or above the view gives a negative index and is ignored;
			// small negative fractions truncate to 0.
			if (col >= 0 && row >= 0) {
				onCellClick(row * 7 + col);
			}
		}
		// Consuming every event is what lets ACTION_UP arrive here.
		return true;
	}

	protected void onCellClick(int index) {
		// Days of neighbouring months are drawn but can't be selected.
		if (!inMonth(index)) {
			return;
		}
		// Tapping the selected day again clears it, and the listener then gets false.
		mSelect = mSelect == index ? -1 : index;
		invalidate();
		if (mListener != null) {
			mListener.OnItemClick(mCells[index], mSelect == index);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / 7f, h = getHeight() / 6f;
		// Numbers are a third of the cell height, and drawCell gets a point a third of a cell
		// below the number's baseline.
		mPaint.setTextSize(h / 3);
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < mCells.length; i++) {
			float cx = (i % 7 + 0.5f) * w, cy = (i / 7 + 0.5f) * h;
			if (i == mSelect) {
				mPaint.setColor(Color.rgb(255, 140, 0));
				canvas.drawCircle(cx, cy, Math.min(w, h) / 2 - 2, mPaint);
			}
			c.setTime(mCells[i]);
			// White on the orange circle when selected, black inside the month, light gray outside
			// it.
			mPaint.setColor(i == mSelect ? Color.WHITE : inMonth(i) ? Color.BLACK : Color.LTGRAY);
			canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), cx, cy, mPaint);
			drawCell(canvas, i, cx, cy + h / 3);
		}
	}

	/** Draws what a subclass shows under the day number. */
	protected void drawCell(Canvas canvas, int index, float x, float y) {
	}
}
