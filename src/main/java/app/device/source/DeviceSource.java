/*
 * Base for a device source whose activation is driven by two flags. start marks it started and
 * calls onActivate once. It then stays active until it is neither started nor suspended, or until
 * notifyDeviceLost deactivates it directly. Listeners are kept in registration order and get
 * onDeviceAvailable for a lost device or onDeviceUpdated for an update.
 */
package app.device.source;

import dongle.api.ConnectionType;
import dongle.api.RetryMode;

import android.content.Context;

import java.util.ArrayList;

import ru.ixrevia.transport.device.IDevice;

public abstract class DeviceSource {
    /**
     * Holds DeviceListener objects with no duplicates; addListener checks contains before adding.
     */
    private final ArrayList listeners = new ArrayList();
    protected final Context appContext;
    protected boolean active;
    protected boolean started;
    protected boolean suspended;
    /**
     * Read by addListener to pick the immediate callback, and set to null by notifyDeviceLost.
     */
    protected volatile IDevice currentDevice;

    public abstract boolean supports(ConnectionType type);
    public abstract boolean isAvailableFor(ConnectionType type);
    public abstract void configure(RetryMode config);

    public DeviceSource(Context context) {
        this.appContext = context.getApplicationContext();
    }

    protected abstract void onActivate();

    protected abstract void onDeactivate();

    public void start() {
        this.started = true;
        if (!this.active) {
            this.active = true;
            onActivate();
        }
    }

    public void stop() {
        this.started = false;
        deactivateIfIdle();
    }

    /**
     * With notifyImmediately, a new listener gets onDeviceUpdated only when a connected current
     * device exists. Otherwise it gets onDeviceAvailable, possibly with null. A listener that is
     * already registered gets nothing.
     */
    public void addListener(DeviceListener listener, boolean notifyImmediately) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
            if (notifyImmediately) {
                if (this.currentDevice == null || !this.currentDevice.isDeviceConnected(this.appContext)) {
                    listener.onDeviceAvailable(this.currentDevice, true);
                } else {
                    listener.onDeviceUpdated(this.currentDevice, true);
                }
            }
        }
    }

    public void removeListener(DeviceListener listener) {
        this.listeners.remove(listener);
    }

    public void applyConfig(RetryMode config) {
    }

    public void enableConnectionType(ConnectionType type) {
    }

    /**
     * Example: start, then setSuspended(true), then stop keeps the source active; a later
     * setSuspended(false) finally calls onDeactivate.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        deactivateIfIdle();
    }

    /**
     * Runs onDeactivate only on the transition out of active, so repeated stop or unsuspend calls
     * invoke it once.
     */
    private void deactivateIfIdle() {
        if (this.active && !this.started && !this.suspended) {
            this.active = false;
            onDeactivate();
        }
    }

    /**
     * Listeners get the lost device with immediate false, after currentDevice is already null.
     * Deactivation then happens regardless of the started and suspended flags.
     */
    protected void notifyDeviceLost(IDevice device) {
        this.currentDevice = null;
        for (int i = 0; i < this.listeners.size(); i++) {
            ((DeviceListener) this.listeners.get(i)).onDeviceAvailable(device, false);
        }
        // Clears active before calling onDeactivate, so a later start() calls onActivate again.
        this.active = false;
        onDeactivate();
    }

    protected void notifyDeviceUpdated(IDevice device) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((DeviceListener) this.listeners.get(i)).onDeviceUpdated(device, false);
        }
    }

    public abstract IDevice resolveDevice(Object uiKey);

    public abstract IDevice findDevice(ConnectionType type, boolean forceProbe);
}
