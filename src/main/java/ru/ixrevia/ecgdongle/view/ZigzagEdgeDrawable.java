/*
 * Fills a rectangle whose top or bottom edge is replaced by a row of triangular peaks at given x
 * offsets, and reserves half the peak height as padding on that side. onBoundsChange builds the
 * path once per bounds change, and draw fills that cached path. Changes to peak offsets therefore
 * show only after the bounds are next set.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ZigzagEdgeDrawable extends Drawable {
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect bounds = new Rect();
    Path edgePath = new Path();
    int color;
    int height;
    boolean atTop = true;

    /**
     * x offsets of peak apexes from the left bound. The default single 0 puts one peak on the left
     * edge, with half of it outside the bounds.
     */
    int[] peakOffsets = new int[]{0};

    public ZigzagEdgeDrawable(Context context, int bgColor) {
        float dpi = context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        this.color = bgColor;
        fillPaint.setColor(bgColor);
        // The default zigzag height is 32 dp; peaks and atTop keep their field defaults.
        height = (int) (dpi * 32);
    }
    public ZigzagEdgeDrawable(Context context, int bgColor,int heightPx,int[] peaks, boolean atTop) {
        fillPaint.setStyle(Paint.Style.FILL);
        this.color = bgColor;
        fillPaint.setColor(bgColor);
        // A heightPx of 0 selects the 32 dp default.
        height = heightPx!=0?heightPx:(int) (context.getResources().getDisplayMetrics().density * 32);
        setPeakOffsets(peaks);
        this.atTop = atTop;
    }

    public ZigzagEdgeDrawable(int bgColor, int height) {
        fillPaint.setStyle(Paint.Style.FILL);
        this.color = bgColor;
        fillPaint.setColor(bgColor);
        this.height = height;
    }

    /**
     * Walks along the inset line y1 and, for each offset in array order, draws a triangle with its
     * apex on the edge y2 and a base as wide as height. With height 64 and left 0, an offset of
     * 100 adds the points (68,y1), (100,y2) and (132,y1). Ascending offsets give a left-to-right
     * edge.
     */
    private void buildPath(int y1, int y2, int left, int right) {
        int unit = height / 2;
        edgePath.moveTo(left, y1);
        for (int i = 0; i < peakOffsets.length; i++) {
            int pos = left + peakOffsets[i];
            edgePath.lineTo(pos - unit, y1);
            edgePath.lineTo(pos, y2);
            edgePath.lineTo(pos + unit, y1);
        }
        edgePath.lineTo(right, y1);
    }

    public int getHeight() {
        return height;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Stores the given array itself, and null resets to a single peak at 0. The path is not
     * rebuilt here.
     */
    public void setPeakOffsets(int[] peakOffsets) {
        if (peakOffsets != null) {
            this.peakOffsets = peakOffsets;
        } else {
            this.peakOffsets = new int[]{0};
        }
    }

    @Override
    public void draw(Canvas canvas) {
        fillPaint.setColor(color);
        canvas.drawPath(edgePath, fillPaint);
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline drops a height/2 strip at the top of the bounds.
        outline.setRect(bounds.left, bounds.top + height / 2, bounds.right, bounds.bottom);
    }

    @Override
    public int getOpacity() {
        // Translucent because the notches between peaks are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Reserves half the zigzag height on the zigzag side, so content clears the notched band.
        padding.set(0, 0, 0, 0);
        if (atTop) {
            padding.top = height / 2;
        } else {
            padding.bottom = height / 2;
        }
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        edgePath.reset();
        int unit = height / 2;
        if (atTop) {
            // Peaks rise from the inset line top + unit to the top edge, and the path then closes
            // along the bottom; the else branch mirrors this at the bottom.
            buildPath(bounds.top + unit, bounds.top, bounds.left, bounds.right);
            edgePath.lineTo(bounds.right, bounds.bottom);
            edgePath.lineTo(bounds.left, bounds.bottom);
        } else {
            buildPath(bounds.bottom - unit, bounds.bottom, bounds.left, bounds.right);
            edgePath.lineTo(bounds.right, bounds.top);
            edgePath.lineTo(bounds.left, bounds.top);
        }
        edgePath.close();
        // Kept for getOutline.
        this.bounds.set(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
    }
}
