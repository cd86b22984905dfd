/*
 * Presents an ordered array of DeviceSource objects as a single source. Queries such as
 * findDevice, resolveDevice, supports and isAvailableFor walk the array in order and stop at the
 * first child that answers. The array order therefore sets priority. Lifecycle, configuration and
 * listener calls are forwarded to every child in turn. sourceFor picks the first child that
 * supports a ConnectionType, and attachListener and detachListener use it to reach only the child
 * that owns a given device. The composite's own started and suspended flags are set, but
 * activation happens inside each child.
 */
package app.device.source;

import dongle.api.ConnectionType;
import dongle.api.RetryMode;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.transport.device.IDevice;

public class CompositeDeviceSource extends DeviceSource {
    /**
     * Kept exactly as passed to the constructor; an empty array makes every query return null or
     * false and every forwarded call a no-op.
     */
    private final DeviceSource[] sources;

    public CompositeDeviceSource(Context context, DeviceSource... sources) {
        super(context);
        this.sources = sources;
    }

    /**
     * A null type skips the supports filter, so every child is asked. Otherwise only children that
     * support the type are asked. The first non-null device wins; for example, if both children
     * support a type and the first returns null, the second child's result is returned.
     */
    @Override // app.device.source.DeviceSource
    public IDevice findDevice(ConnectionType type, boolean forceProbe) {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return null;
            }
            DeviceSource source = deviceSourceArr[i];
            if (type == null || source.supports(type)) {
                IDevice device = source.findDevice(type, forceProbe);
                if (device != null) {
                    return device;
                }
            }
            i++;
        }
    }

    /**
     * No supports filter here: each child is asked in order until one recognises uiKey.
     */
    @Override // app.device.source.DeviceSource
    public IDevice resolveDevice(Object uiKey) {
        for (DeviceSource source : this.sources) {
            IDevice device = source.resolveDevice(uiKey);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    @Override // app.device.source.DeviceSource
    public boolean supports(ConnectionType type) {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return false;
            }
            if (deviceSourceArr[i].supports(type)) {
                return true;
            }
            i++;
        }
    }

    /**
     * A child counts only if it both supports the type and reports itself available, so an
     * available but non-supporting child cannot make this true.
     */
    @Override // app.device.source.DeviceSource
    public boolean isAvailableFor(ConnectionType type) {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return false;
            }
            DeviceSource source = deviceSourceArr[i];
            // supports is checked first, so a child's isAvailableFor is never called for a type it
            // does not support.
            if (source.supports(type) && source.isAvailableFor(type)) {
                return true;
            }
            i++;
        }
    }

    @Override // app.device.source.DeviceSource
    public void configure(RetryMode config) {
        for (DeviceSource source : this.sources) {
            source.configure(config);
        }
    }

    /**
     * Sets the composite's own flag and then calls start on each child; each child runs its own
     * activate-once logic.
     */
    @Override // app.device.source.DeviceSource
    public void start() {
        this.started = true;
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return;
            }
            deviceSourceArr[i].start();
            i++;
        }
    }

    /**
     * Each child's stop clears its started flag and deactivates it only if it is not suspended.
     */
    @Override // app.device.source.DeviceSource
    public void stop() {
        int i = 0;
        this.started = false;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return;
            }
            deviceSourceArr[i].stop();
            i++;
        }
    }

    /**
     * The same listener is registered on every child, so with notifyImmediately it can get one
     * immediate callback per child.
     */
    @Override // app.device.source.DeviceSource
    public void addListener(DeviceListener listener, boolean notifyImmediately) {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i < deviceSourceArr.length) {
                deviceSourceArr[i].addListener(listener, notifyImmediately);
                i++;
            } else {
                return;
            }
        }
    }

    @Override // app.device.source.DeviceSource
    public void applyConfig(RetryMode config) {
        for (DeviceSource source : this.sources) {
            source.applyConfig(config);
        }
    }

    @Override // app.device.source.DeviceSource
    public void enableConnectionType(ConnectionType type) {
        for (DeviceSource source : this.sources) {
            source.enableConnectionType(type);
        }
    }

    /**
     * Suspension is copied to every child; a suspended child stays active after stop until it is
     * unsuspended.
     */
    @Override // app.device.source.DeviceSource
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return;
            }
            deviceSourceArr[i].setSuspended(suspended);
            i++;
        }
    }

    /**
     * Calls the children's protected hooks directly, which bypasses their active-flag checks in
     * start and stop.
     */
    @Override // app.device.source.DeviceSource
    protected void onActivate() {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return;
            }
            deviceSourceArr[i].onActivate();
            i++;
        }
    }

    @Override // app.device.source.DeviceSource
    protected void onDeactivate() {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return;
            }
            deviceSourceArr[i].onDeactivate();
            i++;
        }
    }

    @Override // app.device.source.DeviceSource
    public void removeListener(DeviceListener listener) {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i < deviceSourceArr.length) {
                deviceSourceArr[i].removeListener(listener);
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Probes each ConnectionType value in declaration order and collects the distinct devices
     * found. A device that matches several types is added once, because contains compares with
     * equals.
     */
    public List listDevices(boolean forceProbe) {
        List result = new ArrayList();
        for (ConnectionType type : ConnectionType.values()) {
            IDevice device = findDevice(type, forceProbe);
            if (device != null && !result.contains(device)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Returns the first child that supports the type, or null if none does; this is the same
     * priority order that findDevice uses.
     */
    public DeviceSource sourceFor(ConnectionType type) {
        int i = 0;
        while (true) {
            DeviceSource[] deviceSourceArr = this.sources;
            if (i >= deviceSourceArr.length) {
                return null;
            }
            if (deviceSourceArr[i].supports(type)) {
                return this.sources[i];
            }
            i++;
        }
    }

    /**
     * device must not be null, because its getConfig is read directly. If no child supports that
     * type, the listener is silently not attached.
     */
    public void attachListener(IDevice device, DeviceListener listener, boolean notifyImmediately) {
        DeviceSource source = sourceFor(device.getConfig());
        if (source != null) {
            source.addListener(listener, notifyImmediately);
        }
    }

    /**
     * A null device means the listener is removed from every child. Otherwise it is removed only
     * from the child chosen by sourceFor.
     */
    public void detachListener(IDevice device, DeviceListener listener) {
        if (device == null) {
            for (DeviceSource source : this.sources) {
                source.removeListener(listener);
            }
            return;
        }
        DeviceSource source2 = sourceFor(device.getConfig());
        if (source2 != null) {
            source2.removeListener(listener);
        }
    }
}
