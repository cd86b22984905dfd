/*
 * Test-only stand-in for the device's EGL 1.0 host: javax.microedition.khronos.egl.EGL10 as Android
 * implements it in this class over the GPU driver, which the JVM test host lacks (the platform class
 * fails at once with an UnsatisfiedLinkError). Tests load it before the platform class of the same
 * name (stubs/egl is a test source root; EGLContext.getEGL() makes one).
 * It has one display with the configs of a plain GLES2 device, answers eglChooseConfig and
 * eglGetConfigAttrib from them, and makes contexts and window surfaces that draw nothing.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final AtomicLong handles = new AtomicLong(1);

    /** A config of the stand-in device: its attributes as key/value pairs. */
    static final class Config extends EGLConfig {
        final int[] attribs;

        Config(int... attribs) {
            this.attribs = attribs;
        }

        Integer get(int key) {
            for (int i = 0; i < attribs.length; i += 2) {
                if (attribs[i] == key) return attribs[i + 1];
            }
            return null;
        }
    }

    /** RGBA 8888 and RGB 565, each without and with a depth buffer; GLES2, window surfaces. */
    static final Config[] CONFIGS = {
            config(8, 8, 8, 8, 0), config(8, 8, 8, 8, 16), config(5, 6, 5, 0, 0), config(5, 6, 5, 0, 16),
    };

    private static Config config(int r, int g, int b, int a, int depth) {
        return new Config(EGL_RED_SIZE, r, EGL_GREEN_SIZE, g, EGL_BLUE_SIZE, b, EGL_ALPHA_SIZE, a,
                EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, 0, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_SURFACE_TYPE, EGL_WINDOW_BIT, EGL_TRANSPARENT_TYPE, EGL_NONE, EGL_RECORDABLE_ANDROID, 1);
    }

    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
        if (version != null && version.length >= 2) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        // Does nothing and returns true even for a display that is not this stub's, which real EGL
        // rejects with EGL_BAD_DISPLAY.
        return true;
    }

    /**
     * The configs whose attributes satisfy the list: sizes at least the asked ones, bit masks all
     * set, other keys equal; EGL_NONE or EGL_DONT_CARE as a value asks nothing.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        List<Config> found = new ArrayList<>();
        for (Config c : CONFIGS) {
            if (matches(c, attribList)) found.add(c);
        }
        int n = configs == null ? found.size() : Math.min(configSize, found.size());
        for (int i = 0; configs != null && i < n; i++) {
            configs[i] = found.get(i);
        }
        if (numConfig != null) numConfig[0] = n;
        return true;
    }

    private static boolean matches(Config c, int[] attribList) {
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            int key = attribList[i];
            int want = attribList[i + 1];
            if (want == EGL_NONE || want == EGL_DONT_CARE) continue;
            Integer have = c.get(key);
            if (have == null) return false;
            switch (key) {
                case EGL_RED_SIZE:
                case EGL_GREEN_SIZE:
                case EGL_BLUE_SIZE:
                case EGL_ALPHA_SIZE:
                case EGL_DEPTH_SIZE:
                case EGL_STENCIL_SIZE:
                    if (have < want) return false;
                    break;
                case EGL_RENDERABLE_TYPE:
                case EGL_SURFACE_TYPE:
                    if ((have & want) != want) return false;
                    break;
                default:
                    if (have != want) return false;
            }
        }
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer v = config instanceof Config ? ((Config) config).get(attribute) : null;
        if (v == null) return fail(EGL_BAD_ATTRIBUTE);
        value[0] = v;
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        if (!(config instanceof Config)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        return new EGLContextImpl(handles.incrementAndGet());
    }

    /** Every context of the stand-in is a GLES2 one. */
    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        // Only EGL_CONTEXT_CLIENT_VERSION is answered; attributes the platform supports, such as
        // EGL_CONFIG_ID, fail here with EGL_BAD_ATTRIBUTE.
        if (attribute != EGL_CONTEXT_CLIENT_VERSION) return fail(EGL_BAD_ATTRIBUTE);
        value[0] = 2;
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        if (nativeWindow == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        // Writes 0 for every attribute, so EGL_WIDTH and EGL_HEIGHT read 0, where the platform
        // gives the surface's size.
        value[0] = 0;
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // Records nothing, so eglGetCurrentContext stays EGL_NO_CONTEXT afterwards, unlike the
        // platform, which then returns the bound context.
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    @Override
    public int eglGetError() {
        int e = error.get();
        error.set(EGL_SUCCESS);
        return e;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        // Always this stub's display, even with nothing current, where the platform returns
        // EGL_NO_DISPLAY.
        return DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // Gives no vendor, version or extension text for any name, unlike the platform.
        return "";
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
