/*
 * Holds a rectangle's integer width and height, copied at construction.
 */
package lanlavik.data.layout;

import android.graphics.Rect;

public class ViewSize {
	public ViewSize(Rect src) {
		width  = src.width();
		height = src.height();
	}

	public int width, height;
}
