/*
 * Adapts a DongleRunner to the Device interface and drives its lifecycle from status callbacks.
 * The constructor wraps the given IDevice in a runner and subscribes to its status for state and
 * event notifications. State changes turn into I/O requests: authentication on Initialised, a stop
 * request on Stopping, and deactivation on Stopped or Terminating. A filter-configuration event
 * forwards the status's current filter config to the runner. The remaining Device methods, plus
 * the timeout and result-listener setters, pass straight through to the runner.
 */
package dongle.transport;

import dongle.api.Device;

import device.DeviceEvent;
import device.DeviceState;
import device.DeviceStatus;
import device.FilterResultListener;
import device.SerializableMarker;

import android.content.Context;

import ru.ixrevia.transport.device.DongleRunner;
import ru.ixrevia.transport.device.IDevice;

public class DeviceTransport implements Device {
    /**
     * Every public method delegates to this runner, and it is the only place the callbacks send
     * I/O requests.
     */
    private final DongleRunner device;

    public DeviceTransport (Context context, final IDevice device, SerializableMarker serializableMarker) {
        this.device = new DongleRunner(context, device, serializableMarker);

        // Listeners are added to the status object the runner exposes, so notifications arrive
        // only once the runner reports them.
        this.device.getInfo()
            .addStateListener(this::onDeviceStateChanged)
            .addEventListener(this::onDeviceError);
    }

    /**
     * Of all the events, only UpdateFilterConfiguration is handled; it re-requests the filter
     * using the config currently held in the status.
     */
    private void onDeviceError(DeviceStatus deviceStatus, DeviceEvent deviceEvent) {
        switch (deviceEvent) {
            case UpdateFilterConfiguration: {
                device.ioHandler.requestFilter(deviceStatus.getFilterConfig());
                break;
            }
        }
    }

    /**
     * Only the new state (the third argument) is inspected; the previous state is ignored.
     */
    private void onDeviceStateChanged(DeviceStatus deviceStatus, DeviceState deviceState, DeviceState deviceState1) {
        switch (deviceState1) {
            case Initialised: {
                device.ioHandler.requestAuthenticate();
                break;
            }
            case Stopping: {
                device.ioHandler.requestStop();
                break;
            }
            // Terminating falls through to Stopped, so both deactivate the runner.
            case Terminating:
            case Stopped: {
                this.setActive(false);
                break;
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        this.device.setActive(active);
    }

    @Override
    public boolean isOpen() {
        return this.device.isOpen();
    }

    @Override
    public DeviceStatus getInfo() {
        return this.device.getInfo();
    }

    @Override
    public long getHandle() {
        return this.device.getHandle();
    }

    @Override
    public IDevice getDevice() {
        return this.device.getDevice();
    }

    /**
     * The timeout value is handed to the runner's setDelay unchanged.
     */
    public void setTimeout(long timeout) {
        this.device.setDelay(timeout);
    }

    public void applyConfiguration(FilterResultListener filterResultListener) {
        this.device.setResultListener(filterResultListener);
    }
}
