/*
 * Contract for a factory that yields a shared DeviceSource, its settings codec, and device
 * descriptors, and checks device support.
 */
package app.device.source;

import device.DeviceInfo;

import android.content.Context;

import app.ecg.JsonCodec;

import ru.ixrevia.transport.device.IDevice;

public interface SourceFactory {
    JsonCodec getSettings();

    DeviceSource getSource(Context context);

    DeviceInfo getDescriptor();

    DeviceInfo getDescriptorFor(IDevice device);

    boolean supportsDevice(IDevice device);
}
