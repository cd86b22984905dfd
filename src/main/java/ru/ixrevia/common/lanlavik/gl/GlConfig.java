/*
 * Holds a chosen EGL config together with two ints, pos and lod, and moves them both to and from
 * SharedPreferences, under the keys "config", "pos" and "lod", and through a Parcel.
 * fromPreferences reads back exactly what saveTo writes, with the config stored as its spec
 * string.
 */
package ru.ixrevia.common.lanlavik.gl;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.grafika.gles10.EglConfigInfo;

public class GlConfig implements Parcelable {
    public final EglConfigInfo eglConfig;
    public final int pos;
    public final int lod;
    public GlConfig(EglConfigInfo eglConfig, int pos, int lod) {
        this.eglConfig = eglConfig;
        this.pos = pos;
        this.lod = lod;
    }
    public static GlConfig fromPreferences(SharedPreferences prefs) {
        // Returns null if any of the three keys is missing, if the stored string is null or if
        // EglConfigInfo throws while parsing it, so callers must allow for a null result.
        if (prefs.contains("config") && prefs.contains("pos") && prefs.contains("lod")) {
            String configStr = prefs.getString("config", null);
            if (configStr == null) return null;
            EglConfigInfo eglConfig;
            try {
                // re-read the config
                eglConfig = new EglConfigInfo(configStr);
            } catch (Exception e) {
                Log.e("Renneza_tag", "fromPreferences: ", e);
                return null;
            }
            int pos = prefs.getInt("pos", 0);
            int lod = prefs.getInt("lod", 0);
            return new GlConfig(eglConfig, pos, lod);
        }
        return null;
    }
    public void saveTo(SharedPreferences.Editor editor) {
        // Only fills the editor; the caller must apply or commit it, as GlLanlavikView.applyConfig
        // does.
        editor
            .putString("config", eglConfig.toSpecString())
            .putInt("pos", pos)
            .putInt("lod", lod)
        ;
    }
    /**
     * The read order must match writeToParcel: config, then pos, then lod.
     */
    protected GlConfig(Parcel in) {
        eglConfig = in.readParcelable(EglConfigInfo.class.getClassLoader());
        pos = in.readInt();
        lod = in.readInt();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(eglConfig, flags);
        dest.writeInt(pos);
        dest.writeInt(lod);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<GlConfig> CREATOR = new Creator<GlConfig>() {
        @Override
        public GlConfig createFromParcel(Parcel in) {
            return new GlConfig(in);
        }
        @Override
        public GlConfig[] newArray(int size) {
            return new GlConfig[size];
        }
    };
}
