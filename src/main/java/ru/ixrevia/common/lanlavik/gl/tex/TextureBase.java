/*
 * Wraps one GL texture name for subclasses: init takes a name from the pool once and may upload
 * RGBA pixels, upload allocates storage at the current size, and release hands the name back.
 * textureId 0 means no name is held, so init and release test it. upload works on whatever texture
 * is bound; init binds around its own call, and other callers must bind first.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A GL texture name taken from a {@link TexturePool}, with its size and the upload of its
 * storage; the name goes back to the pool on release.
 */
public abstract class TextureBase implements TextureSource {
	protected final TexturePool texturePool;
	protected final int target;
	protected int textureId;
	protected Size size;

	protected TextureBase(TexturePool texturePool, int target) {
		this.texturePool = texturePool;
		this.target = target;
	}

	/**
	 * Takes a texture name from the pool unless one is held already; pixels, when given, are
	 * uploaded at the current size with the RGBA format.
	 */
	protected void init(Buffer pixels) {
		// Repeated calls to init keep the name already held, so only the first call takes one from
		// the pool.
		if (textureId == 0) {
			textureId = texturePool.acquireTexture();
		}
		if (pixels != null && size != null) {
			GLES20.glBindTexture(target, textureId);
			// The 4 selects GL_RGBA; initToZeroes is false because the given pixels fill the
			// storage.
			upload(4, pixels, false);
			// Unbinding leaves target with no texture, so later GL calls on target cannot change
			// this one.
			GLES20.glBindTexture(target, 0);
		}
	}

	/**
	 * Allocates the storage of the bound texture at the current size; format is the number of
	 * bytes per pixel (4 RGBA, 3 RGB, 1 luminance). Without data the storage stays undefined
	 * unless initToZeroes asks for zeroed pixels.
	 */
	protected void upload(int format, Buffer data, boolean initToZeroes) {
		// Any format other than 4 or 3 falls to GL_LUMINANCE.
		int glFormat = format == 4 ? GLES20.GL_RGBA : format == 3 ? GLES20.GL_RGB : GLES20.GL_LUMINANCE;
		if (data == null && initToZeroes) {
			// A direct ByteBuffer starts zero-filled, e.g. 256 x 128 RGBA gives 131072 zero bytes.
			data = ByteBuffer.allocateDirect(size.width * size.height * format);
		}
		GLES20.glTexImage2D(target, 0, glFormat, size.width, size.height, 0, glFormat,
				GLES20.GL_UNSIGNED_BYTE, data);
	}

	@Override
	public int getTextureId() {
		return textureId;
	}

	public void release() {
		if (textureId != 0) {
			texturePool.releaseTexture(textureId);
			// Resetting to 0 means a second release returns nothing more to the pool and a later
			// init takes a new name.
			textureId = 0;
		}
	}
}
