/*
 * Exposes the GL texture name that CopyShader binds for sampling.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

public interface TextureSource {
	int getTextureId();
}
