package ecg.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import dongle.ecg.Lead;

/**
 *
 * Класс отрисовки Grid для кардиограммы
 *
 * методы:
 * settingsChanged - сменились ли настройки рендеринга
 * rebuildBitmap - перестраивает битмап сетки под текущий масштаб
 *
 * !!!
 * Использует в качестве источника данных обьект типа {@link ScaleConfig}
 * !!!
 *
 */
public class GridBackground {

    ScaleConfig settings;
    Bitmap bitmap;
    int width, height;
    BitmapDrawable drawable;
    private float scrollPeriod;
    final Matrix scrollMatrix = new Matrix();
    float scrollOffset = 0, bitmapScale;
    Paint paint = new Paint();
    RectF bounds = new RectF();
    GridRenderer trace = new GridRenderer(Lead.I, true, false);

    /**
     * Rebuilds only if this is the first call, the width changed, or a scale-relevant setting
     * changed; the bitmap is rebuilt lazily on the next draw.
     */
    public void update(ScaleConfig settings, int height, int width, float density) {

        /**
         * params:
         * height - высота канваса (только рисуемая часть)
         * width - ширина канваса
         * density - плотность для пересчёта масштабов
         */

        trace.update(settings, height, width, density);
        this.height = height;

        /**
         * если настройки уже заданы и ширина канваса не изменилась, то обновляем грид только
         * при изменении настроек отрисовки
         */
        if (this.settings != null && this.width == width) {
            if (!settingsChanged(settings)) {
                return;
            }
        }

        this.settings = settings;
        this.width = width;
        this.height = height;

        // One scroll period equals 10 mm of horizontal grid, where the pattern repeats.
        scrollPeriod = settings.getPxPerMmX() * 10;

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            drawable = null;
        }

        // A zero scale forces rebuildBitmap on the next draw.
        bitmapScale = 0;
    }

    /**
     * Requires update to have run first; drawable is null until rebuildBitmap runs.
     */
    public void draw(Canvas canvas, float steps, float scale, Matrix writeMatrix) {

        /**
         * params:
         * canvas - канвас отрисовки
         * steps - на сколько пикселей сдвинуть сетку
         * scale - масштаб
         * writeMatrix - координатная матрица
         *
         * Рисует и сдвигает grid в соответствии с потребностями прогона
         */

        if (scale != bitmapScale) {
            rebuildBitmap(scale);
        }
        canvas.save();

        scrollOffset += steps;
        float physicalScrollPeriod = scrollPeriod * scale;

        // Keeps the accumulated offset within one unscaled period so it does not grow without
        // bound.
        while (scrollOffset > scrollPeriod) {
            scrollOffset -= scrollPeriod;
        }

        float[] points = new float[2];
        writeMatrix.mapPoints(points);

        // Combines the view's horizontal translation with the scroll offset, then reduces it to
        // within one scaled period so the bitmap, one period wider than the view, always covers
        // the screen.
        points[0] = -points[0] + scrollOffset * scale;

        if (points[0] > physicalScrollPeriod) {
            points[0] -= physicalScrollPeriod * (int)(points[0] / physicalScrollPeriod);
        }

        scrollMatrix.reset();
        scrollMatrix.preTranslate(-points[0], 0);

        canvas.concat(scrollMatrix);
        drawable.setBounds((int)points[0], 0, (int)(points[0] + width), height);
        drawable.draw(canvas);

        canvas.restore();
    }

    boolean settingsChanged(ScaleConfig newSettings) {
        if (settings == null) {
            return true;
        }

        if (settings.getPxPerMmX() != newSettings.getPxPerMmX()) {
            return true;
        }

        if (settings.getPxPerMmY() != newSettings.getPxPerMmY()) {
            return true;
        }

        if (settings.getLaneLength() != newSettings.getLaneLength()) {
            return true;
        }

        return false;
    }

    void rebuildBitmap(float scale) {
        if (bitmap != null) {
            bitmap.recycle();
        }

        float physicalScrollPeriod = scrollPeriod * scale;
        // One pixel tall; REPEAT tiling stretches the single row vertically to the full height.
        bitmap = Bitmap.createBitmap((int)(width + physicalScrollPeriod), 1, Bitmap.Config.RGB_565);
        drawable = new BitmapDrawable(bitmap);
        drawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);

        Canvas gridCanvas = new Canvas(bitmap);
        scrollMatrix.reset();
        // Only the horizontal axis is scaled, because the bitmap has a single row.
        scrollMatrix.postScale(scale, 1);

        gridCanvas.setMatrix(scrollMatrix);
        gridCanvas.drawColor(0xFFFFF5F1);
        trace.draw(gridCanvas, 0, scale);

        bitmapScale = scale;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
    }

}
