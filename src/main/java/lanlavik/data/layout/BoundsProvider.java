/*
 * Supplies a Rect that layout code reads and places.
 */
package lanlavik.data.layout;

import android.graphics.Rect;

public abstract class BoundsProvider {
	public abstract Rect getBounds();
}
