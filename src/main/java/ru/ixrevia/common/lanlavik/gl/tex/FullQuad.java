package ru.ixrevia.common.lanlavik.gl.tex;

/**
 * Quad covering the whole viewport in clip space, textured with the whole texture. {@link Quad}
 * feeds its "texCoords" array to the 2-float position attribute and its "positions" array to
 * the 4-float texture coordinate attribute, so the arrays are given in that order.
 */
public class FullQuad extends Quad {

	private FullQuad(short[] indices, float[] texCoords, float[] positions) {
		super(indices, texCoords, positions);
	}

	public static FullQuad create() {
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
