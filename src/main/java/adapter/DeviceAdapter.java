/*
 * Forwards every StreamDevice call unchanged to the one DeviceTransport given at construction. It
 * keeps no state of its own, so open state, handle, info and device all come from the transport.
 */
package adapter;

import dongle.api.StreamDevice;
import dongle.transport.DeviceTransport;

import device.DeviceStatus;
import device.ResearchStatus;

import ru.ixrevia.transport.device.IDevice;

/**
 * Lets a DeviceTransport serve as the service's StreamDevice: the research status set as output
 * receives the transport's filtered chunks.
 */
public class DeviceAdapter implements StreamDevice {
    /**
     * It is final and never replaced, so every call reaches the same transport for the adapter's
     * whole life.
     */
    private final DeviceTransport transport;

    public DeviceAdapter(DeviceTransport transport) {
        this.transport = transport;
    }

    @Override
    public void setOutput(ResearchStatus output) {
        transport.applyConfiguration(output);
    }

    @Override
    public void setActive(boolean active) {
        transport.setActive(active);
    }

    @Override
    public boolean isOpen() {
        return transport.isOpen();
    }

    @Override
    public DeviceStatus getInfo() {
        return transport.getInfo();
    }

    @Override
    public long getHandle() {
        return transport.getHandle();
    }

    @Override
    public IDevice getDevice() {
        return transport.getDevice();
    }
}
