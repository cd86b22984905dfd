/*
 * Draws a texture through the registry's CopyShader onto a full-screen quad whose buffers are
 * built once in the constructor. The draw is skipped while the shader reports it is not done.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import app.gl.ComponentRegistry;
import R.GlUtil;

public class CopyPass {
	private final ComponentRegistry provider;
	private final CopyShader copyShader;
	private FullQuad quad = FullQuad.create();

	public CopyPass(ComponentRegistry provider) {
		this.provider = provider;
		copyShader = provider.get(CopyShader.class);
		quad.initBuffers();
	}

	public void copy(TextureSource texture) {
		if (copyShader.isDone()) {
			GlUtil.checkGlError("before copy draw");
			copyShader.copyTexture(texture, quad);
			GlUtil.checkGlError("after copy draw");
		}
	}
}
