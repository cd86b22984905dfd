/*
 * Lazily builds one DeviceSource per factory instance and returns that same instance on every
 * later getSource call. Subclasses supply buildSource, and the JsonCodec passed at construction is
 * handed back unchanged by getSettings.
 */
package app.device.source;

import android.content.Context;

import app.ecg.JsonCodec;

public abstract class AbstractSourceFactory implements SourceFactory {
    private final JsonCodec settings;
    private volatile DeviceSource cachedSource;

    protected abstract DeviceSource buildSource(Context context);

    public AbstractSourceFactory(JsonCodec settings) {
        this.settings = settings;
    }

    @Override // app.device.source.SourceFactory
    public DeviceSource getSource(Context context) {
        // Double-checked locking over the volatile field means buildSource runs at most once per
        // instance, always with the application context. The lock is the class object, so it is
        // shared by all factory instances.
        if (this.cachedSource == null) {
            synchronized (AbstractSourceFactory.class) {
                if (this.cachedSource == null) {
                    this.cachedSource = buildSource(context.getApplicationContext());
                }
            }
        }
        return this.cachedSource;
    }

    @Override // app.device.source.SourceFactory
    public JsonCodec getSettings() {
        return this.settings;
    }
}
