/*
 * Draws bars on a seven-row 0–100 grid, one per entry, with each bar's "e_tname" label above it
 * and its name below the baseline. The first draw measures the row height and axis-label width;
 * every draw then lays the slots out left to right and records each bar's rectangle.
 * getSelectedAreaIndex hit-tests a touch point against those recorded rectangles, so it only finds
 * bars after a draw. setData swaps in new entries and requests a redraw.
 */
package com.solroro.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChartView3 extends View {
    private float ChartViewWidth = 0f;
    private int viewHeight;
    private float lineHeight;
    /**
     * A value of 0 marks the layout as unmeasured; it is set on the first draw.
     */
    private float leftTextWidth = 0;
    private int leftTextSize = 30;
    private int textSize = 30;
    private int leftTextColor = Color.WHITE;
    private int textColor = Color.WHITE;
    private int dashedLineColor = Color.WHITE;
    private Paint commPaint;

    private Paint dashedLinePaint;
    private Path dashedLinePath;
    private Paint linePaint;
    private Path linePath;
    private Paint drawLeftPaint;
    private Paint drawZZTPaint;

    /**
     * Bar fills, cycled by entry index modulo 5.
     */
    public int[] zbgColor1 = {Color.parseColor("#FFC9F2"), Color.parseColor("#117AA4"),
            Color.parseColor("#639011"), Color.parseColor("#CF5222"), Color.parseColor("#793888")};
    public int[] zbgColor2 = {Color.parseColor("#4fFFC9F2"), Color.parseColor("#4f117AA4"),
            Color.parseColor("#4f639011"), Color.parseColor("#4fCF5222"), Color.parseColor("#4f793888")};
    public int[] zbgColor3 = {Color.parseColor("#793888"), Color.parseColor("#CF5222"),
            Color.parseColor("#117AA4"), Color.parseColor("#639011"), Color.parseColor("#FFC9F2")};

    /**
     * Right edge of the horizontal lines: the screen width, or the view width if that is larger.
     */
    private float dw = getResources().getDisplayMetrics().widthPixels;

    private PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);

    public ChartView3(Context context) {
        this(context, null);
    }

    public ChartView3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The grey colors are assigned before initPaint, since the paints read these fields only when
     * they are created.
     */
    public ChartView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        leftTextColor = Color.parseColor("#717076");
        dashedLineColor = Color.parseColor("#717076");
        initPaint();
    }

    private void initPaint() {
        commPaint = new Paint();

        dashedLinePaint = new Paint();
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setColor(dashedLineColor);
        dashedLinePaint.setPathEffect(effects);
        dashedLinePath = new Path();

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(textColor);
        linePaint.setStrokeWidth(2.0f);
        linePath = new Path();

        drawLeftPaint = new Paint();
        drawLeftPaint.setColor(leftTextColor);
        drawLeftPaint.setAntiAlias(true);
        drawLeftPaint.setTextSize(leftTextSize);
        drawLeftPaint.setTypeface(Typeface.DEFAULT);

        drawZZTPaint = new Paint();
        drawZZTPaint.setTextSize(textSize);
        drawZZTPaint.setStyle(Paint.Style.FILL);
        drawZZTPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Measured once. For a 700px view, rows are 100px, the grid is at y=100..500 and the
        // baseline is at y=600.
        if (leftTextWidth == 0) {
            viewHeight = getHeight();
            ChartViewWidth = getWidth();
            lineHeight = viewHeight / 7f;
            if (ChartViewWidth > dw) {
                dw = ChartViewWidth;
            }
            commPaint.setTextSize(leftTextSize);
            commPaint.setTypeface(Typeface.DEFAULT);
            leftTextWidth = commPaint.measureText("100");
        }
        dashedLinePath.reset();
        for (int i = 1; i < 6; i++) {
            dashedLinePath.moveTo(leftTextWidth + 20, lineHeight * i);
            dashedLinePath.lineTo(dw, lineHeight * i);
        }
        canvas.drawPath(dashedLinePath, dashedLinePaint);

        linePath.reset();
        linePath.moveTo(0, lineHeight * 6);
        linePath.lineTo(dw, lineHeight * 6);
        canvas.drawPath(linePath, linePaint);

        for (int i = 1; i < 6; i++) {
            drawLeftText(canvas, i);
        }

        drawZZT(canvas);
    }

    private void drawLeftText(Canvas canvas, int index) {
        // index 1 labels the top grid line "100" and index 5 labels the bottom one "20".
        canvas.drawText(100 - (index - 1) * 20 + "", 10, lineHeight * index + leftTextSize / 2f, drawLeftPaint);
    }

    /**
     * Entries need "e_name", "e_tname" and an integer string under "e_finish".
     */
    private List<HashMap<String, Object>> zdatalist = new ArrayList<HashMap<String, Object>>();
    /**
     * Rectangles of the bars from the latest draw, in entry order; cleared and refilled on every
     * draw.
     */
    private List<HashMap<String, Object>> alist = new ArrayList<HashMap<String, Object>>();

    /**
     * Walks the entries left to right in name-sized slots and draws each bar 60px wide, centered
     * in its slot. Each bar gets a label above it and a name under the baseline, and its rectangle
     * is saved for hit testing.
     */
    private void drawZZT(Canvas canvas) {
        int zweight = 60;
        int len = zdatalist.size();
        float z_x = leftTextWidth + 20;

        float cellY = lineHeight * 6 + textSize + 2;

        alist.clear();
        for (int i = 0; i < len; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            float textweight = drawZZTPaint.measureText(zdatalist.get(i).get("e_name").toString());
            float toptextweight = drawZZTPaint.measureText(zdatalist.get(i).get("e_tname").toString());
            // Only the name sizes the slot; the label width is used just to center it, so a long
            // label can overlap its neighbors.
            float zallweight = textweight + 20;
            drawZZTPaint.setColor(zbgColor1[i % 5]);
            int zstatus = 100;
            // e_finish 40 with 100px rows gives a 200px bar, topping out at y=400; 100 reaches the
            // top grid line.
            float zheight = (Integer.parseInt(zdatalist.get(i).get("e_finish").toString()) * lineHeight * 5) / zstatus;
            drawZZTPaint.setStyle(Paint.Style.FILL);
            // The bar is centered in its slot; a name narrower than 40px makes the offset
            // negative, so the bar extends past the slot.
            canvas.drawRect(z_x + (zallweight - zweight) / 2, lineHeight * 6 - zheight, (z_x + (zallweight - zweight) / 2) + zweight, lineHeight * 6, drawZZTPaint);
            map.put("one_x", z_x + (zallweight - zweight) / 2);
            map.put("one_y", lineHeight * 6 - zheight);
            map.put("two_x", (z_x + (zallweight - zweight) / 2) + zweight);
            map.put("two_y", lineHeight * 6);
            alist.add(map);

            // The paint is shared, so the bar color has to be replaced with the text color before
            // the labels are drawn.
            drawZZTPaint.setColor(textColor);

            float celltopX = z_x + (zallweight - toptextweight) / 2;
            // The label sits 20px above the bar's top, so it follows the bar height.
            float celltopY = lineHeight * 6 - zheight - 20;
            canvas.drawText(zdatalist.get(i).get("e_tname").toString(), celltopX, celltopY, drawZZTPaint);

            // The name starts 10px into the slot, which centers it because the slot adds 20px to
            // the name width.
            float cellX = z_x + 10;
            canvas.drawText(zdatalist.get(i).get("e_name").toString(), cellX, cellY, drawZZTPaint);
            z_x += (20 + textweight);
        }
    }

    /**
     * Holds the caller's list itself; edits to it appear on the next draw.
     */
    public void setData(List<HashMap<String, Object>> zlist) {
        this.zdatalist = zlist;
        invalidate();
    }

    /**
     * Returns the index of the first recorded bar containing the point, in view coordinates, or -1
     * if there is none.
     */
    public int getSelectedAreaIndex(float x, float y) {
        int len = alist.size();
        int tindex = -1;

        for (int i = 0; i < len; i++) {
            float one_x = Float.parseFloat(alist.get(i).get("one_x").toString());
            float one_y = Float.parseFloat(alist.get(i).get("one_y").toString());
            float two_x = Float.parseFloat(alist.get(i).get("two_x").toString());
            float two_y = Float.parseFloat(alist.get(i).get("two_y").toString());

            // The test includes the edges; the float values were stored boxed in the map and are
            // parsed back from their string form.
            if (one_x <= x && x <= two_x && one_y <= y && y <= two_y) {
                tindex = i;
                break;
            }
        }
        return tindex;
    }
}
