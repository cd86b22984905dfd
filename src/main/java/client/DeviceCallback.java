/*
 * Callback contract that receives the affected device whenever one appears or disappears.
 */
package client;

import ru.ixrevia.transport.device.IDevice;

/**
 * Told when a device comes or goes while the service holds no connection.
 */
public interface DeviceCallback {
    void onDeviceChanged(IDevice device);
}
