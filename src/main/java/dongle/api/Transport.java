/*
 * Contract for a device link: identity and state queries, connection control, request sending,
 * calibration and descriptor retrieval, filter application to a recording session, and access to
 * the data receiver. Most operations declare request-failure, unexpected-reply and interruption
 * exceptions.
 */
package dongle.api;

import device.DeviceStatus;
import device.SerializableMarker;
import device2.FilterRequest;

import app.ecg.RecordingSession;

import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.InitialiseDongleException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.TransportFilter;

public interface Transport {

    DeviceIdentity getIdentity();

    boolean isConnected();

    boolean isReady();

    DeviceStatus getInfo();

    boolean isBusy();

    void setDelay(long delay);

    /**
     * Declares only InitialiseDongleException, unlike the request-based methods.
     */
    void reset() throws InitialiseDongleException;

    boolean isActive();

    void setEnabled(boolean active) throws RequestFailedException, WeirdReplyException, InterruptedException;

    int getStatus();

    /**
     * The only method that can also raise BadAccessCodeException.
     */
    FilterRequest sendRequest(SerializableMarker request) throws RequestFailedException, WeirdReplyException, InterruptedException, BadAccessCodeException;

    void open();

    void close() throws RequestFailedException, WeirdReplyException, InterruptedException;

    Calibration getConfig() throws RequestFailedException, WeirdReplyException, InterruptedException;

    FilterInfo applyFilter(RecordingSession recorder, TransportFilter filter) throws RequestFailedException, WeirdReplyException, InterruptedException;

    void connect() throws RequestFailedException, WeirdReplyException, InterruptedException;

    DeviceIdentity getDescriptor() throws RequestFailedException, WeirdReplyException, InterruptedException;

    Receiver getReceiver() throws RequestFailedException, WeirdReplyException, InterruptedException;

    /**
     * Declares only AlreadyDisconnectedException, rather than the request exceptions that close
     * declares.
     */
    void release() throws AlreadyDisconnectedException;

    Transaction getResult() throws RequestFailedException, WeirdReplyException, InterruptedException;
}
