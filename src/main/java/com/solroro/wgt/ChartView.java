/*
 * Draws a bar chart on a fixed 0–100 scale, with an optional line through per-entry average
 * points. The view height is split into seven rows: dashed grid lines on rows 1–5 carry the labels
 * 100 down to 20, row 6 is the solid baseline, and entry names sit below it. setData supplies the
 * entries and setIsCP switches the style; both trigger a redraw. Each draw rebuilds the list of
 * bar rectangles that getSelectedAreaIndex reads, so hit tests only match bars once the chart has
 * been drawn.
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
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChartView extends View {
    private float ChartViewWidth = 0f;
    private int viewHeight;
    /**
     * Height of one of the seven rows; each step of 20 on the scale spans one row.
     */
    private float lineHeight;
    /**
     * Also serves as a flag: while it is 0, onDraw has not yet measured the layout.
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
     * With 0, bars are opaque and no line is drawn; with 1, bars are translucent and the average
     * line is drawn; any other value gives translucent bars and no line.
     */
    private int iscp = 0;

    /**
     * Bar fills, picked by entry index modulo 5, so colors repeat every fifth entry.
     */
    public int[] zbgColor1 = {Color.parseColor("#FFC9F2"), Color.parseColor("#117AA4"),
            Color.parseColor("#639011"), Color.parseColor("#CF5222"), Color.parseColor("#793888")};
    /**
     * The same hues with alpha 0x4f, used for bars whenever iscp is not 0.
     */
    public int[] zbgColor2 = {Color.parseColor("#4fFFC9F2"), Color.parseColor("#4f117AA4"),
            Color.parseColor("#4f639011"), Color.parseColor("#4fCF5222"), Color.parseColor("#4f793888")};
    /**
     * Ring colors for the average points, in the reverse order of zbgColor1.
     */
    public int[] zbgColor3 = {Color.parseColor("#793888"), Color.parseColor("#CF5222"),
            Color.parseColor("#117AA4"), Color.parseColor("#639011"), Color.parseColor("#FFC9F2")};


    /**
     * Right end of every horizontal line. It starts at the screen width and is raised to the view
     * width when that is wider; it is never lowered.
     */
    private float dw = getResources().getDisplayMetrics().widthPixels;

    private PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The grey colors are set before initPaint because the paints copy the color fields when they
     * are created; changing the fields later would not recolor them.
     */
    public ChartView(Context context, AttributeSet attrs, int defStyle) {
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
        // The layout is measured only on the first draw, so later size changes keep the first
        // height and width.
        if (leftTextWidth == 0) {
            viewHeight = getHeight();
            ChartViewWidth = getWidth();
            // For example, a 700px tall view gives rows of 100px: grid lines at y=100..500 and the
            // baseline at y=600.
            lineHeight = viewHeight / 7f;
            if (ChartViewWidth > dw) {
                dw = ChartViewWidth;
            }
            commPaint.setTextSize(leftTextSize);
            commPaint.setTypeface(Typeface.DEFAULT);
            // "100" is the widest axis label; the grid and the first bar start 20px to the right
            // of it.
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
        // index 1 draws "100" on the top grid line and index 5 draws "20". Adding half the text
        // size drops each label's baseline so the text sits roughly centered on its line.
        canvas.drawText(100 - (index - 1) * 20 + "", 10, lineHeight * index + leftTextSize / 2f, drawLeftPaint);
    }

    /**
     * Each entry needs "e_name", "e_finish" and "e_avg"; the last two must be integer strings.
     */
    private List<HashMap<String, Object>> zdatalist = new ArrayList<HashMap<String, Object>>();
    /**
     * Bar rectangles from the latest draw, in entry order, under the keys one_x/one_y (top-left)
     * and two_x/two_y (bottom-right).
     */
    private List<HashMap<String, Object>> alist = new ArrayList<HashMap<String, Object>>();

    /**
     * Lays out entries left to right in slots sized by their names. Each slot gets a bar, a value
     * label above the bar and a name below the baseline, and in mode 1 a ring at the average that
     * is joined to the previous ring.
     */
    private void drawZZT(Canvas canvas) {
        int zweight = 60;
        int len = zdatalist.size();
        float z_x = leftTextWidth + 20;
        float p_c_x = 0, p_c_y = 0;

        float cellY = lineHeight * 6 + textSize + 2;

        alist.clear();
        for (int i = 0; i < len; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            float textweight = drawZZTPaint.measureText(zdatalist.get(i).get("e_name").toString());
            float toptextweight = drawZZTPaint.measureText(zdatalist.get(i).get("e_finish").toString());
            // The slot is 20px wider than the name; a name 80px wide gives a 100px slot, so the
            // 60px bar starts 20px into it. A name narrower than 40px makes the offset negative,
            // and the bar spills past both slot edges.
            float zallweight = textweight + 20;
            if (iscp == 0) {
                drawZZTPaint.setColor(zbgColor1[i % 5]);
            } else {
                drawZZTPaint.setColor(zbgColor2[i % 5]);
            }
            int zstatus = 100;
            // e_finish maps linearly onto rows 1–5. With 100px rows, 75 gives 375px, so the bar
            // top is at y=225; 100 reaches the top grid line. A non-integer string throws
            // NumberFormatException.
            float zheight = (Integer.parseInt(zdatalist.get(i).get("e_finish").toString()) * lineHeight * 5) / zstatus;
            drawZZTPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(z_x + (zallweight - zweight) / 2, lineHeight * 6 - zheight, z_x + (zallweight - zweight) / 2 + zweight, lineHeight * 6, drawZZTPaint);
            map.put("one_x", z_x + (zallweight - zweight) / 2);
            map.put("one_y", lineHeight * 6 - zheight);
            map.put("two_x", z_x + (zallweight - zweight) / 2 + zweight);
            map.put("two_y", lineHeight * 6);
            alist.add(map);

            // The paint is shared, so it must be switched from the bar color back to the text
            // color before the labels are drawn.
            drawZZTPaint.setColor(textColor);
            float c_x = z_x + zallweight / 2;
            float celltopX = z_x + (zallweight - toptextweight) / 2;
            float celltopY = lineHeight * 6 - zheight - 20;
            canvas.drawText(zdatalist.get(i).get("e_finish").toString(), celltopX, celltopY, drawZZTPaint);
            // The average uses the same scale as the bar; with 100px rows, 50 puts the point at
            // y=350. It is parsed in every mode, even though only mode 1 draws it.
            float c_y = lineHeight * 6 - (Integer.parseInt(zdatalist.get(i).get("e_avg").toString()) * lineHeight * 5) / zstatus;

            float cellX = z_x + 10;
            canvas.drawText(zdatalist.get(i).get("e_name").toString(), cellX, cellY, drawZZTPaint);

            z_x += (20 + textweight);

            // This leaves the shared paint in STROKE style; the next iteration sets FILL again
            // before its bar and text, so that reset must stay ahead of them.
            if (iscp == 1) {
                drawZZTPaint.setColor(zbgColor3[i % 5]);
                drawZZTPaint.setStyle(Paint.Style.STROKE);
                drawZZTPaint.setStrokeWidth(3.0f);
                drawZZTPaint.setAntiAlias(true);
                canvas.drawCircle(c_x, c_y, 5, drawZZTPaint);

                // The first entry has no earlier point, so the line begins at the second one.
                if (i != 0) {
                    drawZZTPaint.setColor(textColor);
                    canvas.drawLine(p_c_x, p_c_y, c_x, c_y, drawZZTPaint);
                }
            }
            p_c_x = c_x;
            p_c_y = c_y;
        }
    }

    /**
     * The new mode takes effect on the redraw that invalidate() requests.
     */
    public void setIsCP(int isCP) {
        this.iscp = isCP;
        invalidate();
    }

    public int getIsCP() {
        return iscp;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list appear on the
     * next draw. Entries are parsed again on every draw.
     */
    public void setData(List<HashMap<String, Object>> zlist) {
        this.zdatalist = zlist;
        invalidate();
    }

    /**
     * Returns the index of the bar containing the point, in view coordinates, or -1 if none does
     * or no draw has happened yet.
     */
    public int getSelectedAreaIndex(float x, float y) {
        int len = alist.size();
        int tindex = -1;
        Log.i("", "tag sssimg=1=" + tindex);
        for (int i = 0; i < len; i++) {
            float one_x = Float.parseFloat(alist.get(i).get("one_x").toString());
            float one_y = Float.parseFloat(alist.get(i).get("one_y").toString());
            float two_x = Float.parseFloat(alist.get(i).get("two_x").toString());
            float two_y = Float.parseFloat(alist.get(i).get("two_y").toString());

            // Edges count as inside. When bars overlap because names are narrow, the lower index
            // wins.
            if (one_x <= x && x <= two_x && one_y <= y && y <= two_y) {
                tindex = i;
                break;
            }
        }
        return tindex;
    }

}
