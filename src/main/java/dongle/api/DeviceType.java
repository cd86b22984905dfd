/*
 * Five device kinds, with Unknown used as the fallback by DeviceIdentity.
 */
package dongle.api;

public enum DeviceType {
    UsbV1,
    UsbV2,
    Audio,
    Unknown,
    Emulator
}
