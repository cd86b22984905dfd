package app.device.source;

import ru.ixrevia.transport.device.IDevice;

/**
 * Callbacks from a device source; connected is true only when a new listener gets an immediate
 * notification.
 */
public interface DeviceListener {
    // Принудительное уведомление
    void onDeviceAvailable(IDevice device, boolean connected);
    void onDeviceUpdated(IDevice device, boolean connected);
}
