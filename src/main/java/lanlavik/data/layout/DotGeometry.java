/*
 * Caches two derived values and recomputes them only when the ratio argument changes.
 */
package lanlavik.data.layout;

public class DotGeometry {
    public final float[] values = new float[2];
    private float baseScale;
    private float lastRatio;

    public DotGeometry(float scale) {
        baseScale = 1.25f / scale;
    }

    /**
     * A change in scale alone leaves values untouched. Because lastRatio starts at 0, a first call
     * with ratio 0 computes nothing.
     */
    public void update(float ratio, float scale) {
        if (lastRatio != ratio) {
            lastRatio = ratio;
            // With baseScale 0.5, ratio 1 and scale 0.5: sc is 0.5 and max is 1 - 0.25 - 0.5 =
            // 0.25. A negative max is clamped to zero.
            float sc = baseScale / ratio, max = 1 - scale * (1 - sc) - sc;
            if (max < 0) max = 0;
            values[1] = sc;
            values[0] = max;
        }
    }
}
