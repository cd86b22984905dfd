/*
 * Builds three sets of graph-paper line segments (a line every millimetre, a heavier one every 5
 * mm and the heaviest every 10 mm) over a strip one 10 mm spacing plus the start offset wide, then
 * paints them shifted left by the scroll offset modulo that spacing so the grid seems to scroll.
 * update must run before draw, because draw reads the tick buffers that rebuildTicks creates.
 * rebuildTicks sizes each buffer from counts it computes first and then fills it with matching
 * segments. Besides the grid, draw paints a darker line at the lead's baseline.
 */
package ecg.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import dongle.ecg.Lead;

/**
 * Draws the graph-paper background (minor 1 mm, half 5 mm, decade 10 mm lines) plus a
 * line at the waveform baseline.
 */
public class GridRenderer {

    final Lead lead;
    final Matrix shift = new Matrix();
    final boolean showTimeAxis;
    final boolean showVerticalAxis;
    float cacheOffset;
    ScaleConfig scale;
    Paint gridPaint = new Paint();
    int startOffset;
    int viewHeight;
    LineBuffer minorTicks, halfTicks, decadeTicks;
    Bitmap cache;
    float scrollX = 0f;
    BitmapDrawable cacheDrawable;
    private float baseline;
    private int width;
    private float spacing;
    float lineScale;

    public GridRenderer(Lead lead, boolean showTimeAxis, boolean showVerticalAxis) {
        this.lead = lead;
        this.showTimeAxis = showTimeAxis;
        this.showVerticalAxis = showVerticalAxis;
    }

    public void update(ScaleConfig config, int viewHeight, int startOffsetPx, float lineScale) {
        this.lineScale = lineScale;
        // A repeated call with the same offset and matching scale factors keeps the existing
        // segments; only lineScale is refreshed.
        if (scale != null && startOffset == startOffsetPx && !needsRebuild(config)) return;
        this.scale = config;
        startOffset = startOffsetPx;
        this.viewHeight = viewHeight;
        // One 10 mm spacing in pixels; for example 254 dpi gives 10 px per mm and a spacing of 100
        // px.
        spacing = 10f * config.getPxPerMmX();
        // The segments are rebuilt before the old cache bitmap is released and the cache offset is
        // reset to 0.
        rebuildTicks(config);
        if (cache != null) {
            cache.recycle();
            cache = null;
            cacheDrawable = null;
        }
        cacheOffset = 0f;
    }

    public void draw(Canvas gridCanvas, float offsetX, float zoom) {
        gridCanvas.save();
        // The pattern repeats every spacing, so only the remainder matters: with spacing 100 and
        // offsetX 250 the grid is moved 50 px left.
        int start = ((int) offsetX) % ((int) spacing);
        shift.reset();
        shift.preTranslate(-start, 0f);
        gridCanvas.concat(shift);
        gridPaint.setColor(0xFFF29429);
        gridPaint.setAntiAlias(true);
        // Thinner lines at higher zoom: zoom 4 gives kz 2, so minor lines become 0.3 × lineScale.
        float kz = (float) Math.sqrt(zoom);
        gridPaint.setStrokeWidth(0.6f * lineScale / kz);
        minorTicks.draw(gridCanvas, gridPaint);
        gridPaint.setStrokeWidth(1.5f * lineScale / kz);
        halfTicks.draw(gridCanvas, gridPaint);
        gridPaint.setStrokeWidth(2.2f * lineScale / kz);
        decadeTicks.draw(gridCanvas, gridPaint);
        gridPaint.setColor(0xFFBC6820);
        gridCanvas.drawLine(0, this.baseline, this.width, this.baseline, gridPaint);
        gridCanvas.restore();
    }

    /**
     * Returns true when nothing is stored yet or when any scale factor, the lane length or this
     * lead's offset differs from the stored config.
     */
    boolean needsRebuild(ScaleConfig config) {
        if (scale == null) return true;
        if (scale.getPxPerMmX() != config.getPxPerMmX()) return true;
        if (scale.getPxPerMmY() != config.getPxPerMmY()) return true;
        if (scale.getLaneLength() != config.getLaneLength()) return true;
        if (lead != null && scale.getLeadOffset(lead) != config.getLeadOffset(lead)) return true;
        return false;
    }

    void rebuildTicks(ScaleConfig config) {
        float pxPerMmX = config.getPxPerMmX();
        float pxPerMmY = config.getPxPerMmY();
        if (this.lead != null) {
            // The baseline is measured up from the bottom by the lead's offset; without a lead it
            // keeps its previous value.
            this.baseline = this.viewHeight - config.getLeadOffset(lead);
        }
        // The strip is one spacing wider than the start offset, so shifting it by less than one
        // spacing still fills that width.
        this.width = (int) spacing + startOffset;

        // line counts per stroke: every 10th line is a decade line, every other 5th a half line
        int xLineCount = 0, decadeCount = 0, halfCount = 0, minorCount = 0;
        if (showTimeAxis) {
            // With width 100 and 10 px per mm: 11 lines at x = 0..100, decadeCount 2 (i = 0 and
            // 10), halfCount 3 − 2 = 1 (i = 5), minorCount 8; these equal what the loop below
            // adds.
            xLineCount = (int) ((width) / pxPerMmX) + 1;
            decadeCount = (int) ((width) / pxPerMmX / 10) + 1;
            halfCount = ((int) ((width) / pxPerMmX / 5) + 1) - decadeCount;
            minorCount = xLineCount - halfCount - decadeCount;
        }
        int belowCount = 0, aboveCount = 0;
        if (showVerticalAxis) {
            // Whole millimetres that fit below and above the baseline; the baseline itself is not
            // counted.
            belowCount = (int) ((this.viewHeight - this.baseline) / pxPerMmY);
            aboveCount = (int) (this.baseline / pxPerMmY);
            // Multiples of 5 include the multiples of 10, so the half count is the fifths minus
            // the decades.
            int fifthCount = belowCount / 5 + aboveCount / 5;
            int yDecade = belowCount / 10 + aboveCount / 10;
            int yHalf = fifthCount - yDecade;
            minorCount += belowCount + aboveCount - yDecade - yHalf;
            halfCount += yHalf;
            decadeCount += yDecade;
        }
        this.minorTicks = new LineBuffer(minorCount);
        this.halfTicks = new LineBuffer(halfCount);
        this.decadeTicks = new LineBuffer(decadeCount);
        // vertical lines along the time axis
        if (this.showTimeAxis) {
            for (int i = 0; i < xLineCount; ++i) {
                float x = i * pxPerMmX;
                // The test for 10 comes first so a multiple of 10 goes only to the decade buffer,
                // matching the counts computed above.
                if (i % 10 == 0) {
                    this.decadeTicks.addSegment(x, 0f, x, this.viewHeight);
                } else if (i % 5 == 0) {
                    this.halfTicks.addSegment(x, 0f, x, this.viewHeight);
                } else {
                    this.minorTicks.addSegment(x, 0f, x, this.viewHeight);
                }

            }
        }
        // horizontal lines below and above the baseline
        if (this.showVerticalAxis) {
            for (int j = 1; j <= belowCount; ++j) {
                // Counting starts at 1 so the baseline is left to the separate line drawn in draw.
                float y1 = this.baseline + (j * pxPerMmY);
                if (j % 10 == 0) {
                    this.decadeTicks.addSegment(0f, y1, width, y1);
                } else if (j % 5 == 0) {
                    this.halfTicks.addSegment(0f, y1, width, y1);
                } else {
                    this.minorTicks.addSegment(0f, y1, width, y1);
                }
            }
            for (int k = 1; k <= aboveCount; ++k) {
                try {
                    float y2 = this.baseline - (k * pxPerMmY);
                    if (k % 10 == 0) {
                        this.decadeTicks.addSegment(0f, y2, width, y2);
                    } else if (k % 5 == 0) {
                        this.halfTicks.addSegment(0f, y2, width, y2);
                    } else {
                        this.minorTicks.addSegment(0f, y2, width, y2);
                    }
                } catch (ArrayIndexOutOfBoundsException x) {
                    Log.e("Renneza_tag", x.getMessage(), x);
                }
            }
        }
    }
}
