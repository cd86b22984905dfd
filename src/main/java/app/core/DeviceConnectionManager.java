/*
 * Keeps one process-wide record of the chosen device and keeps a single listener attached to it
 * through the client from AppDependencies. connect swaps the record and moves the listener from
 * the old device to the new one, disconnect clears the record and detaches, and
 * connectFirstAvailable scans the client's device list for the first attached, connected device.
 * connect, disconnect and the listener callback read and write the field under the instance lock,
 * then make client and analytics calls after the lock is released. Analytics is told of each new
 * connection, including whether the device is an IFakeDevice, and is reset when the device goes
 * away or none is found.
 */
package app.core;

import app.device.source.DeviceListener;

import app.ui3.AppDependencies;

import android.content.Context;

import java.util.Iterator;

import analytics.AnalyticsTracker;

import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;

public class DeviceConnectionManager {
    private static DeviceConnectionManager instance;

    private final Context appContext;
    private final DeviceListener listener = new DeviceListener() {

        @Override
        public void onDeviceAvailable(IDevice dev, boolean immediate) {
            onDeviceDisconnected(dev);
        }

        @Override
        public void onDeviceUpdated(IDevice device, boolean immediate) {

        }
    };
    private IDevice device;

    public DeviceConnectionManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked lazy creation: the unlocked read skips locking once the instance exists, and
     * the second read inside the class lock stops two threads from each building one. Only the
     * first caller's context is ever used.
     */
    public static DeviceConnectionManager getInstance(Context context) {
        DeviceConnectionManager instance = DeviceConnectionManager.instance;
        if (instance == null) {
            synchronized (DeviceConnectionManager.class) {
                instance = DeviceConnectionManager.instance;
                if (instance == null) {
                    instance = new DeviceConnectionManager(context);
                    DeviceConnectionManager.instance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * The record is cleared only when dev is the device currently held, so a null or stale device
     * leaves the current record, analytics and listeners untouched.
     */
    private void onDeviceDisconnected(IDevice dev) {
        synchronized (this) {
            if (dev == null) return;
            if (dev != this.device) return;
            this.device = null;
        }
        AnalyticsTracker.getInstance(appContext).reset();
        AppDependencies.instance.getClient().addListener(listener, false);
    }

    /**
     * A null argument, or the device already held, returns before any client or analytics call.
     * The old device is captured under the lock so it can be detached afterwards, outside it.
     */
    public void connect(IDevice device) {
        IDevice oldDevice;
        synchronized (this) {
            oldDevice = this.device;
            if (device == null || device == oldDevice) return;
            this.device = device;
        }
        if (oldDevice != null) {
            AppDependencies.instance.getClient().detachListener(oldDevice, listener);
        }
        AppDependencies.instance.getClient().attachListener(device, listener, true);
        boolean isDemo = device instanceof IFakeDevice;
        AnalyticsTracker.getInstance(appContext).setDeviceConnected(isDemo, false);
    }

    public void disconnect() {
        IDevice oldDevice;
        synchronized (this) {
            oldDevice = this.device;
            this.device = null;
        }
        if (oldDevice != null) {
            AppDependencies.instance.getClient().detachListener(oldDevice, listener);
        }
    }

    public void connectFirstAvailable() {
        IDevice device = null;
        Iterator iterator = AppDependencies.instance.getClient().listDevices(true).iterator();
        // Pick the first device that is attached and connected
        while (true) {
            if (iterator.hasNext()) {
                IDevice dev = (IDevice) iterator.next();
                if (!dev.isAttached()) {
                    continue;
                }
                if (!dev.isDeviceConnected(appContext)) {
                    continue;
                }
                device = dev;
            }
            // This break runs both after a match and when the iterator is exhausted, so device
            // stays null when nothing qualifies.
            break;
        }

        if (device != null) {
            boolean isDemo = device instanceof IFakeDevice;
            AnalyticsTracker.getInstance(appContext).setDeviceConnected(isDemo, false);
            AppDependencies.instance.getClient().attachListener(device, listener, true);
            this.device = device;
        } else {
            AnalyticsTracker.getInstance(appContext).reset();
        }
    }
}
