/*
 * GL program that samples one 2D texture on unit 0 and draws it through a QuadDrawable.
 * loadProgram compiles the copy shaders and caches the s_texture uniform and the texCoordinate and
 * position attribute locations. copyTexture then binds program, texture and attributes, draws, and
 * unbinds, checking for GL errors after each step. loadProgram must run on the GL thread before
 * any copy, because the cached locations stay 0 until then.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import android.content.Context;
import android.opengl.GLES20;

import app.gl.GlProgram;
import R.GlUtil;

public class CopyShader extends GlProgram {

	protected String fragmentShaderPath = "shaders/copy.frag.glsl";
	protected String vertexShaderPath = "shaders/copy.vert.glsl";
	private int textureLocation;
	private int texCoordLocation;
	private int positionLocation;

	private void drawTexture(TextureSource texture, QuadDrawable drawable) {
		GLES20.glUseProgram(programId);

		// Prepare texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GlUtil.checkGlError("before bind tex draw");
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
		GlUtil.checkGlError("after bind tex");
		// The sampler is set to unit 0 to match the GL_TEXTURE0 unit activated above.
		GLES20.glUniform1i(textureLocation, 0);
		GlUtil.checkGlError("after tex location");
		drawable.bindAttributes(texCoordLocation, positionLocation);
		GlUtil.checkGlError("after coord location");
	}

	@Override
	public void loadProgram(Context context, int taskId) {
		createProgram(context, vertexShaderPath, fragmentShaderPath);
		textureLocation = GLES20.glGetUniformLocation(programId, "s_texture");
		texCoordLocation = GLES20.glGetAttribLocation(programId, "texCoordinate");
		positionLocation = GLES20.glGetAttribLocation(programId, "position");
	}

	public void copyTexture(TextureSource texture, QuadDrawable drawable) {
		drawTexture(texture, drawable);
		GlUtil.checkGlError("copy bound");
		drawable.draw();
		GlUtil.checkGlError("copy draw");
		unbind();
		GlUtil.checkGlError("copy unbound");
	}

	/**
	 * Disables both attribute arrays and resets program and texture bindings, so later draws do
	 * not read this quad's buffers.
	 */
	public void unbind() {
		GLES20.glDisableVertexAttribArray(texCoordLocation);
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glUseProgram(0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
}
