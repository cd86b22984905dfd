/*
 * Scanning start settings: channel count, electrode placement, a filter flag and a settings store,
 * layered on the device-based base config. The object crosses Android component boundaries as a
 * Parcelable. getRecord hands out the smaller nested ConnectionSettings, which keeps only
 * placement and the filter flag.
 */
package ru.ixrevia.serdechkotransport;

import android.os.Parcel;
import android.os.Parcelable;

import device.SerializableMarker;
import ru.ixrevia.common.lanlavik.SimpleLanlavikSettingsStorage;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.transport.device.IDevice;

public class SerdechkoStartConfig extends StartScanningConfig {

    /**
     * Channel count and settings store are deliberately absent from this record.
     */
    public static class ConnectionSettings implements SerializableMarker {
        public final ElectrodePosition placement;
        public final boolean filtered;

        ConnectionSettings(ElectrodePosition placement, boolean filtered){
            this.placement = placement;
            this.filtered = filtered;
        }
    }

    public final int ecgChannels;
    /**
     * The same constant on every instance, so it is neither written to nor read from a parcel, yet
     * it still feeds hashCode.
     */
    public final int timeout = 5000;
    public final ElectrodePosition placement;
    public final SimpleLanlavikSettingsStorage settingsStorage;
    public final boolean filtered;

    public SerdechkoStartConfig(int ecgChannels, ElectrodePosition placement, IDevice device, boolean filtered, SimpleLanlavikSettingsStorage settingsStorage) {
        super(device, 0);

        this.ecgChannels = ecgChannels;
        this.placement = placement;
        this.settingsStorage = settingsStorage;
        // Changes the caller's store by copying its showing-labels flag into its active flag; a
        // null store throws NullPointerException here.
        this.settingsStorage.setActive(this.settingsStorage.isShowingLabels());

        this.filtered = filtered;
    }

    @Override
    public SerializableMarker getRecord() {
        return new ConnectionSettings(placement, filtered);
    }

    @Override
    public int describeContents() {
        return device.describeContents();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SerdechkoStartConfig)) return false;
        // Base-class state must match first; timeout needs no comparison because it never differs.
        if (!super.equals(o)) return false;

        SerdechkoStartConfig that = (SerdechkoStartConfig) o;

        if (ecgChannels != that.ecgChannels) return false;
        if (filtered != that.filtered) return false;
        if (placement != that.placement) return false;
        return settingsStorage != null ? settingsStorage.equals(that.settingsStorage) : that.settingsStorage == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ecgChannels;
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + (settingsStorage != null ? settingsStorage.hashCode() : 0);
        result = 31 * result + (filtered ? 1 : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor's read order exactly: base fields,
        // channels, placement ordinal, store, filter byte.
        super.writeToParcel(dest, flags);
        dest.writeInt(ecgChannels);
        // Saved as an ordinal, so reordering ElectrodePosition changes what old parcels decode to;
        // a null placement throws.
        dest.writeInt(placement.ordinal());
        dest.writeParcelable(settingsStorage, 0);
        dest.writeByte(filtered ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<SerdechkoStartConfig> CREATOR = new Parcelable.Creator<SerdechkoStartConfig>() {
        @Override
        public SerdechkoStartConfig createFromParcel(Parcel in) {
            return new SerdechkoStartConfig(in);
        }

        @Override
        public SerdechkoStartConfig[] newArray(int size) {
            return new SerdechkoStartConfig[size];
        }
    };

    protected SerdechkoStartConfig(Parcel in) {
        super(in);
        this.ecgChannels = in.readInt();
        // An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        this.placement = ElectrodePosition.values()[in.readInt()];
        // Unlike the public constructor, this path does not call setActive again.
        this.settingsStorage = in.readParcelable(SimpleLanlavikSettingsStorage.class.getClassLoader());
        this.filtered = in.readByte() == 1;
    }
}
