/*
 * Builds the single quad that fills clip space, as two triangles over four shared corners, for
 * drawing a texture across the whole viewport.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

/**
 * Quad covering the whole viewport in clip space, textured with the whole texture.
 */
public class FullQuad extends Quad {

	private FullQuad(short[] indices, float[] positions, float[] texCoords) {
		super(indices, positions, texCoords);
	}

	public static FullQuad create() {
		// Triangles 0-1-2 and 2-1-3 are both wound counterclockwise and meet along the diagonal
		// from bottom right to top left.
		short[] indices = {0, 1, 2, 2, 1, 3};
		// clip-space corners: bottom left, bottom right, top left, top right
		float[] corners = {
				-1f, -1f,
				1f, -1f,
				-1f, 1f,
				1f, 1f};
		// matching texture coordinates (s, t, 0, 1); an FBO texture has t = 0 at the bottom
		float[] uv = {
				0f, 0f, 0f, 1f,
				1f, 0f, 0f, 1f,
				0f, 1f, 0f, 1f,
				1f, 1f, 0f, 1f};
		return new FullQuad(indices, corners, uv);
	}
}
