/*
 * Builds a column of five square cells, each showing one letter of "PQRST" in black on a white
 * rounded badge. The constructor measures the glyphs to fix cellSize and the panel bounds.
 * drawInto then paints into any bitmap region, using a fresh Paint set up the same way so that
 * measurement and drawing agree.
 */
package lanlavik.data.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class RulerPanel extends BoundsProvider{
  final Rect bounds;
  DisplayMetrics metrics;
  int width, height, cellSize;

  public RulerPanel(Context ctx) {
    final Resources res = ctx.getResources();
    this.metrics = res.getDisplayMetrics();
    final Paint paint = createPaint();
    float pad = 4 * metrics.density;
    int w = 0, h = 0;
    Rect rect = new Rect();
    for (int i = 0; i < 5; ++i) {
      paint.getTextBounds("PQRST", i, i + 1, rect);
      // Width is taken as rect.left + rect.right, so it counts the glyph's offset from the origin
      // as well as its extent.
      if (rect.width() > w) w = rect.left + rect.right;
      if (rect.height() > h) h = rect.height();
    }
    // With w 20, h 24 and density 2 (pad 8), cellSize is 24 + 16 + 2 = 42. Height is then 43 * 5 =
    // 215, allowing a one-pixel gap per cell.
    cellSize = (int) (Math.max(w, h) + pad * 2 + 2);
    height = (cellSize + 1) * 5;
    width = cellSize;
    bounds = new Rect(0, 0, width, height);
  }

  @Override
  public Rect getBounds() {
    return bounds;
  }

  public void draw(Bitmap bitmap) {
    drawInto(bitmap, bounds);
  }

  public void drawInto(Bitmap bitmap, Rect bounds) {
    final Paint paint = createPaint();
    final float pad = 4 * metrics.density;
    final Canvas canvas = new Canvas(bitmap);
    canvas.clipRect(bounds);
    // Alpha 1 fills the clipped region with almost fully transparent white before the badges go
    // on.
    canvas.drawARGB(1, 255, 255, 255);
    Rect rect = new Rect();
    RectF rcf = new RectF();
    // y is the vertical centre of the first cell. Letter i is shifted down by (cellSize + 1) * i,
    // matching the constructor's layout.
    float x = bounds.left, v = cellSize / 2f, y = v + bounds.top;
    float s2 = pad * 2;
    for (int i = 0; i < 5; ++i) {
      float cy = (cellSize + 1) * i;
      paint.getTextBounds("PQRST", i, i + 1, rect);
      float hf = rect.height(), hr = (hf + s2 + 1) / 2;
      rcf.left = x + 1;
      rcf.right = x + rect.left + rect.right + s2 - 1;
      rcf.top = y - hr + cy + 1;
      rcf.bottom = y + hr + cy - 1;
      paint.setColor(-1);
      canvas.drawRoundRect(rcf, pad, pad, paint);
      paint.setColor(-16777216);
      // The baseline is set so the glyph's bottom sits pad above the badge's lower edge.
      // Subtracting rect.left puts the glyph's left edge about pad in from the badge.
      canvas.drawText("PQRST", i, i + 1, x + pad - rect.left - 1, rcf.bottom + 1 - pad - rect.bottom, paint);
    }
  }

  public Rect getCellBounds() {
    return new Rect(0, 0, cellSize, cellSize);
  }

  public int getCellSize() {
    return cellSize;
  }

  /**
   * Text size is 24 times scaledDensity, so it follows the user's font scale. Measuring and
   * drawing both rely on this one setup.
   */
  Paint createPaint() {
    Paint p = new Paint();
    p.setTextSize(24 * metrics.scaledDensity);
    p.setStrokeWidth(1.1f * metrics.density);
    p.setAntiAlias(true);
    return p;
  }
}
