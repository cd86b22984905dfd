/*
 * Pairs a scan configuration with connection options. The device and the transport's marker are
 * read out of the configuration on each call, not stored separately.
 */
package client;

import device.SerializableMarker;

import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.transport.device.IDevice;

/**
 * A client's request to record from a device: the scan configuration it was started with and the
 * options for the connection.
 */
public class DeviceRequest {
    private final StartScanningConfig config;
    private final Options options;

    /**
     * @param reconnect true when the device is asked for again after a dropped connection.
     */
    public DeviceRequest(StartScanningConfig config, boolean reconnect) {
        this.config = config;
        // This constructor always sets a timeout of 0, so requests built here keep the transport's
        // own timeout.
        this.options = new Options(reconnect, 0);
    }

    public IDevice getDevice() {
        // Read from the config on each call, so a later change to config.device shows here.
        return config.device;
    }

    /**
     * What the transport gets with its start request.
     */
    public SerializableMarker getMarker() {
        return config.getRecord();
    }

    public StartScanningConfig getConfig() {
        return config;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Connection options; a timeout of 0 keeps the transport's own.
     */
    public static class Options {
        /**
         * Both options are fixed once built; reconnect is read as a field, timeout through its
         * getter.
         */
        public final boolean reconnect;
        private final long timeout;

        public Options(boolean reconnect, long timeout) {
            this.reconnect = reconnect;
            this.timeout = timeout;
        }

        public long getTimeout() {
            return timeout;
        }
    }
}
