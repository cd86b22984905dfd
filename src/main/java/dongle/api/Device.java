/*
 * Device handle contract: activation toggle, open check, status, numeric handle and underlying
 * transport device.
 */
package dongle.api;

import device.DeviceStatus;

import ru.ixrevia.transport.device.IDevice;

public interface Device {

    void setActive(boolean active);

    boolean isOpen();

    DeviceStatus getInfo();

    long getHandle();

    IDevice getDevice();


}
