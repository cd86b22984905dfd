/*
 * Reads single EGL config attributes from one fixed EGL10 and display, reusing a one-slot array
 * for each query.
 */
package com.android.grafika.gles10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigAttribReader {
    private final EGL10 egl;
    private final EGLDisplay display;
    private int[] valueBuffer = new int[1];

    public ConfigAttribReader(EGL10 egl, EGLDisplay display)
    {
        this.egl = egl;
        this.display = display;
    }

    public int getConfigAttrib(EGLConfig config, int attrib, int def)
    {
        // If the query fails, the caller's default comes back instead of a stale buffer value.
        if (egl.eglGetConfigAttrib(display, config, attrib, valueBuffer))
            return valueBuffer[0];
        else
            return def;
    }
}
