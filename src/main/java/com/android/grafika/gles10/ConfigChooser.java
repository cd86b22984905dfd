/*
 * Picks an EGL configuration for a GLSurfaceView from a ConfigSpec. Both findConfigs and
 * chooseConfig look the spec up in the ConfigCache singleton first. Only when that returns null do
 * they ask the spec to list configs through a ConfigAttribReader, and only above a GL version
 * threshold. chooseConfig then keeps the first entry.
 */
package com.android.grafika.gles10;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses EGL configurations matching a ConfigSpec.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * configure replaces this default instance, and the constructor calls configure, so the
     * default never reaches a lookup.
     */
    ConfigSpec configSpec = new ConfigSpec();

    private static int[] DEFAULT_CONFIG_ATTRIBS = {
            EGL10.EGL_RENDERABLE_TYPE, 4,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
            EGL10.EGL_TRANSPARENT_TYPE,
            EGL10.EGL_NONE,
            EGL10.EGL_NONE, 0,
            EGL10.EGL_NONE};

    private ColorFormat pixelFormat;
    private int depthBits;
    private int stencilBits;

    private int[] valueBuffer = new int[1];
    /**
     * Set to the EGL14 OpenGL ES bit only when the spec is recordable; otherwise it stays zero.
     */
    protected int glVersionFlag;

    public ConfigChooser(ConfigSpec configSpec, ColorFormat pixelFormat, int depthBits, int stencilBits) {
        configure(configSpec, pixelFormat, depthBits, stencilBits);
    }

    /**
     * Returns null for a null or empty list, otherwise the first entry, so the list's order
     * decides the choice.
     */
    public EglConfigInfo selectFirstConfig(List<EglConfigInfo> configuration)
    {
        if (configuration == null || configuration.size()<1)
            return null;
        return configuration.get(0);
    }

    public List<EglConfigInfo> findConfigs(EGL10 egl, EGLDisplay display) {
        // Get all matching configurations.
        ConfigAttribReader reader = new ConfigAttribReader(egl, display);
        List<EglConfigInfo> configs = ConfigCache.getInstance().getConfigs(configSpec);
        // A null from the cache leads to a config search only for GL version 2 or higher; below
        // that, null goes back to the caller.
        if (configs==null && configSpec.getGlVersion()>=2)
            configs = configSpec.chooseConfigs(egl, display, reader);
        return configs;
    }

    /* When overriding this class, be sure to call configure(). */
    protected void configure(ConfigSpec configSpec, ColorFormat pixelFormat, int depthBits, int stencilBits) {
        this.pixelFormat = pixelFormat;
        this.configSpec = configSpec;
        this.depthBits = depthBits;
        this.stencilBits = stencilBits;

        if (configSpec.isRecordable()) {
            glVersionFlag = EGL14.EGL_OPENGL_ES_BIT;
        }
    }

    /**
     * Returns the first matching configuration, or null if there is none.
     */
    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Get all matching configurations.
        ConfigAttribReader reader = new ConfigAttribReader(egl, display);
        List<EglConfigInfo> configs = ConfigCache.getInstance().getConfigs(configSpec);
        // Here the search needs GL version 3 or higher, so a version-2 spec with no cache entry
        // yields null.
        if (configs==null && configSpec.getGlVersion()>=3)
            configs = configSpec.chooseConfigs(egl, display, reader);

        if (configs==null || configs.size()==0)
            return null;

        EglConfigInfo chosenConfig = selectFirstConfig(configs);
        Log.d("GL configs",  "selected: "+chosenConfig.toString());
        return chosenConfig.config;
    }
}
