/*
 * Abstract unit of work bound to one transport device at construction; subclasses supply execute.
 */
package dongle.api;

import ru.ixrevia.transport.device.IDevice;

public abstract class DeviceWorker {

    private final IDevice device;

    public DeviceWorker(IDevice device) {
        this.device = device;
    }

    public abstract void execute();

}
