/*
 * The renderer calls run only while isDone is false, and calls it again on every frame until
 * isDone turns true.
 */
package ru.ixrevia.common.lanlavik.gl;

import android.content.Context;

import com.android.grafika.gles10.GLException;

/**
 * One piece of GL setup (a shader program, a buffer, a texture) that must run on the GL thread
 * with a current context; isDone tells whether it still has to run.
 */
public interface GlTask {
    boolean isDone();

    void run(Context context) throws GLException;
}
