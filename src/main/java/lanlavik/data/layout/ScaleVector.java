/*
 * Mutable width and height pair, scaled in place per axis by factors or another vector.
 */
package lanlavik.data.layout;

public class ScaleVector {
	public float width, height;

	public ScaleVector(float w, float h){
		width  = w;
		height = h;
	}

	public void scale(float scaleX, float scaleY) {
		width  *= scaleX;
		height *= scaleY;
	}

	public void scaleBy(ScaleVector src) {
		width  *= src.width;
		height *= src.height;
	}

	public ScaleVector(ViewSize src) {
		width  = src.width;
		height = src.height;
	}

}
