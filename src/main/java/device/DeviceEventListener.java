/*
 * Callback run on the status handler's thread for each event DeviceStatus accepts.
 */
package device;

public interface DeviceEventListener {
    void onDeviceEvent(DeviceStatus deviceStatus, DeviceEvent event);
}
