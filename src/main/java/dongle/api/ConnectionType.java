/*
 * Five named connection kinds a device can use, as enum constants.
 */
package dongle.api;

public enum ConnectionType {
    USB,
    Jack,
    Microphone,
    BLE4,
    Virtual
}
