/*
 * Draws a line chart on the same seven-row 0–100 grid as the bar chart, with no bars. Each entry's
 * "e_avg" sets the height of a ring, and consecutive rings are joined by lines. Each ring carries
 * its "e_tname" label above it and its "e_name" centered below the baseline. setData stores the
 * entries and triggers a redraw; the grid geometry is measured on the first draw only.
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

public class ChartView2 extends View {
    private float ChartViewWidth = 0f;
    private int viewHeight;
    private float lineHeight;
    /**
     * While this is 0, the layout has not been measured yet.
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
     * Replaced by a new Paint for every entry on every draw.
     */
    private Paint paint;
    private Path path;


    /**
     * Ring colors, picked by entry index modulo 5.
     */
    public int[] zbgColor3 = {Color.parseColor("#793888"), Color.parseColor("#CF5222"),
            Color.parseColor("#117AA4"), Color.parseColor("#639011"), Color.parseColor("#FFC9F2")};


    private float density = getResources().getDisplayMetrics().density;
    /**
     * Right end of the grid lines: the screen width, raised to the view width if that is larger.
     */
    private float dw = getResources().getDisplayMetrics().widthPixels;

    private PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);

    public ChartView2(Context context) {
        this(context, null);
    }

    public ChartView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The grey colors must be set before initPaint, because the paints take their colors when they
     * are built.
     */
    public ChartView2(Context context, AttributeSet attrs, int defStyle) {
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
        // Height, width and label width are fixed on the first draw; later resizes reuse them.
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
        // Index 1 through 5 gives "100" down to "20", each drawn half a text size below its grid
        // line.
        canvas.drawText(100 - (index - 1) * 20 + "", 10, lineHeight * index + leftTextSize / 2f, drawLeftPaint);
    }

    /**
     * Entries need "e_name", "e_tname" and an integer string under "e_avg".
     */
    private List<HashMap<String, Object>> zdatalist = new ArrayList<HashMap<String, Object>>();

    /**
     * Places one ring per entry across the chart, in slots at least as wide as a short number plus
     * padding. Each ring's label is drawn above it, its name below the baseline, and a line runs
     * back to the previous ring.
     */
    private void drawZZT(Canvas canvas) {
        int len = zdatalist.size();
        // A value of 0 means the minimum slot width has not been measured in this draw.
        float minweight = 0;
        float z_x = leftTextWidth + 20;
        float p_c_x = 0, p_c_y = 0;

        float cellY = lineHeight * 6 + textSize + 2;
        for (int i = 0; i < len; i++) {

            paint = new Paint();
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            if (0 == minweight) {
                // The width of "22.22" sets the narrowest slot, so short labels still get evenly
                // spaced points.
                minweight = paint.measureText("22.22");
            }
            float textweight = paint.measureText(zdatalist.get(i).get("e_name").toString());
            float toptextweight = paint.measureText(zdatalist.get(i).get("e_tname").toString());
            float zallweight;

            // The slot is the wider of the label and that minimum, plus 20px. If "22.22" measures
            // 70px and the label 40px, the slot is 90px and the ring sits 45px in.
            if (minweight > toptextweight) {
                zallweight = minweight + 20;
            } else {
                zallweight = toptextweight + 20;
            }
            paint.setColor(textColor);
            float c_x = z_x + zallweight / 2;

            // With 100px rows, e_avg 60 gives 300px above the baseline at y=600, so the ring is at
            // y=300. A value that is not an integer string throws NumberFormatException.
            float c_y = lineHeight * 6 - (Integer.parseInt(zdatalist.get(i).get("e_avg").toString()) * lineHeight * 5) / 100;
            float celltopX = z_x + (zallweight - toptextweight) / 2;
            // The label floats 20px above the ring, so it moves with the value.
            float celltopY = c_y - 20;

            canvas.drawText(zdatalist.get(i).get("e_tname").toString(), celltopX, celltopY, paint);
            // Unlike the label, the name is centered using its own width; a name wider than the
            // slot overhangs into its neighbors.
            float cellX = z_x + (zallweight - textweight) / 2;
            canvas.drawText(zdatalist.get(i).get("e_name").toString(), cellX, cellY, paint);
            z_x += zallweight;

            // The ring is drawn after the text, because this paint is switched to stroke style for
            // the rest of the iteration.
            paint.setColor(zbgColor3[i % 5]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
            paint.setAntiAlias(true);
            canvas.drawCircle(c_x, c_y, 5, paint);

            // The first entry has no earlier ring to connect to.
            if (i != 0) {
                paint.setColor(textColor);
                canvas.drawLine(p_c_x, p_c_y, c_x, c_y, paint);
            }
            p_c_x = c_x;
            p_c_y = c_y;
        }
    }

    /**
     * Stores the caller's list itself, so later edits show up after the next redraw.
     */
    public void setData(List<HashMap<String, Object>> zlist) {
        this.zdatalist = zlist;
        invalidate();
    }
}
