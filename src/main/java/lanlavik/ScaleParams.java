/*
 * configureWithSettings differs from configure only in the inset override for the non-scrolling
 * scale and in the offset clamp: 10% within 1–1.5 rather than 15% within 1–2.
 */
package lanlavik;

import lanlavik.data.layout.DataSeries;

/**
 * Scroll and zoom parameters for the lanlavik view, filled from the renderer's current window
 * width and time scale.
 */
public class ScaleParams {
    public float scale;
    public float margin;
    public float baseline;
    public float offset;
    public float rangeSpan;
    public int count;
    public float unitsPerPixel;
    public float zoom = 1.0f;

    float clamp(float v, float min, float max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    public void configureWithSettings(LanlavikRenderer renderer, boolean scrolling, DataSeries series) {
        count = renderer.getViewWidth();
        rangeSpan = renderer.getWindowWidth();

        if (scrolling) {
            // Scale is 10% of the range, capped at 2 and floored at 0.5 when scrolling or 1
            // otherwise: range 8.57 gives 0.857 scrolling and 1.0 not scrolling.
            scale = Math.min(2.0f, rangeSpan * 0.1f);
            scale = Math.max(scale, 0.5f);
            margin = 0.0f;
        } else {
            if (series != null && series.inset != 0.0f) {
                // A non-zero inset replaces both limits, e.g. inset 0.2 with range 8.57 gives
                // 1.714.
                scale = rangeSpan * series.inset;
            } else {
                scale = Math.min(2.0f, rangeSpan * 0.1f);
                scale = Math.max(scale, 1.0f);
            }
            margin = 0.3f;
        }
        baseline = rangeSpan;
        // Range 8.57 gives 8.57 − 1.0 = 7.57 here, since 0.857 is raised to 1, but 8.57 − 1.2855 =
        // 7.2845 in configure.
        offset = rangeSpan - clamp(rangeSpan * 0.1f, 1.0f, 1.5f);
        unitsPerPixel = renderer.getTimeScale();
    }

    public void configure(LanlavikRenderer renderer, boolean scrolling) {
        count = renderer.getViewWidth();
        rangeSpan = renderer.getWindowWidth();

        if (scrolling) {
            scale = Math.min(2.0f, rangeSpan * 0.1f);
            scale = Math.max(scale, 0.5f);
            margin = 0.0f;
        } else {
            scale = Math.min(2.0f, rangeSpan * 0.1f);
            scale = Math.max(scale, 1.0f);
            margin = 0.3f;
        }
        baseline = rangeSpan;
        offset = rangeSpan - clamp(rangeSpan * 0.15f, 1.0f, 2.0f);
        unitsPerPixel = renderer.getTimeScale();
    }

    /**
     * Zero while scrolling; otherwise 0.3 / timeScale, e.g. 30 for timeScale 0.01.
     */
    public int getVisibleSamples() {
        return (int) (margin / unitsPerPixel);
    }
}
