/*
 * Ties the audio dongle into the source framework: the base class gets the session parser, device
 * queries are answered only for SerdechkoDevice, and buildSource creates the source that reports
 * the single device.
 */
package ru.ixrevia.serdechkotransport;

import android.content.Context;

import app.device.source.AbstractSourceFactory;
import app.device.source.DeviceSource;
import device.DeviceInfo;
import ru.ixrevia.serdechkotransport.device.SerdechkoDevice;
import ru.ixrevia.serdechkotransport.device.SerdechkoDeviceSource;
import ru.ixrevia.transport.device.IDevice;

import dongle.api.DeviceIdentity;
import dongle.api.DeviceType;

/**
 * Source factory of the audio dongle: reads its version 4 sessions, and builds the source that
 * finds it.
 */
public class SerdechkoTransportFactory extends AbstractSourceFactory {
    public SerdechkoTransportFactory() {
        // The base class receives this parser, which reads only version 4 sessions.
        super(new SerdechkoSettingsParser());
    }

    /**
     * The descriptor of the one-channel audio dongle.
     */
    @Override
    public DeviceInfo getDescriptor() {
        DeviceInfo info = new DeviceInfo();
        // A new DeviceInfo holding one descriptor is built on every call, so callers never share
        // it.
        info.add(new SerdechkoDescriptor(new EcgDongleConfig(1), DeviceIdentity.create(1, DeviceType.Audio)));
        return info;
    }

    @Override
    public boolean supportsDevice(IDevice device) {
        return device instanceof SerdechkoDevice;
    }

    @Override
    public DeviceInfo getDescriptorFor(IDevice device) {
        // Any device that is not a SerdechkoDevice gets null and no descriptor.
        return supportsDevice(device) ? getDescriptor() : null;
    }

    @Override
    protected DeviceSource buildSource(Context context) {
        // A new source is built for each call, each holding its own device instance.
        return new SerdechkoDeviceSource(context);
    }
}
