/*
 * Models the audio dongle for the device framework, where most checks have fixed answers: always
 * paired, attached, readable and connected. What varies is the audio-record permission, checked by
 * canRecord and asked for in requestPermission, and the open flag, which the transport sets.
 * connect only posts its callback. Parcelling writes nothing, and reading builds a fresh device.
 */
package ru.ixrevia.serdechkotransport.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.resources2.PermissionUtils;

import dongle.api.ConnectionType;
import dongle.api.Descriptor;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceType;
import dongle.api.PermissionState;
import dongle.api.Transaction;
import dongle.api.Transport;
import ru.ixrevia.transport.device.DeviceBase;

/**
 * The audio dongle, plugged into the headset jack (or heard by the built-in microphone). It needs
 * no handshake; what it needs is the permission to record audio. It is not open when found (only
 * while its audio input records): an open device sends the start page straight to a recording
 * with a plain StartScanningConfig, which this flavor's recording page (OngoingResearchFragment)
 * cannot take.
 */
public class SerdechkoDevice extends DeviceBase {
    public SerdechkoDevice() {
        // Both values are fixed, so every instance describes the same one-channel audio dongle.
        info = new Transaction(1);
        settings = DeviceIdentity.create(1, DeviceType.Audio);
    }

    protected SerdechkoDevice(Parcel in) {
        // The parcel is not read, matching writeToParcel, which writes nothing.
        this();
    }

    private static boolean canRecord(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public ConnectionType getConfig() {
        return ConnectionType.Jack;
    }

    @Override
    public boolean isUsable() {
        // Always false for this device.
        return false;
    }

    /**
     * Answers on the main looper after connect returns, as a device with a handshake would.
     */
    @Override
    public void connect(Context context, boolean keepConnected, final ConnectCallback callback) {
        // Posting means the callback never runs inside connect itself; keepConnected is not used
        // and the second argument is always null.
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(this, null));
    }

    @Override
    public void reportError(Exception e, Context context, Transport transport) {
        // Errors are only logged; nothing is retried or shown.
        Log.e("SerdechkoDevice", "audio dongle error", e);
    }

    @Override
    public boolean isSupported(Context context) {
        // A phone without a microphone feature reports the device as unsupported, and the source
        // then finds nothing.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public boolean isPaired() {
        // Always true, since this device has no pairing step.
        return true;
    }

    /**
     * With the permission to record audio granted the callback runs at once; otherwise it is asked
     * for when the context is an activity, and the callback runs once the user grants it. The
     * request is posted, so that it starts after a permission request whose answer called this has
     * ended (PermissionX drops its request fragment then, and a request made on it is lost).
     */
    @Override
    public PermissionState requestPermission(Context context, DeviceCallback callback) {
        if (canRecord(context)) {
            callback.onDevice(this);
            return PermissionState.HadPermission;
        }
        // For a context that is not a FragmentActivity nothing is asked, and the callback never
        // runs.
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            new Handler(Looper.getMainLooper()).post(() -> PermissionUtils.forActivity(activity)
                    .permissions(Manifest.permission.RECORD_AUDIO)
                    .request((allGranted, granted, denied) -> {
                        // On denial the callback is not called and nothing else happens.
                        if (allGranted) {
                            callback.onDevice(this);
                        }
                    }));
        }
        // Returned whenever the permission is missing, whether or not a request was started.
        return PermissionState.PermissionRequested;
    }

    /**
     * Open while a recording reads its audio input (its transport sets this): leaving the recording
     * page then keeps the recording going.
     */
    @Override
    public boolean isOpen() {
        // Backed by the connected field, which only setOpen changes.
        return connected;
    }

    /**
     * Package-private, so only code in this package, such as SerdechkoTransport, changes it.
     */
    void setOpen(boolean open) {
        connected = open;
    }

    @Override
    public PermissionState createSession(Context context) {
        // Only reports the permission state; nothing is asked for here.
        return canRecord(context) ? PermissionState.HadPermission : PermissionState.PermissionRequested;
    }

    @Override
    public Transport createDongle(Context context, Descriptor dongleConfig, DeviceIdentity settings) {
        // The descriptor and identity passed in are not used; the transport is given this device,
        // so that it can set the open flag.
        return new SerdechkoTransport(this);
    }

    @Override
    public boolean isDeviceConnected(Context context) {
        // Always true: the audio input needs no connection.
        return true;
    }

    @Override
    public boolean isAttached() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The device has no state of its own to write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Required by Parcelable; createFromParcel always yields a fresh device with the fixed
     * identity.
     */
    public static final Parcelable.Creator<SerdechkoDevice> CREATOR = new Parcelable.Creator<SerdechkoDevice>() {
        @Override
        public SerdechkoDevice createFromParcel(Parcel in) {
            return new SerdechkoDevice(in);
        }

        @Override
        public SerdechkoDevice[] newArray(int size) {
            return new SerdechkoDevice[size];
        }
    };
}
