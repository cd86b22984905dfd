package com.android.grafika.gles10;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Common base class for EGL surfaces.
 * <p/>
 * There can be multiple surfaces associated with a single context.
 */
public abstract class EglSurfaceBase {

    // EglCore object we're associated with.  It may be associated with multiple surfaces.
    protected EglCore eglCore;
    /**
     * EGL_NO_SURFACE means none exists. Both create methods refuse to run otherwise.
     */
    private EGLSurface surface = EGL10.EGL_NO_SURFACE;
    /**
     * -1 means the size is unknown. Reset whenever the surface is released.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    /**
     * Associates this surface with the given EglCore.
     */
    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Creates a window surface.
     * <p>
     *
     * @param surfaceHolder Holder of the surface to draw into.
     */
    public void createWindowSurfaceFromHolder(SurfaceHolder surfaceHolder) {
        // Only one surface per object. Call releaseSurface() before creating another.
        if (surface != EGL10.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        surface = eglCore.createWindowSurfaceFromHolder(surfaceHolder);
    }

    /**
     * Creates a window surface.
     * <p>
     *
     * @param surface May be a Surface or SurfaceTexture.
     */
    public void createWindowSurface(Object surface) {
        if (this.surface != EGL10.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        this.surface = eglCore.createWindowSurface(surface);
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    /**
     * Release the EGL surface.
     */
    public void releaseSurface() {
        // Resetting to EGL_NO_SURFACE afterwards allows a new surface to be created.
        eglCore.destroySurface(surface);
        surface = EGL10.EGL_NO_SURFACE;
        cachedHeight = -1;
        cachedWidth = -1;
    }

    /**
     * Calls eglSwapBuffers().  Use this to "publish" the current frame.
     *
     * @return false on failure
     */
    public boolean swapBuffers2() {
        boolean result = eglCore.swapBuffers(surface);
        // Failure is only logged. The caller decides what to do with false.
        if (!result) {
            Log.d("Grafika", "WARNING: swapBuffers() failed");
        }
        return result;
    }
}
