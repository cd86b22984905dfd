/*
 * Collects EGL attribute key/value pairs through chainable with* methods and turns them into the
 * EGL_NONE-terminated array that eglChooseConfig takes. chooseConfigs runs the query on a given
 * display and wraps each match in an EglConfigInfo, read through a ConfigAttribReader. toString
 * sorts the pairs by key and prints them in hex, giving ConfigCache a key that does not depend on
 * the order the pairs were added.
 */
package com.android.grafika.gles10;

import android.opengl.EGL14;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A list of specifications for configurements.
 * <p/>
 * Provides functionality to help cache EGL configurations.
 */
public class ConfigSpec {
    /**
     * Attribute key and renderable-type bit used in the spec; the same values are declared in
     * EglConfigInfo.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    /**
     * Pairs stay in insertion order until toString sorts them; repeated keys are kept, not
     * replaced.
     */
    final List attribs = new ArrayList();
    private int glVersion;
    private boolean recordableFlag;

    public static ConfigSpec forRgb444(int glVersion, boolean recordable) {
        return new ConfigSpec(ColorFormat.RGB_444, recordable, glVersion);
    }

    public ConfigSpec() {
    }

    /**
     * Always asks for a window surface type and a non-transparent surface; the recordable
     * attribute is added only when it is requested.
     */
    public ConfigSpec(ColorFormat cf, boolean recordable, int glVersion) {
        withGlVersion(glVersion);
        withSurfaceType(EGL10.EGL_WINDOW_BIT);
        withTransparent(false);
        withColorFormat(cf);

        if (recordable) {
            withRecordable(recordable);
        }
    }

    public ConfigSpec withColorFormat(ColorFormat cf) {
        if (cf != ColorFormat.NONE) {
            addAttrib(EGL10.EGL_RED_SIZE, cf.red);
            addAttrib(EGL10.EGL_GREEN_SIZE, cf.green);
            addAttrib(EGL10.EGL_BLUE_SIZE, cf.blue);
            addAttrib(EGL10.EGL_ALPHA_SIZE, cf.alpha);
        }
        return this;
    }

    /**
     * Stores the version and adds the ES3 renderable bit only on API 18 or later; a request for 3
     * on older devices falls back to the ES2 bit, and versions below 2 add no attribute.
     */
    public ConfigSpec withGlVersion(int glVersion) {
        this.glVersion = glVersion;

        if (glVersion >= 3 && Build.VERSION.SDK_INT >= 18) {
            addAttrib(EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT_KHR);
        } else if (glVersion >= 2) {
            addAttrib(EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT);
        }
        return this;
    }

    /**
     * false is ignored, so it never clears an earlier request.
     */
    public ConfigSpec withRecordable(boolean recordable) {
        if (recordable) {
            recordableFlag = recordable;
            addAttrib(EGL_RECORDABLE_ANDROID, 1);
        }
        return this;
    }

    public ConfigSpec addAttrib(int key, int value) {
        attribs.add(new AttribPair(key, value));
        return this;
    }

    public ConfigSpec withSurfaceType(int surfaceType) {
        // EglConfigInfo reads it back from the same key.
        return addAttrib(EGL10.EGL_SURFACE_TYPE, surfaceType);
    }

    public ConfigSpec withTransparent(boolean t) {
        return addAttrib(EGL10.EGL_TRANSPARENT_TYPE
                , t ? EGL10.EGL_TRANSPARENT_RGB : EGL10.EGL_NONE);
    }

    /**
     * Chooses a system configuration based on the current configurement setup.
     */
    public List chooseConfigs(EGL10 egl10, EGLDisplay display,
                              ConfigAttribReader reader) {
        // Calls eglChooseConfig twice: first with a null array to learn how many configs match,
        // then to fill an array of that size.
        int[] num_config = new int[1];

        int[] attribArray = toAttribArray();
        egl10.eglChooseConfig(display, attribArray, null, 0, num_config);

        int numConfigs = num_config[0];
        // No match yields null rather than an empty list; CantFindGlConfigException and
        // ConfigCache.preloadConfigs test for null.
        if (numConfigs <= 0) {
            return null;
        }
        EGLConfig[] configs = new EGLConfig[numConfigs];

        egl10.eglChooseConfig(display, attribArray, configs, numConfigs,
                              num_config);

        List<EglConfigInfo> infos = new ArrayList<EglConfigInfo>();
        for (int i = 0; i < numConfigs; ++i) {
            EGLConfig config = configs[i];
            EglConfigInfo info = new EglConfigInfo(reader, config);
            infos.add(info);
        }
        return infos;
    }

    public int getGlVersion() {
        return glVersion;
    }

    public boolean isRecordable() {
        return recordableFlag;
    }

    /**
     * Lays pairs out as key, value, key, value, followed by EGL_NONE; two pairs give an array of
     * length 5.
     */
    public int[] toAttribArray() {
        int array[] = new int[attribs.size() * 2 + 1];
        for (int i = 0; i < attribs.size(); i++) {
            AttribPair ap = (AttribPair) attribs.get(i);
            array[i * 2] = ap.attrib;
            array[i * 2 + 1] = ap.value;
        }
        array[array.length - 1] = EGL10.EGL_NONE;
        return array;
    }

    /**
     * Sorting changes attribs itself, so a later toAttribArray emits the pairs in key order; the
     * sort is stable, so pairs sharing a key keep their relative order.
     */
    @Override public String toString() {
        Collections.sort(attribs);
        StringBuilder sb = new StringBuilder();
        sb.append("ConfigSpec{");
        for (Object object : attribs) {
            AttribPair pair = (AttribPair) object;
            sb.append(Integer.toHexString(pair.attrib));
            sb.append(",");
            sb.append(Integer.toHexString(pair.value));
            sb.append(";");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Orders pairs by key alone; values do not take part in the comparison.
     */
    private class AttribPair implements Comparable {
        final int attrib;
        final int value;

        public AttribPair(int attrib, int value) {
            this.attrib = attrib;
            this.value = value;
        }

        public int compareAttrib(AttribPair o) {
            return Integer.compare(attrib, o.attrib);
        }

        @Override public int compareTo(Object o) {
            AttribPair ap = (AttribPair) o;
            return compareAttrib(ap);
        }
    }
}
