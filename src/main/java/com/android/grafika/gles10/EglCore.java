package com.android.grafika.gles10;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Core EGL state (display, context, config).
 * <p/>
 * The EGLContext must only be attached to one thread at a time. This class is not thread-safe.
 */
public final class EglCore {

    private final EGL10 egl;
    private final int flags;
    final int contextVersionAttr = EGL14.EGL_CONTEXT_CLIENT_VERSION;
    final int renderableTypeBit = EGL14.EGL_OPENGL_ES2_BIT;
    /**
     * EGL_NO_DISPLAY and EGL_NO_CONTEXT mean not yet created or already released. release() and
     * finalize() test display for this state.
     */
    private EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    private EGLContext context = EGL10.EGL_NO_CONTEXT;
    private EGLConfig eglConfig = null;
    /**
     * Stays -1 until createContext() stores the client version reported for the context it
     * created.
     */
    private int glVersion = -1;
    /**
     * Read by getConfigInfo(). Volatile, so a reader on another thread sees the value last set in
     * createContext().
     */
    private volatile EglConfigInfo config;

    /**
     * Flag bit value 2 asks for a GLES3 attempt and bit value 1 for a recordable config. For
     * example, flags 3 tries a recordable GLES3 config, then a recordable GLES2 one. A null
     * sharedContext means no sharing.
     */
    public EglCore(EGLContext sharedContext, int flags) throws CantFindGlConfigException {
        this.flags = flags;
        egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT;

        display = openDisplay();

        // Flag bit 2: try GLES3 first.
        if((flags & 2) != 0)
        {
            EglConfigInfo info = findConfig(flags, 3);
            if (info!=null) {
                createContext(info, eglContext);
            }
        }

        // Still EGL_NO_CONTEXT when GLES3 was not requested or no GLES3 config was found. An EGL
        // error while creating the GLES3 context throws instead of falling back.
        if (context==EGL10.EGL_NO_CONTEXT) {
            EglConfigInfo info = findConfig(flags, 2);
            if (info!=null)
                createContext(info, eglContext);
            else
                throw new CantFindGlConfigException(egl, display);
        }
    }

    /**
     * eglGetError also clears the error, so call this right after the EGL call it checks.
     */
    private void checkEglError(String msg)
    {
        int error;
        if ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Returns the single config equal to the reference, whatever configNum is. With several equal
     * ones, configNum must be below their count, and the config at that index must match the
     * reference's color, depth and stencil sizes. Otherwise, or with no configs at all, returns
     * null.
     */
    private EglConfigInfo findMatchingConfig(EglConfigInfo refEglConfig, int configNum) {
        ConfigSpec spec;
        spec = ConfigSpec.forRgb444(refEglConfig.getGlVersion(), refEglConfig.isRecordable());

        ConfigChooser chooser = new ConfigChooser(spec, ColorFormat.RGB_888, 0, 0);
        List<EglConfigInfo> eglConfigs = chooser.findConfigs(egl, display);
        if (eglConfigs.size() == 0){
            return null;
        }
        else {
            List<EglConfigInfo> eqConfigs = new ArrayList<EglConfigInfo>();
            for (EglConfigInfo eglConfigInfo : eglConfigs) {
                if(refEglConfig.equals(eglConfigInfo))
                    eqConfigs.add(eglConfigInfo);
            }

            if (eqConfigs.size() == 1) {
                return eqConfigs.get(0);
            }
            else if ( eqConfigs.size() > configNum && configNum >= 0){
                EglConfigInfo eglConfig = eglConfigs.get(configNum);
                if (eglConfig.redSize == refEglConfig.redSize &&
                        eglConfig.greenSize == refEglConfig.greenSize  &&
                        eglConfig.blueSize == refEglConfig.blueSize &&
                        eglConfig.depthSize == refEglConfig.depthSize &&
                        eglConfig.stencilSize == refEglConfig.stencilSize) {
                    return eglConfig;
                }
            }
        }
        return null;

    }

    private EglConfigInfo findConfig(int flags, int version)
    {
        // GLES3 is never tried below API 18, so the constructor falls back to GLES2 there.
        if (version>2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }

        // Flag bit 1: recordable.
        ConfigSpec spec = ConfigSpec.forRgb444(version, (flags & 1) != 0);
        ConfigChooser chooser = new ConfigChooser(spec, ColorFormat.RGB_888, 0, 0);
        List<EglConfigInfo> eglConfigs = chooser.findConfigs(egl, display);
        // Returns the first config in the order found, or null when none match.
        return chooser.selectFirstConfig(eglConfigs);
    }


    private EGLDisplay openDisplay() {
        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL10 display");
        }

        // Receives the EGL major and minor version. Only the success result is used.
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new RuntimeException("unable to initialize EGL10");
        }
        return eglDisplay;
    }

    private void createContext(EglConfigInfo configInfo, EGLContext eglContext)
    {
        // Key/value pairs ended by EGL_NONE. Asks for the client version of the chosen config.
        int[] attrib_list = {
                contextVersionAttr, configInfo.getGlVersion(),
                EGL10.EGL_NONE
        };
        context = egl.eglCreateContext(display, configInfo.config, eglContext, attrib_list);
        checkEglError("eglCreateContext");
        // Window surfaces are created with this config, so they always match the context.
        eglConfig = configInfo.config;
        config = configInfo;

        int values[] = new int[1];
        // queryConfigs() later relies on this reported version.
        egl.eglQueryContext(display, context, contextVersionAttr, values);
        glVersion = values[0];
        Log.d("Grafika", "EGLContext created, client version " + values[0] );
    }


    public EGLSurface createWindowSurfaceFromHolder(SurfaceHolder surfaceHolder) {
        int[] attrib_list = {
                EGL10.EGL_NONE
        };
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, eglConfig, surfaceHolder, attrib_list);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }


    public EGLSurface createWindowSurface(Object surface) {
        // Only Surface and SurfaceTexture are accepted. Anything else, including null, throws
        // before any EGL call.
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }

        // Create a window surface, and attach it to the Surface we received.
        int[] surfaceAttribs = {
                EGL10.EGL_NONE
        };
        EGLSurface _surface = egl.eglCreateWindowSurface(display, eglConfig, surface, surfaceAttribs);
        checkEglError("eglCreateWindowSurface");
        if (_surface == null) {
            throw new RuntimeException("surface was null");
        }
        return _surface;
    }

    public EglConfigInfo getConfigInfo() {
        return config;
    }

    /**
     * Releases the EGL state if release() was never called explicitly.
     */
    protected void finalize() throws Throwable {
        try{
            if (display != EGL10.EGL_NO_DISPLAY) {
                // We're limited here -- finalizers don't run on the thread that holds
                // the EGL state, so if a surface or context is still current on another
                // thread we can't fully release it here.  Exceptions thrown from here
                // are quietly discarded.  Complain in the log file.
                Log.w("Grafika", "WARNING: EglCore was not explicitly released -- state may be leaked");
                release();
            }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Lists the configs matching this context's GL version and recordable flag.
     */
    public List queryConfigs() {
        ConfigSpec spec;
        boolean recordable = (flags & 1) != 0;
        // Uses the version of the created context, not the version flag, so after a GLES2 fallback
        // this lists GLES2 configs. May return null.
        spec = ConfigSpec.forRgb444(glVersion, recordable);
        ConfigChooser mEglConfigChooser = new ConfigChooser(spec, ColorFormat.RGB_888, 0, 0);
        List<EglConfigInfo> eglConfigInfos = mEglConfigChooser.findConfigs(egl, display);
        return eglConfigInfos;
    }

    /**
     * Makes our EGL context current, using the supplied surface for both "draw" and "read".
     */
    public void makeCurrent(EGLSurface eglSurface) {
        // Only logged. eglMakeCurrent is still attempted and throws if it fails.
        if (display == EGL10.EGL_NO_DISPLAY) {
            // called makeCurrent() before create?
            Log.d("Grafika", "NOTE: makeCurrent w/o display");
        }
        if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            // Keeps the EGL error code in the cause.
            throw new RuntimeException(new GLException(egl.eglGetError(), "eglMakeCurrent failed"));
        }
    }

    /**
     * Makes no context current.
     */
    public void makeNothingCurrent() {
        if (!egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Discard all resources held by this class, notably the EGL context.
     * <p/>
     * On completion, no context will be current.
     */
    public void release() {
        // Order matters: unbind first, then destroy the context, then terminate the display. A
        // second call skips the EGL calls. Surfaces are not destroyed here, and glVersion and
        // config keep their last values.
        if (display != EGL10.EGL_NO_DISPLAY) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }

        display = EGL10.EGL_NO_DISPLAY;
        context = EGL10.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    /**
     * Destroys the specified surface.  Note the EGLSurface won't actually be destroyed if it's
     * still current in a context.
     */
    public void destroySurface(EGLSurface eglSurface)
    {
        egl.eglDestroySurface(display, eglSurface);
    }

    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     *
     * @return false on failure
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return egl.eglSwapBuffers(display, eglSurface);
    }

    public EglCore(EglConfigInfo configuration, int requestedConfigurationIndex) throws CantFindGlConfigException {
        egl = (EGL10)EGLContext.getEGL();
        display = EGL10.EGL_NO_DISPLAY;
        context = EGL10.EGL_NO_CONTEXT;
        eglConfig = null;
        glVersion = -1;
        // Flag bit 2: GLES3, flag bit 1: recordable.
        int versionFlags;
        // Rebuilds the flag bits from the config. A recordable GLES3 config gives 2 | 1 = 3, and a
        // non-recordable GLES2 config gives 0.
        if (configuration.getGlVersion() == 3)
            versionFlags = 2;
        else
            versionFlags = 0;
        flags = configuration.isRecordable() ? versionFlags | 1 : versionFlags;
        display = openDisplay();
        // Try to find the same Configuration
        EglConfigInfo eglConfig = findMatchingConfig(configuration, requestedConfigurationIndex);
        // This path never shares a context. Without a match it throws rather than picking another
        // config.
        if (eglConfig!=null)
            createContext(eglConfig, EGL10.EGL_NO_CONTEXT);
        else
            throw new CantFindGlConfigException(egl, display);
    }
}
