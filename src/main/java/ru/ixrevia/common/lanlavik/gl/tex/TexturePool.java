/*
 * Pool of two GL texture names, generated when the pool runs as a GlTask on a thread with a
 * current GL context; isDone turns true afterwards. acquireTexture hands names out from a FIFO
 * queue and returns 0, GL's name for no texture, once the queue is empty. releaseTexture re-adds a
 * name without checking, so a name released twice is handed out twice.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayDeque;
import java.util.Queue;

import R.GlUtil;
import ru.ixrevia.common.lanlavik.gl.GlTask;

public class TexturePool implements GlTask {
	private final int capacity = 2;
	private final int[] textureIds = new int[capacity];
	Queue freeTextures = new ArrayDeque<>(capacity);
	private boolean generated = false;

	public TexturePool() {

	}

	public void generateTextures() {
		GLES20.glGenTextures(capacity, textureIds, 0);
		GlUtil.checkGlErrorOptional("Texture generate", false);

		for (int i = 0; i < textureIds.length; i++)
			freeTextures.add(textureIds[i]);

		generated = true;
	}

	public int acquireTexture() {
		Integer res = (Integer) freeTextures.poll();

		return res == null ? 0 : res;
	}

	@Override
	public boolean isDone() {
		return generated;
	}

	@Override
	public void run(Context context) {
		generateTextures();
	}

	public void releaseTexture(int texId) {
		freeTextures.add(texId);
	}
}
