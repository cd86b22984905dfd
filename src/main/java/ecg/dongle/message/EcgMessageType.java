/*
 * Lists the message kinds that getType reports and that the dispatcher switches on.
 */
package ecg.dongle.message;

public enum EcgMessageType {
    Unknown,
    ResearchAnalyzed,
    ResearchRejected,
    Processing,
    AutoCheckDone,
    Error,
    SubscribeTrialExpire,
    Message
}
