/*
 * Turns display metrics, view size and LanlavikParams into the coordinate system for drawing one
 * band per lead. x runs from 0 to windowWidth, and y runs from 0 at the top of the view down to
 * minus the view height in centimetres. update computes the scales and the projection, then
 * re-lays the lead bands held by SegmentLayout; the getters expose these values to drawing code.
 */
package lanlavik;

import dongle.ecg.Lead;

import app.ecg.RecordingSession;

import ru.ixrevia.common.lanlavik.LanlavikParams;

import lanlavik.data.layout.DataSeries;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

public class LanlavikRenderer {
    private final RecordingSession session;
    private final Lead[] filters;
    SegmentLayout segments;
    private final boolean clipX = true;
    private final boolean clipY = true;
    private int gridColumns;
    private float dotsPerMmX;
    private float dotsPerMmY;
    private float windowWidth;
    private float timeScale;
    private DisplayMetrics displayMetrics;
    private boolean physicalUnits;
    private int sampleRate;
    private float amplitudeScale;
    private int viewWidth;
    private int viewHeight;
    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    int sweepSamples;
    private int selectedIndex = 0;

    public LanlavikRenderer(RecordingSession session, LanlavikParams params) {
        this.session = session;
        this.filters = params.leads;
        segments = new SegmentLayout(filters.length);
        segments.layout(null, 0.05f);
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public float getSegmentY(int index) {
        return segments.segments[index].screenTopY;
    }

    public float[] getSegmentMatrix(int index) {
        return segments.segments[index].matrix;
    }

    public Segment getSegment(int i) {
        return segments.segments[i];
    }

    public float getSegmentCenterY(int index) {
        return segments.segments[index].screenCenterY;
    }
    public Lead[] getFilters() {
        return filters;
    }

    public float getMaxValue() {
        return segments.maxValue;
    }

    public float getWindowWidth() {
        return windowWidth;
    }

    public float getMinValue() {
        return segments.minValue;
    }

    /**
     * Before update has run the divisors are 0, so this and the other unit getters return Infinity
     * rather than throwing.
     */
    public float getGridUnitX() {
        return 0.1f / dotsPerMmX;
    }

    public float getGridUnitY() {
        return 0.1f / dotsPerMmY;
    }

    /**
     * Reuses outBounds when given. bottom is the projected top of the last visible lead, e.g. top
     * -8.05 in a 15.24 cm view gives 2/15.24 × -8.05 + 1 ≈ -0.056; with no lead visible, -1 is
     * projected.
     */
    public RectF getVisibleBounds(RectF outBounds, boolean[] visibleLeads) {
        if (outBounds == null) {
            outBounds = new RectF();
        }
        outBounds.left = -1.0f;
        outBounds.top = 1.0f;
        outBounds.right = 1.0f;
        float maxTop = segments.getLastTop(visibleLeads);
        outBounds.bottom = projectionMatrix[5] * maxTop + projectionMatrix[13];
        return outBounds;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }
    public boolean isZoomable() {
        return true;
    }

    public RecordingSession getSession() {
        return session;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public int getGridColumns() {
        return gridColumns;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public float getGainUnit() {
        return 0.1f / amplitudeScale;
    }

    public boolean isScrollable() {
        return true;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void update(DisplayMetrics metrics, LanlavikParams params, int viewW, int viewH, DataSeries series) {
        displayMetrics = metrics;
        physicalUnits = params.fromStart;
        sampleRate = params.speed;
        amplitudeScale = params.voltageScale;
        viewWidth = viewW;
        viewHeight = viewH;

        // With params.fromStart the real screen dpi is used, otherwise 160 × density, e.g. density
        // 2 gives 320 dpi and 12.6 dots per mm.
        float xDpi = physicalUnits ? displayMetrics.xdpi : 160f * displayMetrics.density;
        float yDpi = physicalUnits ? displayMetrics.ydpi : 160f * displayMetrics.density;
        dotsPerMmX = xDpi / 25.4f;
        dotsPerMmY = yDpi / 25.4f;
        double frequency = session.channels[0].getFrequency();
        // Example: speed 25 and frequency 250 give timeScale 0.01; a 1080-pixel view at 12.6 dots
        // per mm is 8.57 cm, giving 857 columns and windowWidth 8.57.
        timeScale = (float) ((sampleRate / 10f) / frequency);
        gridColumns = (int) (viewWidth / dotsPerMmX / 10f / timeScale);
        windowWidth = gridColumns * timeScale;
        float bottom = -viewH / dotsPerMmY / 10.0f;
        // y = 0 maps to the top edge and y = bottom to the lower edge; the inverted viewMatrix
        // maps normalized coordinates back to pixels.
        Matrix.orthoM(projectionMatrix, 0, 0, windowWidth, bottom, 0, -1.0f, 1.0f);
        Matrix.orthoM(viewMatrix, 0, 0, viewW, 0, viewH, -1.0f, 1.0f);
        Matrix.invertM(viewMatrix, 0, viewMatrix, 0);
        // A single lead grows to fill the height when that exceeds its span, e.g. bottom -15.24
        // gives offsets ±7.62 around center -7.62; it is never shrunk back here.
        if (filters.length == 1) {
            float span = -bottom;
            Segment first = segments.segments[0];
            if (span > first.getSpan()) {
                first.setRange(0.0f, bottom);
            }
        }
        // Runs after the projection is set because each band's screen positions are projected with
        // it; selectedLeads must be non-null and as long as the lead array.
        layoutSegments(params.selectedLeads);
        sweepSamples = (int) (0.7f / timeScale);
    }

    public void layoutSegments(boolean[] visibleLeads) {
        segments.updateSegments(visibleLeads, true, projectionMatrix);
    }
}
