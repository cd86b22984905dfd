/*
 * Contract for geometry that binds its texture-coordinate and position attributes, then draws.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

public interface Drawable2 {
	void bindAttributes(int texCoordLocation, int positionLocation);

	void draw();
}
