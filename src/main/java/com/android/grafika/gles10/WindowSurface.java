/*
 * Binds an EGL window surface to an Android Surface, given directly or taken from a SurfaceHolder.
 * The releaseSurface flag decides whether release() also frees that Surface.
 */
package com.android.grafika.gles10;

import android.view.Surface;
import android.view.SurfaceHolder;

public class WindowSurface extends EglSurfaceBase {
    private Surface surface2;
    private boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        // The EGL surface is created at once, so a new instance is ready for makeCurrent.
        createWindowSurface(surface);
        this.surface2 = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * The EGL surface is destroyed before the Surface is released, and surface2 is cleared so a
     * second call skips it.
     */
    public void release() {
        releaseSurface();
        if (surface2 != null) {
            if (releaseSurface) {
                surface2.release();
            }
            surface2 = null;
        }
    }

    public WindowSurface(EglCore eglCore, SurfaceHolder surfaceHolder, boolean releaseSurface) {
        super(eglCore);
        createWindowSurfaceFromHolder(surfaceHolder);
        this.surface2 = surfaceHolder.getSurface();
        this.releaseSurface = releaseSurface;
    }
}
