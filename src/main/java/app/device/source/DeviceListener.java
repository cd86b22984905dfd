package app.device.source;

import ru.ixrevia.transport.device.IDevice;

/**
 * Callbacks from a device source; immediate is true only when a new listener gets an immediate
 * notification.
 */
public interface DeviceListener {
    // Принудительное уведомление
    void onDeviceAvailable(IDevice device, boolean immediate);
    void onDeviceUpdated(IDevice device, boolean immediate);
}
