/*
 * Holds the attribute values of one EGL config, built either from a live EGLConfig through a
 * ConfigAttribReader or from a stored form, and derives the highest OpenGL ES version it supports.
 * toSpecString and the String constructor form a text round trip, and writeToParcel with the
 * Parcel constructor form a binary one; both restored forms leave config null. equals and hashCode
 * compare the attribute values and ignore the config handle.
 */
package com.android.grafika.gles10;

import android.nfc.FormatException;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

/**
 * A viable configurement.
 */
public class EglConfigInfo implements Parcelable {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    public final EGLConfig config;
    public final int redSize;
    public final int greenSize;
    public final int blueSize;
    public final int alphaSize;
    public final int depthSize;
    public final int stencilSize;
    private final boolean transparent;
    private final int recordable;
    private final int surfaceType;
    private final boolean supportsEs2;
    private final boolean supportsEs3;

    private final int renderableType;

    /**
     * Expects twelve comma-separated fields in the order toSpecString writes: the format tag 1,
     * red, green, blue, alpha, depth, stencil, transparent flag, version, recordable, renderable
     * type and surface type. Too few fields or a non-number becomes a FormatException wrapping the
     * cause.
     */
    public EglConfigInfo(String spec) throws FormatException {
        String[] split = spec.split(",");
        // The tag is checked before the try, so only a wrong tag puts the tag itself in the
        // message.
        if (!"1".equals(split[0])) {
            throw new FormatException("Unsupported version: " + split[0]);
        }

        try {
            redSize = Integer.parseInt(split[1]);
            greenSize = Integer.parseInt(split[2]);
            blueSize = Integer.parseInt(split[3]);
            alphaSize = Integer.parseInt(split[4]);
            depthSize = Integer.parseInt(split[5]);
            stencilSize = Integer.parseInt(split[6]);
            transparent = Integer.parseInt(split[7]) == 1;
            // The ES2 flag comes from the renderable bits; a stored version of 0 leaves both flags false.
            int version = Integer.parseInt(split[8]);
            supportsEs2 = (Integer.parseInt(split[10]) & EGL14.EGL_OPENGL_ES2_BIT) != 0;
            supportsEs3 = version == 3;
            recordable = Integer.parseInt(split[9]);
            renderableType = Integer.parseInt(split[10]);
            surfaceType = Integer.parseInt(split[11]);
        } catch (Exception e) {
            throw new FormatException("IllegalFormat", e);
        }
        // A stored form carries no live handle, so config stays null.
        config = null;
    }

    /**
     * Each read passes 0 as its default value. ES3 support needs both API 18 or later and the ES3
     * bit in the renderable type, matching what ConfigSpec.withGlVersion asks for.
     */
    public EglConfigInfo(ConfigAttribReader reader, EGLConfig config) {
        this.config = config;
        redSize = reader.getConfigAttrib(config, EGL10.EGL_RED_SIZE, 0);
        greenSize = reader.getConfigAttrib(config, EGL10.EGL_GREEN_SIZE, 0);
        blueSize = reader.getConfigAttrib(config, EGL10.EGL_BLUE_SIZE, 0);
        alphaSize = reader.getConfigAttrib(config, EGL10.EGL_ALPHA_SIZE, 0);
        depthSize = reader.getConfigAttrib(config, EGL10.EGL_DEPTH_SIZE, 0);
        stencilSize = reader.getConfigAttrib(config, EGL10.EGL_STENCIL_SIZE, 0);
        recordable = reader.getConfigAttrib(config, EGL_RECORDABLE_ANDROID, 0);
        // surfaceType holds EGL_SURFACE_TYPE, the key that ConfigSpec.withSurfaceType writes.
        surfaceType = reader.getConfigAttrib(config, EGL10.EGL_SURFACE_TYPE, 0);
        // Any nonzero transparent type counts as transparent.
        transparent = reader.getConfigAttrib(config, EGL10.EGL_TRANSPARENT_TYPE,
                               0) != 0;

        renderableType = reader.getConfigAttrib(config, EGL10.EGL_RENDERABLE_TYPE, 0);
        supportsEs2 = (renderableType & EGL14.EGL_OPENGL_ES2_BIT) != 0;
        supportsEs3 = Build.VERSION.SDK_INT >= 18 &&
                (renderableType & EGL_OPENGL_ES3_BIT_KHR) != 0;
    }

    /**
     * Compact one-line form, for example r8g8b8a8d0s0t0v3rc1tp4, with letters marking each value.
     */
    public String toSummary() {
        return "r" + redSize + "g" + greenSize + "b" + blueSize + "a" + alphaSize + "d"
                + depthSize + "s" + stencilSize + "t" +
                (transparent ?
                        1 : 0)
                + "v" + getGlVersion() + "rc" + recordable + "tp" + surfaceType;
    }

    /**
     * Reports 3 when ES3 is supported, otherwise 2 for ES2, otherwise 0; ES3 wins even if the ES2
     * bit is also set.
     */
    public int getGlVersion() {
        if (supportsEs3) {
            return 3;
        } else if (supportsEs2) {
            return 2;
        } else {
            return 0;
        }
    }

    public boolean isRecordable() {
        return recordable != 0;
    }

    /**
     * Writes the twelve fields the String constructor reads, in the same order; the version field
     * is derived from getGlVersion, so reading it back restores the ES3 flag from it while the ES2
     * flag is restored from the renderable type.
     */
    public String toSpecString() {
        return "1," + redSize +
                "," + greenSize +
                "," + blueSize +
                "," + alphaSize +
                "," + depthSize +
                "," + stencilSize +
                "," + (transparent ? 1 : 0) +
                "," + getGlVersion() +
                "," + recordable +
                "," + renderableType +
                "," + surfaceType;
    }

    /**
     * config is not compared, so a copy restored through a parcel equals the original when the
     * values match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EglConfigInfo)) return false;

        EglConfigInfo that = (EglConfigInfo) o;

        if (redSize != that.redSize) return false;
        if (greenSize != that.greenSize) return false;
        if (blueSize != that.blueSize) return false;
        if (alphaSize != that.alphaSize) return false;
        if (depthSize != that.depthSize) return false;
        if (stencilSize != that.stencilSize) return false;
        if (transparent != that.transparent) return false;
        if (recordable != that.recordable) return false;
        if (surfaceType != that.surfaceType) return false;
        if (renderableType != that.renderableType) return false;
        if (supportsEs2 != that.supportsEs2) return false;
        return supportsEs3 == that.supportsEs3;

    }

    /**
     * Combines the same fields equals compares, multiplying by 31 at each step, so equal objects
     * share a hash.
     */
    @Override
    public int hashCode() {
        int result = redSize;
        result = 31 * result + greenSize;
        result = 31 * result + blueSize;
        result = 31 * result + alphaSize;
        result = 31 * result + depthSize;
        result = 31 * result + stencilSize;
        result = 31 * result + (transparent ? 1 : 0);
        result = 31 * result + recordable;
        result = 31 * result + surfaceType;
        result = 31 * result + renderableType;
        result = 31 * result + (supportsEs2 ? 1 : 0);
        result = 31 * result + (supportsEs3 ? 1 : 0);
        return result;
    }

    /**
     * Unlike toSummary, includes the config handle's hashCode, or null for a restored object.
     */
    @Override
    public String toString() {
        return "EglConfigInfo{r" + redSize +
                "g" + greenSize +
                "b" + blueSize +
                "a" + alphaSize +
                "d" + depthSize +
                "st" + stencilSize +
                "tr" + transparent +
                "rec" + recordable +
                "v" + getGlVersion() + "vr" +
                renderableType +
                "tp=" + surfaceType +
                "cf=@" + (config == null ? "null" : config.hashCode()) +
                '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; booleans travel as single bytes
     * and config is not written.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(redSize);
        dest.writeInt(greenSize);
        dest.writeInt(blueSize);
        dest.writeInt(alphaSize);
        dest.writeInt(depthSize);
        dest.writeInt(stencilSize);
        dest.writeByte((byte) (transparent ? 1 : 0));
        dest.writeInt(recordable);
        dest.writeInt(surfaceType);
        dest.writeInt(renderableType);
        dest.writeByte((byte) (supportsEs2 ? 1 : 0));
        dest.writeByte((byte) (supportsEs3 ? 1 : 0));
    }

    /**
     * Reads fields in writeToParcel's order; config is not in the parcel, so it is null.
     */
    protected EglConfigInfo(Parcel in) {
        redSize = in.readInt();
        greenSize = in.readInt();
        blueSize = in.readInt();
        alphaSize = in.readInt();
        depthSize = in.readInt();
        stencilSize = in.readInt();
        transparent = in.readByte() != 0;
        recordable = in.readInt();
        surfaceType = in.readInt();
        renderableType = in.readInt();
        supportsEs2 = in.readByte() != 0;
        supportsEs3 = in.readByte() != 0;
        config = null;
    }

    public static final Creator<EglConfigInfo> CREATOR = new Creator<EglConfigInfo>() {
        @Override public EglConfigInfo createFromParcel(Parcel in) {
            return new EglConfigInfo(in);
        }

        @Override public EglConfigInfo[] newArray(int size) {
            return new EglConfigInfo[size];
        }
    };
}
