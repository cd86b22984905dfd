/*
 * Device lifecycle states; DeviceStatus only moves to a later constant, so declaration order
 * matters.
 */
package device;

public enum DeviceState {
    None,
    Initialising,
    Initialised,
    Scanning,
    Stopping,
    Terminating,
    Stopped,
}
