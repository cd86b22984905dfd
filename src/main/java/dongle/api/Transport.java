package dongle.api;

import device.DeviceStatus;
import device.SerializableMarker;
import device2.FilterRequest;

import app.ecg.RecordingSession;

import ru.ixrevia.serdechkotransport.exception.SerdechkoReplyFailedException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.TransportFilter;

/**
 * Connection to one device: lifecycle, requests, receiving and filters.
 */
public interface Transport {

    DeviceIdentity getIdentity();

    boolean isConnected();

    boolean isReady();

    DeviceStatus getInfo();

    boolean isBusy();

    void setDelay(long delay);

    void reset();

    boolean isActive();

    void setEnabled(boolean active);

    int getStatus();

    /**
     * Throws when the device reply fails.
     */
    FilterRequest sendRequest(SerializableMarker request) throws SerdechkoReplyFailedException;

    void open();

    void close();

    Calibration getConfig();

    FilterInfo applyFilter(RecordingSession recorder, TransportFilter filter);

    /**
     * Throws RequestFailedException if connecting fails.
     */
    void connect() throws RequestFailedException;

    DeviceIdentity getDescriptor();

    Receiver getReceiver() throws SerdechkoReplyFailedException;

    void release();

    Transaction getResult();
}
