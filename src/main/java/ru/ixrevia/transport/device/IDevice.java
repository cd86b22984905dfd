/*
 * Contract for a parcelable dongle device. It covers availability and permission checks,
 * connecting with a completion callback, exclusive access through whenReady and a DeviceWorker,
 * identity settings, creating the device's Transport, and error reporting.
 */
package ru.ixrevia.transport.device;

import dongle.api.ConnectionType;
import dongle.api.Descriptor;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceWorker;
import dongle.api.PermissionState;
import dongle.api.Transaction;
import dongle.api.Transport;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;

public interface IDevice
        extends Parcelable {

    ConnectionType getConfig();
    boolean isAvailable(Context c);
    boolean isUsable();

    void connect(Context c,
                 boolean all,
                 ConnectCallback cb);

    Transaction getInfo();

    void reportError(
            Exception e, Context c,
            Transport t);

    /**
     * In DeviceBase, cb runs on h's thread once the device is free, and calling execute on the
     * worker releases access for the next waiter.
     */
    void whenReady(ReadyCallback cb,
                   Handler h);

    boolean isSupported(Context context);

    DeviceIdentity getSettings();

    boolean isPaired();

    PermissionState requestPermission(
            Context c, DeviceCallback cb);

    boolean isOpen();

    PermissionState createSession(Context c);

    void setSettings(
            DeviceIdentity settings);

    Transport createDongle(
            Context context,
            Descriptor dongleConfig,
            DeviceIdentity settings);

    boolean isDeviceConnected(
            Context context);

    boolean isAttached();

    boolean isReadable();

    interface ReadyCallback {
        void onReady(DeviceWorker worker);
    }

    interface ConnectCallback {
        /**
         * In DeviceBase, e is null when the connection attempt succeeded.
         */
        void onConnected(
                IDevice device, Exception e);
    }

    interface DeviceCallback {
        void onDevice(IDevice d);
    }
}
