/*
 * Reserves a strip of colorCount by 2 pixels in a shared bitmap and paints the series gradient
 * into its top row, one pixel per color. It also reports the stroke width converted to device
 * pixels. The bounds are what getBounds exposes for placing the strip.
 */
package lanlavik.data.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class GridPanel extends BoundsProvider {
    private final Rect bounds;
    DataSeries config;
    private final int height;
    private final int colorCount;
    private float scaledThickness;
    private Rect pixelRect;

    public GridPanel(Context ctx, DataSeries theme) {
        this.config = theme;
        final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // strokeWidth is scaled by display density: 3.5 at density 2 gives 7 pixels.
        this.scaledThickness = theme.strokeWidth * metrics.density;
        this.height = 2;
        this.colorCount = theme.gradientColors.length;
        bounds = new Rect(0, 0, colorCount, height);
        pixelRect = new Rect(0, 0, 1, 1);
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    public void draw(Bitmap bitmap) {
        drawInto(bitmap, bounds);
    }

    /**
     * Only row r.top is written, so the second row of the reserved height keeps whatever the
     * bitmap held. The loop length follows the theme's current gradient array.
     */
    public void drawInto(Bitmap bitmap, Rect r) {
        for (int i = 0; i < config.gradientColors.length; ++i)
            bitmap.setPixel(r.left + i, r.top, config.gradientColors[i]);
    }


    public float getScaledThickness() {
        return scaledThickness;
    }

    public Rect getPixelRect() {
        return pixelRect;
    }
}
