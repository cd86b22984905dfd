/*
 * Events delivered to DeviceStatus listeners; five of them also request a stop.
 */
package device;

public enum DeviceEvent {
    ShouldReconnectDevice,
    BadData,
    DisconnectedWhileCommunicating,
    UpdateFilterConfiguration,
    FiltersUpdated,
    DongleStoppedScanning,
    DongleAlreadyScanning,
    BadAccessCode,
}
