/*
 * Builds an exception whose description lists the EGL configs the display offers, for reporting
 * when no suitable config was found. It queries config lists through ConfigSpec.chooseConfigs with
 * progressively looser specs and settles on an empty list when every query returns null. It then
 * renders each EglConfigInfo as one line of text, optionally preceded by the config that was
 * picked.
 */
package com.android.grafika.gles10;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Exception that describes all {@code EGLConfig}s for this device.
 */
public class CantFindGlConfigException extends Exception {
    /**
     * One line per listed config, led by the selected config when one is given; empty when neither
     * exists.
     */
    public final String description;

    /**
     * Same as the three-argument form with no selected config, so the text holds only the listed
     * configs.
     */
    public CantFindGlConfigException(EGL10 egl10, EGLDisplay display) {
        this(egl10, display, null);
    }

    public CantFindGlConfigException(EGL10 egl10, EGLDisplay display,
                                     EglConfigInfo selectedConfig) {
        ConfigSpec spec = new ConfigSpec();
        spec.withGlVersion(2);
        spec.withSurfaceType(EGL10.EGL_WINDOW_BIT);
        List<EglConfigInfo> configs =
                new ConfigSpec()
                        .withGlVersion(2)
                        .withSurfaceType(EGL10.EGL_WINDOW_BIT)
                        .chooseConfigs(egl10, display, new ConfigAttribReader(egl10, display));

        // Fallback order is ES2 with the window surface type, then ES3 with it, then ES2 and ES3
        // without it; the first non-null result wins.
        if (configs == null) {
            configs = new ConfigSpec()
                    .withGlVersion(3)
                    .withSurfaceType(EGL10.EGL_WINDOW_BIT)
                    .chooseConfigs(egl10, display, new ConfigAttribReader(egl10, display));
        }
        if (configs == null) {
            configs = new ConfigSpec()
                    .withGlVersion(2)
                    .chooseConfigs(egl10, display, new ConfigAttribReader(egl10, display));
        }
        if (configs == null) {
            configs = new ConfigSpec()
                    .withGlVersion(3)
                    .chooseConfigs(egl10, display, new ConfigAttribReader(egl10, display));
        }
        // An empty list keeps the loop below valid when all four queries found nothing.
        if (configs == null) {
            configs = new ArrayList<>();
        }

        // Write description.
        StringBuilder sb = new StringBuilder();
        if (selectedConfig != null) {
            sb.append("Selected")
                    .append(selectedConfig.toString())
                    .append("\n");
        }
        for (EglConfigInfo e : configs) {
            sb.append(e.toString())
                    .append("\n");
        }
        description = sb.toString();
    }
}
