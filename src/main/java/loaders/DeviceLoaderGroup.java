/*
 * Combines several source factories into one. Per-device queries go to the first factory that
 * supports the device, and descriptors from all factories are merged. Settings decoding goes
 * through a CompositeLoader built from each factory's codec. getSource builds one composite device
 * source on first use and caches it. Factories are always consulted in constructor order.
 */
package loaders;

import app.device.source.CompositeDeviceSource;
import app.device.source.DeviceSource;
import app.device.source.SourceFactory;
import app.ecg.JsonCodec;

import device.DeviceInfo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.transport.device.IDevice;

public class DeviceLoaderGroup implements SourceFactory {
    private final SourceFactory[] loaders;
    private volatile CompositeDeviceSource cache;
    private CompositeLoader loader;

    public DeviceLoaderGroup(SourceFactory... sources) {
        this.loaders = sources;
        // Codecs are gathered once, at construction, in the same order as the factories.
        final JsonCodec[] codecs = new JsonCodec[sources.length];
        for (int i = 0; i < sources.length; i++)
            codecs[i] = sources[i].getSettings();
        loader = new CompositeLoader(codecs);
    }

    @Override
    public DeviceInfo getDescriptor() {
        // Factories that return null are skipped, and every call builds a new merged descriptor.
        DeviceInfo result = new DeviceInfo();
        for (SourceFactory source : loaders) {
            final DeviceInfo d = source.getDescriptor();
            if (d != null)
                result.addAll(d);
        }
        return result;
    }

    @Override
    public boolean supportsDevice(IDevice device) {
        for (SourceFactory source : loaders) {
            if (source.supportsDevice(device))
                return true;
        }
        return false;
    }

    @Override
    public JsonCodec getSettings() {
        return loader;
    }

    @Override
    public DeviceInfo getDescriptorFor(IDevice device) {
        final SourceFactory factory = findLoader(device);
        return factory == null ? null : factory.getDescriptorFor(device);
    }

    @Override
    public CompositeDeviceSource getSource(Context context) {
        // Double-checked locking: the volatile field makes a fully built source visible to the
        // unlocked read, and the second read inside the lock keeps two threads from both building
        // one.
        CompositeDeviceSource source = cache;
        if (source == null)
            synchronized (this) {
                source = cache;
                if (source == null) {
                    // Every factory and the composite receive the application context, so the
                    // cached source does not hold on to the caller's context.
                    context = context.getApplicationContext();
                    final List<DeviceSource> list = new ArrayList<>();
                    for (SourceFactory sourceLoader : loaders) {
                        final DeviceSource ds = sourceLoader.getSource(context);
                        if (ds != null)
                            list.add(ds);
                    }
                    final DeviceSource[] array = list.toArray(new DeviceSource[0]);
                    cache = source = new CompositeDeviceSource(context, array);
                }
            }
        return source;
    }

    /**
     * Returns null when no factory supports the device; getDescriptorFor then returns null as
     * well.
     */
    public SourceFactory findLoader(IDevice d) {
        for (SourceFactory source : loaders) {
            if (source.supportsDevice(d))
                return source;
        }
        return null;
    }
}
