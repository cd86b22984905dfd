/*
 * Supplies the default series style, passing the requested size through as the shade and using the
 * shared palette's gradient.
 */
package lanlavik.data.layout;

import app.resources4.ColorPalette;

public class DefaultSkinProvider implements SkinMaker {
  @Override
  public DataSeries create(int size) {
    return new DataSeries(-1, -7890533, -10461088, -16777152, -4144960, ColorPalette.gradientColors, size);
  }
}
