/*
 * Reports the audio dongle to the device framework: it holds the single device instance, announces
 * it when activated, and returns it for lookups when the connection type fits and the phone has a
 * microphone. Nothing is probed, retried or torn down.
 */
package ru.ixrevia.serdechkotransport.device;

import android.content.Context;

import app.device.source.DeviceSource;
import dongle.api.ConnectionType;
import dongle.api.RetryMode;
import ru.ixrevia.transport.device.IDevice;

/**
 * Source of the one audio dongle: it is reached through the audio input, which every phone with a
 * microphone has, so the device is always there to be found.
 */
public class SerdechkoDeviceSource extends DeviceSource {
    /**
     * Every lookup returns this one instance, so callers can compare devices by identity.
     */
    private final SerdechkoDevice device = new SerdechkoDevice();

    public SerdechkoDeviceSource(Context context) {
        super(context);
        // Set at construction, so the device is current before any activation.
        currentDevice = device;
    }

    @Override
    public boolean supports(ConnectionType type) {
        return type == ConnectionType.Jack || type == ConnectionType.Microphone;
    }

    @Override
    public boolean isAvailableFor(ConnectionType type) {
        // Both jack and microphone count, but only on a phone with a microphone.
        return supports(type) && device.isSupported(appContext);
    }

    /**
     * The audio input has no connection to retry.
     */
    @Override
    public void configure(RetryMode config) {
    }

    @Override
    protected void onActivate() {
        // Announces the device on every activation, since there is nothing to scan for.
        notifyDeviceUpdated(device);
    }

    @Override
    protected void onDeactivate() {
    }

    @Override
    public IDevice resolveDevice(Object uiKey) {
        // Any SerdechkoDevice key, such as one rebuilt from a Parcel, resolves to this source's
        // own instance.
        return uiKey instanceof SerdechkoDevice ? device : null;
    }

    @Override
    public IDevice findDevice(ConnectionType type, boolean forceProbe) {
        // A null type means any type; a type this source does not support gives null.
        if (type != null && !supports(type)) {
            return null;
        }
        // forceProbe is not used, since there is nothing to probe.
        return device.isSupported(appContext) ? device : null;
    }
}
