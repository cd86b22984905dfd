/*
 * Events a ResearchStatus broadcasts to its observers; subclasses may filter them through
 * shouldNotifyEvent.
 */
package device;

public enum ResearchEvent {
    DongleStartedScanning,
    DongleStoppedScanning,
    DisconnectedBroadcast,
    ResearchFragmentStopped,
    ResearchServiceAbandoned,
    GotMinDuration,
    GotMaxDuration,
    ResearchStored,
    ResetResearch,
    ExpectPresentationDataDelay,
    DataDelayFinished,
    PresentationDataDelayStarted,
    RequestLanlavikFastForward,
    StartedSaving,
    AttachedToView,
    ChargerPluggedIn,
    IncompatibleDevice;
}
