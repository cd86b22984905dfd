/*
 * Runs an ECG recording from a dongle that is read through the audio input. A start request opens
 * a FrameDecoder and returns the first frame, and each getReceiver call after that decodes the
 * next frame. The decoder field is the shared state: non-null means a recording is open, and
 * connected, ready and busy all follow from it. closeDecoder is the one place that ends a
 * recording; reset, close, release and every new request use it, and close and release also set
 * closed so isActive turns false. Identity, calibration and status are built once and never
 * change.
 */
package ru.ixrevia.serdechkotransport.device;

import android.media.AudioRecord;

import app.audio.FrameChannel;
import app.audio.FrameDecoder;
import app.ecg.RecordingSession;
import device.DeviceStatus;
import device.SerializableMarker;
import device2.FilterRequest;
import dongle.api.Calibration;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceType;
import dongle.api.Receiver;
import dongle.api.Transaction;
import dongle.api.Transport;
import ru.ixrevia.serdechkotransport.EcgDongleConfig;
import ru.ixrevia.serdechkotransport.SerdechkoDescriptor;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;
import ru.ixrevia.serdechkotransport.exception.SerdechkoReplyFailedException;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.TransportFilter;

/**
 * Transport of the audio dongle: the dongle sends the ECG as sound, so the "request" that starts a
 * recording opens the audio input through a FrameDecoder (electrode placement and filtering from
 * the start config), and every receive decodes the next frame of one channel. There is no
 * handshake: the identity and calibration are fixed.
 */
public class SerdechkoTransport implements Transport {
    /**
     * Told through setOpen whether the audio input is open, and asked for the transaction result.
     */
    private final SerdechkoDevice device;
    private final DeviceStatus status;
    private final EcgDongleConfig config = new EcgDongleConfig(1);
    private final DeviceIdentity identity = DeviceIdentity.create(1, DeviceType.Audio);
    /**
     * Written by sendRequest and cleared by closeDecoder; volatile so that getReceiver on another
     * thread sees the latest decoder without taking the lock.
     */
    private volatile FrameDecoder decoder;
    private volatile boolean closed;

    public SerdechkoTransport(SerdechkoDevice device) {
        this.device = device;
        this.status = new DeviceStatus(true, device);
    }

    @Override
    public DeviceIdentity getIdentity() {
        return identity;
    }

    @Override
    public boolean isConnected() {
        return decoder != null;
    }

    @Override
    public boolean isReady() {
        return decoder != null;
    }

    @Override
    public DeviceStatus getInfo() {
        return status;
    }

    @Override
    public boolean isBusy() {
        return decoder != null;
    }

    /**
     * Frames come at the audio rate; there is no reply timeout to set.
     */
    @Override
    public void setDelay(long delay) {
    }

    /**
     * Closes what a previous recording left open, so the next request starts afresh.
     */
    @Override
    public void reset() {
        closeDecoder();
    }

    /**
     * The audio input is there to be opened until the transport is closed or released (the runner
     * sends the request that opens it only to an active transport).
     */
    @Override
    public boolean isActive() {
        return !closed;
    }

    /**
     * The audio input needs no enable command.
     */
    @Override
    public void setEnabled(boolean active) {
    }

    @Override
    public int getStatus() {
        return 0;
    }

    /**
     * Opens the audio input for the placement and filtering of the start config and decodes the
     * first frame. A failure to open the audio input is a failed request.
     */
    @Override
    public FilterRequest sendRequest(SerializableMarker request) throws RequestFailedException, WeirdReplyException {
        if (!(request instanceof SerdechkoStartConfig.ConnectionSettings)) {
            throw new WeirdReplyException("not an audio dongle request: " + request);
        }
        // A decoder still open from an earlier recording is closed first, so a repeated request
        // does not leave it open.
        closeDecoder();
        FrameDecoder opened;
        try {
            opened = new FrameDecoder(new FrameChannel(config), (SerdechkoStartConfig.ConnectionSettings) request);
        } catch (RuntimeException e) {
            throw new SerdechkoReplyFailedException(AudioRecord.ERROR);
        }
        // Stored only after the decoder has opened, and before setOpen and the first frame, so
        // from here on a close also closes this decoder.
        decoder = opened;
        device.setOpen(true);
        Receiver first = opened.nextFrame();
        return new FilterRequest(new SerdechkoDescriptor(config, identity), first, opened.getFilterInfo());
    }

    /**
     * Nothing to reopen: the audio input is opened by the request.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
        closed = true;
        closeDecoder();
    }

    @Override
    public Calibration getConfig() {
        return config;
    }

    /**
     * The decoder's filters are fixed when the audio input is opened, so nothing changes here.
     */
    @Override
    public FilterInfo applyFilter(RecordingSession recorder, TransportFilter filter) {
        return null;
    }

    @Override
    public void connect() {
    }

    @Override
    public DeviceIdentity getDescriptor() {
        return identity;
    }

    /**
     * The next decoded frame, or null when no recording is open.
     */
    @Override
    public Receiver getReceiver() throws RequestFailedException {
        // Read once into a local, so a closeDecoder on another thread between the check and the
        // call cannot turn this call into a null dereference.
        FrameDecoder current = decoder;
        return current == null ? null : current.nextFrame();
    }

    @Override
    public void release() throws AlreadyDisconnectedException {
        // With no open recording there is nothing to release, so this throws and leaves closed
        // unchanged.
        if (decoder == null) {
            throw new AlreadyDisconnectedException();
        }
        closed = true;
        closeDecoder();
    }

    @Override
    public Transaction getResult() {
        return device.getInfo();
    }

    private synchronized void closeDecoder() {
        // Synchronized and swapped to null before closing, so when two threads close at once only
        // one of them gets the decoder, closes it and calls setOpen(false).
        FrameDecoder current = decoder;
        decoder = null;
        if (current != null) {
            current.close();
            device.setOpen(false);
        }
    }
}
