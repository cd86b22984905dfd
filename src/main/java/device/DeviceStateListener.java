/*
 * Callback run after each accepted DeviceStatus transition, with the previous and current state.
 */
package device;

public interface DeviceStateListener {
    void onDeviceStateChanged(DeviceStatus status, DeviceState oldState, DeviceState newState);

}
