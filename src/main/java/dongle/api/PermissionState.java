/*
 * Four named permission states, from NoDevice to UnsupportedDevice.
 */
package dongle.api;

public enum PermissionState {
    NoDevice,
    PermissionRequested,
    HadPermission,
    UnsupportedDevice
}
