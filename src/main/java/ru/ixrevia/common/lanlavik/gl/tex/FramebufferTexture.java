/*
 * Wraps an offscreen render target: a 2D color texture from TextureBase attached to a framebuffer,
 * with a 16-bit depth renderbuffer of the same size. configure or allocate builds these objects.
 * bind makes the framebuffer current and sets the viewport to its size, and unbind restores the
 * default framebuffer 0. release deletes the framebuffer and renderbuffer before the base class
 * releases the texture.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import android.opengl.GLES20;

import R.GlUtil;

public class FramebufferTexture extends TextureBase {
	private final int[] framebufferIds = new int[1];
	private final int[] renderbufferIds = new int[1];
	int format;
	int dirtyX, dirtyY, dirtyZ;
	private int framebufferId;

	public FramebufferTexture(TexturePool texturePool) {
		super(texturePool, GLES20.GL_TEXTURE_2D);
	}

	/**
	 * Deletes only the objects that exist and nulls size, so the next configure rebuilds even with
	 * identical arguments.
	 */
	private void deleteBuffers() {
		if (framebufferId != 0) {
			GLES20.glDeleteFramebuffers(framebufferIds.length, framebufferIds, 0);
			framebufferId = 0;
		}

		if (renderbufferIds[0] != 0) {
			GLES20.glDeleteRenderbuffers(1, renderbufferIds, 0);
			renderbufferIds[0] = 0;
		}

		size = null;
	}

	@Override
	public void release() {
		deleteBuffers();

		super.release();
	}

	/**
	 * Requires a prior configure, because size is null before it and after release.
	 */
	public void bind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		GLES20.glViewport(0, 0, size.width, size.height);
	}

	public void allocate(int width, int height, int format) {
		configure(new Size(width, height), format, false);
	}

	/**
	 * Returns early when size and format are unchanged and all three dirty counters are zero. On
	 * the first call this.size is null, so equals fails and everything is built.
	 */
	public void configure(Size size, int format, boolean initToZeroes) {
		if (size.equals(this.size) && this.format == format && dirtyY == 0 && dirtyZ == 0 && dirtyX == 0)
			return;

		deleteBuffers();

		super.init(null);

		this.size = size;

		GLES20.glGenFramebuffers(1, framebufferIds, 0);
		framebufferId = framebufferIds[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

		// Create the data storage.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		// Upload the texture data.
		upload(format, null, initToZeroes);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		// create render buffer and bind 16-bit depth buffer
		GLES20.glGenRenderbuffers(1, renderbufferIds, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferIds[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, this.size.width,
		                             this.size.height);

		// attach render buffer as depth buffer
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
		                                 renderbufferIds[0]);

		// attach texture
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
		                              textureId, 0);

		// -- clean up
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

		GlUtil.checkGlErrorOptional("TextureFBO generate 2", false);
		this.format = format;
		// Format and counters are recorded only after the build, so the early-return check matches
		// what now exists.
		dirtyZ = dirtyX = dirtyY = 0;
	}

	public boolean isAllocated() {
		return framebufferId != 0 && size != null;
	}

	public void unbind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
}
