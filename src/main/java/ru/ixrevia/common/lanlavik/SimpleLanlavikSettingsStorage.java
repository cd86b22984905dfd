/*
 * Keeps speed, voltage scale, scrolling, label visibility and an active flag in plain fields, and
 * moves them to and from SharedPreferences and a Parcel. Label visibility has three states: null
 * means no choice was ever made, reads as false through isShowingLabels, and is returned as null
 * by getShowLabelsOverride. The active flag goes through the Parcel but not through
 * SharedPreferences, setLanlavikSettings or equals.
 */
package ru.ixrevia.common.lanlavik;

import dongle.ecg.Lead;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the lanlavik settings and persists them to SharedPreferences under the "cs_" key prefix
 * and through Parcel.
 */
public class SimpleLanlavikSettingsStorage implements LanlavikSettings, Parcelable {

    @Override
    public void setListener(LanlavikSettingsListener listener) {

    }
    /**
     * Field initializers run before either constructor body, so the SharedPreferences constructor
     * falls back to these defaults for missing keys.
     */
    private int speed = LanlavikDefaults.defaultSpeed();
    private float voltageScale = LanlavikDefaults.defaultVoltageScale();
    private boolean scrolling = LanlavikDefaults.defaultScrolling();
    private Boolean showLabels = null;
    public Boolean getShowLabelsOverride(){
        return showLabels;
    }
    private boolean active;
    @Override
    public boolean isActive(){
        return active;
    }

    /**
     * Only puts values into the editor; the caller must apply or commit it. The labels key is
     * written only once a choice exists, so a later load leaves showLabels null.
     */
    public void writeSettings(SharedPreferences.Editor editor){
        editor.putInt(prefix+"speed", speed)
                .putFloat(prefix+"vscale", voltageScale)
                .putBoolean(prefix+"scroll", scrolling);
        if(showLabels!=null){
            editor.putBoolean(prefix+"labels", showLabels);
        }
    }

    public SimpleLanlavikSettingsStorage(SharedPreferences sp){
        speed = sp.getInt(prefix+"speed",speed);
        voltageScale = +sp.getFloat(prefix+"vscale",getVoltageScale());
        scrolling = sp.getBoolean(prefix+"scroll",scrolling);
        // The labels key is read only when present, so a missing key keeps showLabels null rather
        // than false, and the false given as default is never used.
        if(sp.contains(prefix+"labels")) {
            showLabels = sp.getBoolean(prefix + "labels", false);
        }
    }

    public SimpleLanlavikSettingsStorage(){

    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public void setVoltageScale(float newScale) {
        voltageScale = newScale;
    }

    public void setActive(boolean active){
        this.active=active;
    }
    @Override
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    @Override
    public void setScrollingLanlavik(boolean scrolling) {
        this.scrolling=scrolling;
    }

    /**
     * Copies the four displayed settings from another source; active is left unchanged.
     */
    @Override
    public void setLanlavikSettings(LanlavikSettings other) {
        setSpeed(other.getSpeed());
        setVoltageScale(other.getVoltageScale());
        setShowLabels(other.isShowingLabels());
        setScrollingLanlavik(other.isScrolling());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private final static String prefix="cs_";
    @Override
    public boolean isShowingLabels() {
        // A null override reads as false.
        return showLabels==null?false:showLabels;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public Lead[] getAllLeads() {
        // Holds no lead list: each call returns a new empty array, and getSelectedLeads does the
        // same.
        return new Lead[0];
    }

    @Override
    public boolean[] getSelectedLeads() {
        return new boolean[0];
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public float getVoltageScale() {
        return voltageScale;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; the labels byte comes from
        // isShowingLabels, so a null override is written as false and read back as a non-null
        // false.
        dest.writeInt(this.speed);
        dest.writeFloat(this.voltageScale);
        dest.writeByte(this.scrolling ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShowingLabels() ? (byte) 1 : (byte) 0);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
    }

    protected SimpleLanlavikSettingsStorage(Parcel in) {
        this.speed = in.readInt();
        this.voltageScale = in.readFloat();
        this.scrolling = in.readByte() != 0;
        this.showLabels = in.readByte() != 0;
        this.active = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SimpleLanlavikSettingsStorage> CREATOR = new Parcelable.Creator<SimpleLanlavikSettingsStorage>() {
        @Override
        public SimpleLanlavikSettingsStorage createFromParcel(Parcel source) {
            return new SimpleLanlavikSettingsStorage(source);
        }

        @Override
        public SimpleLanlavikSettingsStorage[] newArray(int size) {
            return new SimpleLanlavikSettingsStorage[size];
        }
    };

    /**
     * Compares speed, voltage scale through Float.compare, scrolling and the label override
     * including null; active does not take part. Float.compare treats NaN as equal to NaN and 0.0f
     * as different from -0.0f.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof SimpleLanlavikSettingsStorage)) return false;
        SimpleLanlavikSettingsStorage other = (SimpleLanlavikSettingsStorage) obj;
        if(speed != other.speed) return false;
        if(Float.compare(other.voltageScale, voltageScale)!=0) return false;
        if(scrolling != other.scrolling) return false;
        if(showLabels != null ? !showLabels.equals(other.showLabels) : other.showLabels != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = speed;
        // Both zeros pass the != +0.0f test as equal to it, so each contributes 0, which equals
        // allows because unequal objects may share a hash. Example: speed 25, scale 0, scrolling
        // true and labels null give ((25*31+0)*31+1)*31+0 = 744806.
        result = 31 * result + (voltageScale != +0.0f ? Float.floatToIntBits(voltageScale) : 0);
        result = 31 * result + (scrolling ? 1 : 0);
        result = 31 * result + (showLabels != null ? showLabels.hashCode() : 0);
        return result;
    }
}
