/*
 * An emulated device that reports itself as connected and readable. It builds an emulator identity
 * from its channel count, answers connection and permission requests with success, and passes
 * through a Parcel by writing only the channel count. The connection callback is posted to the
 * main looper, so onConnected runs after connect returns and on the main thread.
 */
package ru.ixrevia.transport.demo;

import dongle.api.DeviceIdentity;
import dongle.api.Transaction;
import dongle.api.Transport;
import dongle.api.DeviceType;
import dongle.api.PermissionState;
import dongle.api.ConnectionType;

import dongle.api.Descriptor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ixrevia.transport.device.DeviceBase;

public class FakeDevice extends DeviceBase implements IFakeDevice {
	private final int channelCount;
	public FakeDevice(int channelCount) {
		this.channelCount = channelCount;
		 // Both constructors must set info, settings and connected in the same way, because a copy
		 // rebuilt from a Parcel has only the channel count to go on.
		 info = new Transaction(2);
		 settings = DeviceIdentity.create(channelCount, DeviceType.Emulator);
		connected = true;
	}
	private void notifyCallback(ConnectCallback callback) {
		callback.onConnected(this, null);
	}

	@Override
	public ConnectionType getConfig() {
		return ConnectionType.Virtual;
	}

	@Override
	public boolean isUsable() {
		return false;
	}

	@Override
	public void connect(Context context, boolean requestPermission, final ConnectCallback callback) {
		// The requestPermission flag is ignored; posting defers the callback so it never runs
		// inside the caller's connect call, whatever thread that call was on.
		new Handler(Looper.getMainLooper()).post(() -> notifyCallback(callback));
	}

	@Override
	public void reportError(Exception e, Context context, Transport transport) {
		//nothing to do
	}

	@Override
	public boolean isSupported(Context context) {
		return true;
	}

	@Override
	public boolean isPaired() {
		return false;
	}

	@Override
	public PermissionState requestPermission(Context context, DeviceCallback callback) {
		// The callback is invoked synchronously, before HadPermission is returned.
		callback.onDevice(this);
		return PermissionState.HadPermission;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public PermissionState createSession( Context context) {
		return PermissionState.HadPermission;
	}

	@Override
	public Transport createDongle( Context context, Descriptor dongleConfig, DeviceIdentity settings) {
		return null;
	}

	@Override
	public boolean isDeviceConnected(Context context) {
		return true;
	}

	@Override
	public int getChannelCount() {
		return channelCount;
	}

	/**
	 * Unparcelling delegates to the Parcel constructor, which recomputes the identity and the
	 * transaction from the channel count.
	 */
	public static final Parcelable.Creator<FakeDevice> CREATOR = new Parcelable.Creator<FakeDevice>() {
		@Override
		public FakeDevice createFromParcel(Parcel in) {
			return new FakeDevice(in);
		}

		@Override
		public FakeDevice[] newArray(int size) {
			return new FakeDevice[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only channelCount is written, and the Parcel constructor reads it back. Any new field
		// must be written here and read there in the same order.
		dest.writeInt(this.channelCount);
	}

	/**
	 * Together with isOpen and isPaired this reports false, while isDeviceConnected and isReadable
	 * report true.
	 */
	@Override
	public boolean isAttached() {
		return false;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	public FakeDevice(Parcel in) {
		this.channelCount = in.readInt();
		 info = new Transaction(2);
		 settings = DeviceIdentity.create(channelCount, DeviceType.Emulator);
		this.connected = true;
	}
}
