/*
 * Parcelable pairing a device with a timestamp. Equality and hash use only the device, so two
 * configs for the same device with different timestamps are equal. The parcel holds the timestamp
 * and then the device, and the Parcel constructor reads them back in that order.
 */
package ru.ixrevia.ecgdongle.model;

import android.os.Parcel;
import android.os.Parcelable;

import device.SerializableMarker;
import ru.ixrevia.transport.device.IDevice;

public class StartScanningConfig implements Parcelable {
	private final static String TAG = StartScanningConfig.class.getSimpleName();
	private final long timestamp;

	public final IDevice device;

	public StartScanningConfig(IDevice device, long timestamp) {
		this.device = device;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public SerializableMarker getRecord() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StartScanningConfig))
			return false;
		StartScanningConfig record = (StartScanningConfig) o;
		// The device must be non-null, because equals and hashCode call it directly.
		return device.equals(record.device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the reads in the Parcel constructor, or the fields are
		// swapped.
		dest.writeLong(this.timestamp);
		dest.writeParcelable(this.device, flags);
	}

	protected StartScanningConfig(Parcel in) {
		this.timestamp = in.readLong();
		// The device is unmarshalled with IDevice's class loader.
		this.device = in.readParcelable(IDevice.class.getClassLoader());
	}

	public static final Creator<StartScanningConfig> CREATOR = new Creator<StartScanningConfig>() {
		@Override
		public StartScanningConfig createFromParcel(Parcel source) {
			return new StartScanningConfig(source);
		}

		@Override
		public StartScanningConfig[] newArray(int size) {
			return new StartScanningConfig[size];
		}
	};
}
