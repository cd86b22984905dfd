/*
 * Process-wide cache of EGL config lists keyed by a ConfigSpec's string form, so each spec is
 * queried once.
 */
package com.android.grafika.gles10;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigCache {
    private static final ConfigCache INSTANCE = new ConfigCache();

    private final Map cache = new HashMap();

    public static ConfigCache getInstance() {
        return INSTANCE;
    }

    /**
     * The lock is not held during the EGL query, so two threads may both query the same spec and
     * the later put wins; a null result is cached too, since containsKey finds it.
     */
    public List getConfigs(ConfigSpec spec) {
        String specString = spec.toString();

        synchronized (this) {
            if (cache.containsKey(specString)) {
                return (List) cache.get(specString);
            }
        }
        EGL10 egl10 = (EGL10) EGLContext.getEGL();

        EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        List configs = spec.chooseConfigs(egl10, display, new ConfigAttribReader(egl10, display));

        synchronized (this) {
            cache.put(specString, configs);
        }
        return configs;
    }

    /**
     * Loads the ES3 list first when asked and stops if it is non-null; otherwise loads the ES2
     * list.
     */
    public void preloadConfigs(boolean attemptGl30, boolean recordable) {
        if (attemptGl30) {
            List configs = getConfigs(ConfigSpec.forRgb444(3, recordable));
            if (configs != null) {
                return;
            }
        }
        getConfigs(ConfigSpec.forRgb444(2, recordable));
    }
}
