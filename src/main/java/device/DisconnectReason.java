/*
 * Why a DeviceStatus stopped; NoReason means no stopping event has been recorded.
 */
package device;

public enum DisconnectReason {
    NoReason,
    BadData,
    DisconnectedWhileCommunicating,
    ShouldReconnectDevice,
    BadAccessCode,
    DongleStoppedScanning,
    ;

    /**
     * Maps each stopping event to its same-named reason by explicit case, as the two enums order
     * their constants differently; UpdateFilterConfiguration, FiltersUpdated and
     * DongleAlreadyScanning give NoReason.
     */
    public static DisconnectReason fromEvent(DeviceEvent event) {
        DisconnectReason reason;
        switch (event) {
            case BadData:
                reason = BadData;
                break;
            case DisconnectedWhileCommunicating:
                reason = DisconnectedWhileCommunicating;
                break;
            case ShouldReconnectDevice:
                reason = ShouldReconnectDevice;
                break;
            case DongleStoppedScanning:
                reason = DongleStoppedScanning;
                break;
            case BadAccessCode:
                reason = BadAccessCode;
                break;
            default:
                reason = NoReason;
                break;
        }
        return reason;
    }
}
