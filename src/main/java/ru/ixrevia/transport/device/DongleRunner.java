/*
 * Drives one dongle session through setup, authentication, data streaming and shutdown, all on the
 * DongleIoHandler thread. When the transport status moves to Initialising, a ready request makes
 * the device hand over its worker, and initialise then resets the transport. authenticate sends
 * the stored request and starts a RecordingSession, which poll keeps feeding through the
 * OutputHandler by re-posting itself. Transport failures become DeviceEvent posts on the status.
 * stop releases the transport, hands back the worker and quits both threads, while setActive lets
 * another thread request that end and wait for it.
 */
package ru.ixrevia.transport.device;

import dongle.api.Device;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceWorker;
import dongle.api.Receiver;
import dongle.api.Transaction;
import dongle.api.Transport;

import app.ecg.RecordingSession;
import app.util.DelayedAction;

import device.DeviceEvent;
import device.DeviceState;
import device.DeviceStatus;
import device.FilterResultListener;
import device.SerializableMarker;

import device2.FilterRequest;
import device2.OutputHandler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.BadResponceException;
import ru.ixrevia.transport.exception.InitialiseDongleException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.RequestTimeoutException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.TransportFilter;

public class DongleRunner implements Device {

    /**
     * Shared by all runners. Its pre-incremented value numbers both the OutputHandler and the IO
     * thread name, so the first runner uses 1.
     */
    private static int instanceCount;
    /**
     * Monitor used by setActive to wait for stop. It is separate from this object's own monitor,
     * which guards stopRequested.
     */
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SerializableMarker request;
    private final DeviceStatus status;
    public final DongleIoHandler ioHandler;
    private final Context context;
    /**
     * Passed to whenReady in waitForDevice, so initialise receives the device's worker.
     */
    private final IDevice.ReadyCallback readyCallback = this::initialise;
    private final OutputHandler output;
    /**
     * Set either by stop or by the stall path in setActive, and read across threads, hence
     * volatile.
     */
    private volatile boolean finished = false;
    private DeviceWorker worker;
    private InfoCallback infoCallback;
    private DataCallback dataCallback;
    private RecordingSession recording;
    /**
     * Time at which initialise began, also returned by getHandle; it stays zero until the first
     * initialise.
     */
    private long startTime;
    private volatile boolean stopRequested = false;
    private volatile boolean initialised = false;
    protected final IDevice device;
    protected final Transport transport;

    public DongleRunner(final Context context,
                        IDevice device,
                        SerializableMarker request) {

        this.device = device;
        this.context = context.getApplicationContext();
        this.request = request;
        this.output = new OutputHandler(++instanceCount);
        this.ioHandler = new DongleIoHandler(this, instanceCount);
        this.transport = device.createDongle(context, null, null);
        this.status = this.transport.getInfo();

        // Reacts only to entering Initialising, which queues waitForDevice on the IO thread.
        this.status.addStateListener(
                (DeviceStatus dev, DeviceState from, DeviceState to) -> {
                    if (to == DeviceState.Initialising)
                        DongleRunner.this.ioHandler.requestReady();
                });
    }

    /**
     * If the transport is still busy, waits up to 500 ms on this object's monitor and checks
     * again. Still busy after the wait means the device is asked to reconnect; otherwise the
     * failure is treated as a disconnect.
     */
    private void handleInitError(InitialiseDongleException e) {
        status.setError(e);
        Log.e(this.getClass().getSimpleName(), "error initialising device", e);

        if (this.transport.isBusy()) {
            try {
                synchronized (this) {
                    this.wait(500);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (this.transport.isBusy()) {
                status.postStatus(DeviceEvent.ShouldReconnectDevice);
                return;
            }
        }

        status.postStatus(DeviceEvent.DisconnectedWhileCommunicating);
    }

    /**
     * The checks run in order. A timeout asks for a reconnect, and a bad response also flags
     * BadData. Any other failure is treated as bad data if the transport is busy, the device is
     * still attached and the reason is not a disconnection. Everything else counts as a disconnect
     * during communication.
     */
    private void handleRequestFailed(RequestFailedException e) {

        Log.e(this.getClass().getSimpleName(), "error sending request to device", e);
        device.reportError(e, this.context, this.transport);
        status.setError(e);

        if (e instanceof RequestTimeoutException) {
            status.postStatus(DeviceEvent.ShouldReconnectDevice);
            return;
        }

        if (e instanceof BadResponceException) {
            status.postStatus(DeviceEvent.ShouldReconnectDevice);
            status.postStatus(DeviceEvent.BadData);
            return;
        }

        boolean connected = this.isBusy() && this.device.isDeviceConnected(this.context);
        if (connected && !e.isDeviceDisconnectedReason()) {
            Log.d("error->disconnecting", String.format("connected: %b", this.device.isDeviceConnected(this.context)));
            status.postStatus(DeviceEvent.ShouldReconnectDevice);
            status.postStatus(DeviceEvent.BadData);
            return;
        }

        status.postStatus(DeviceEvent.DisconnectedWhileCommunicating);
    }

    /**
     * The request's packet is pointed at the new recording and queued for output before the first
     * poll is posted, so it is enqueued ahead of any polled receiver.
     */
    private void startRecording(FilterRequest req) {

        this.recording = new RecordingSession(req);
        this.recording.setFilter(req.filter);
        this.recording.resetChannels(req.packet);

        this.status.startScanning(this.recording);
        req.packet.setTarget(this.recording);
        this.output.enqueue(req.packet);
        this.ioHandler.requestPoll();
    }

    private void handleWeirdReply(WeirdReplyException e) {

        String simpleName = e.getMessage();
        Log.e("hwe", simpleName, e);
        this.status.setError(e);
        this.status.postStatus(DeviceEvent.BadData);
        this.onWeirdReply(e);
        this.device.reportError(e, this.context, this.transport);
    }

    /**
     * Runs on the IO thread via whenReady. initialised and markInitialised are set only after
     * reset succeeds. On InitialiseDongleException the worker stays stored, so stop can still hand
     * it back.
     */
    private void initialise(DeviceWorker worker) {

        this.startTime = System.currentTimeMillis();
        this.worker = worker;

        try {

            this.transport.reset();
            this.initialised = true;
            this.status.markInitialised();

        } catch (InitialiseDongleException e) {

            this.handleInitError(e);

        }
    }

    private static void notifyData(DataCallback callback, Transaction result, Exception error) {
        callback.onData(result, error);
    }

    private static void notifyInfo(InfoCallback callback, DeviceIdentity settings, Exception error) {
        callback.onInfo(settings, error);
    }

    private void onWeirdReply(WeirdReplyException e) {
    }

    /**
     * Each poll reads one Receiver and, while the dongle is running, re-posts itself instead of
     * looping, so stop and filter messages can run between reads. A WeirdReplyException leaves
     * result null: that re-polls while the transport is busy and otherwise reports a disconnect.
     * An interrupt ends the chain without posting anything.
     */
    void poll() {
        // A missing connection or recording ends polling and reports the dongle as stopped.
        if (!this.transport.isConnected() || this.recording == null) {
            this.status.reportDongleStopped();
            return;
        }

        Receiver result = null;

        try {
            result = this.transport.getReceiver();
        } catch (RequestFailedException e) {
            this.handleRequestFailed(e);
            return;
        } catch (WeirdReplyException e) {
            this.onWeirdReply(e);
            this.device.reportError(e, this.context, this.transport);
        } catch (InterruptedException e) {
            return;
        }

        if (result != null) {
            result.setTarget(this.recording);
            this.output.enqueue(result);

            if (result.isRunning()) {
                this.ioHandler.requestPoll();
            } else {
                this.status.reportDongleStopped();
            }
        } else if (this.isBusy()) {
            this.ioHandler.requestPoll();
        } else {
            this.status.postStatus(DeviceEvent.DisconnectedWhileCommunicating);
        }
    }

    public void setDelay(long delays) {

        transport.setDelay(delays);
    }

    public void setResultListener(FilterResultListener listener) {
        this.output.setListener(listener);
    }

    public void setDataCallback(DataCallback h) {
        this.dataCallback = h;
    }

    public void setInfoCallback(InfoCallback h) {
        this.infoCallback = h;
    }

    /**
     * The 2000 ms watcher, scheduled with transport::open, is cancelled as soon as sendRequest
     * returns and again in finally, so it is cancelled on every path. A request that comes back
     * with a failure asks for a reconnect instead of starting a recording.
     */
    void authenticate() {
        DelayedAction watcherA = new DelayedAction(2000, transport::open).schedule();
        try {
            FilterRequest req = this.transport.sendRequest(this.request);
            watcherA.cancel();
            if (req.failure != null)
                this.status.postStatus(DeviceEvent.ShouldReconnectDevice);
            else
                this.startRecording(req);

        } catch (RequestFailedException e) {
            this.handleRequestFailed(e);
        } catch (WeirdReplyException e) {
            this.onWeirdReply(e);
            this.device.reportError(e, this.context, this.transport);
            this.status.postStatus(DeviceEvent.ShouldReconnectDevice);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BadAccessCodeException e) {
            this.status.postStatus(DeviceEvent.BadAccessCode);
        } finally {
            watcherA.cancel();
        }
    }

    /**
     * Uses the same watcher pattern with a 1000 ms delay and openTransport; an interrupt is
     * ignored.
     */
    void enable() {

        final DelayedAction watcherE = new DelayedAction(1000, this::openTransport).schedule();

        try {

            transport.setEnabled(true);

        } catch (RequestFailedException e) {

            this.handleRequestFailed(e);

        } catch (WeirdReplyException e) {

            this.onWeirdReply(e);
            this.device.reportError(e, this.context, this.transport);

        } catch (InterruptedException e) {

        } finally {

            watcherE.cancel();
        }
    }

    void applyFilter(TransportFilter f) {
        // Read once into a local so that the null check and the call use the same session. Without
        // a recording the filter is dropped, and failures are only logged.
        final RecordingSession session = this.recording;
        if (session == null)
            return;

        try {

            FilterInfo info = this.transport.applyFilter(session, f);
            if (info != null)
                this.status.updateFilter(info);

        } catch (InterruptedException | RequestFailedException | WeirdReplyException e) {
            Log.e("DongleScanRunner", e.getMessage(), e);
        }
    }

    @Override
    public void setActive(boolean b) {

        synchronized (this) {
            if (stopRequested)
                return;

            stopRequested = true;
        }

        this.ioHandler.requestStop();
        if (b == false)
            return;

        synchronized (this.lock) {
            // force both loopers to quit once the IO thread has stalled
            while (!finished) {
                // Example: if release inside stop hangs for over 1500 ms, isStalled becomes true
                // and this thread quits both loopers itself instead of waiting for stop's
                // notifyAll.
                if (!ioHandler.isStalled()) {
                    try {
                        this.lock.wait(10);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                finished = true;

                this.output.getLooper().quit();
                this.ioHandler.getLooper().quit();
            }
        }
    }

    @Override
    public boolean isOpen() {

        return this.transport.isReady();
    }

    @Override
    public DeviceStatus getInfo() {
        return this.status;
    }

    @Override
    public long getHandle() {
        return this.startTime;
    }

    @Override
    public IDevice getDevice() {
        // Copies the transport's identity into the device only when the device has no settings
        // yet, so existing settings are never overwritten.
        if (this.device.getSettings() == null && this.transport.getIdentity() != null)
            this.device.setSettings(transport.getIdentity());

        return this.device;
    }

    /**
     * Only a WeirdReplyException changes the status (to BadData); interrupts and request failures
     * are only logged.
     */
    public void clearDfu() {

        try {
            this.transport.connect();
        } catch (InterruptedException e) {
            Log.e("DongleScanRunner", "clearDFU: ", e);
        } catch (RequestFailedException e) {
            Log.e("DongleScanRunner", "clearDFU: ", e);
        } catch (WeirdReplyException e) {
            this.handleWeirdReply(e);
        }
    }

    /**
     * Runs on the IO thread for message 7, calling enable first and then release. Executing the
     * worker in finally hands it back even if release throws; for a DeviceBase this lets the next
     * queued whenReady callback run. ioHandler.quit queues its quit message behind this one, and
     * notifyAll on lock wakes a waiting setActive caller before Stopped is posted.
     */
    void stop() {

        this.enable();

        try {

            this.transport.release();

        } catch (AlreadyDisconnectedException e) {
        } finally {

            if (this.worker != null)
                this.worker.execute();
        }

        this.output.quit();
        this.ioHandler.quit();

        synchronized (this.lock) {
            this.finished = true;
            this.lock.notifyAll();
        }

        this.status.postChange(DeviceState.Stopped);
    }

    public void close() {

        // Any failure to close is ignored; the watcher is cancelled either way.
        final DelayedAction watcherC = new DelayedAction(1000, this::openTransport).schedule();
        try {
            this.transport.close();
        } catch (RequestFailedException | WeirdReplyException | InterruptedException e) {
        } finally {
            watcherC.cancel();
        }
    }

    /**
     * On any failure the callback still receives a Transaction(0) together with the exception. An
     * interrupt is reported to the device as a UsbRequestTimeoutException built from the transport
     * status, and it asks for a reconnect instead of flagging bad data. The callback is read once
     * and invoked on the main thread.
     */
    void readResult() {

        Transaction result = null;
        Exception failure = null;
        final DelayedAction watcherI = new DelayedAction(1000, this::openTransport).schedule();
        try {
            result = this.transport.getResult();

        } catch (WeirdReplyException | RequestFailedException e) {
            failure = e;
            this.device.reportError(e, this.context, this.transport);
            this.status.setError(e);
            this.status.postStatus(DeviceEvent.BadData);
            Log.e("getA", e.getMessage(), e);
            result = new Transaction(0);

        } catch (InterruptedException e) {
            failure = e;
            UsbRequestTimeoutException e2 = new UsbRequestTimeoutException(this.transport.getStatus());
            this.device.reportError(e2, this.context, this.transport);
            this.status.setError(e);
            this.status.postStatus(DeviceEvent.ShouldReconnectDevice);
            Log.e("getA", e.getMessage(), e);
            result = new Transaction(0);

        } finally {
            watcherI.cancel();
        }

        final DataCallback callback = this.dataCallback;
        if (callback != null) {

            final Transaction fTransaction = result;
            final Exception fFailure = failure;

            this.mainHandler.post(() -> DongleRunner.notifyData(callback, fTransaction, fFailure));
        }
    }

    /**
     * The config value is discarded and only failures act: an unexpected reply flags BadData,
     * while an interrupt or a request failure asks for a reconnect.
     */
    public void readConfig() {

        try {
            this.transport.getConfig();
        } catch (WeirdReplyException e) {

            this.status.postStatus(DeviceEvent.BadData);
            Log.e("getC", e.getMessage(), e);
        } catch (InterruptedException | RequestFailedException e) {

            this.status.postStatus(DeviceEvent.ShouldReconnectDevice);
            Log.e("getC", e.getMessage(), e);
        }
    }

    /**
     * Unlike readResult, a failure leaves the result null, so the InfoCallback receives null with
     * the exception, on the main thread.
     */
    void readDescriptor() {

        DeviceIdentity result = null;
        Exception failure = null;
        final DelayedAction watcherI = new DelayedAction(1000, this::openTransport).schedule();

        try {

            result = this.transport.getDescriptor();

        } catch (WeirdReplyException | RequestFailedException ex) {

            failure = ex;
            this.device.reportError(ex, this.context, this.transport);
            this.status.setError(ex);
            this.status.postStatus(DeviceEvent.BadData);
            Log.e("getI", ex.getMessage(), ex);

        } catch (InterruptedException ex) {

            failure = ex;
            this.status.setError(ex);
            status.postStatus(DeviceEvent.ShouldReconnectDevice);
            Log.e("getI", ex.getMessage(), ex);

        } finally {

            watcherI.cancel();
        }

        final InfoCallback callback = this.infoCallback;
        if (callback != null) {

            final DeviceIdentity fResult = result;
            final Exception fFailure = failure;

            this.mainHandler.post(() -> DongleRunner.notifyInfo(callback, fResult, fFailure));
        }
    }

    public boolean isActive() {

        return this.transport.isActive();
    }

    /**
     * Called from handleMessage on the IO thread with ioHandler as the Handler. A DeviceBase then
     * runs initialise directly when the worker is free, or queues it to be posted back to this
     * thread later.
     */
    void waitForDevice() {

        this.device.whenReady(this.readyCallback, this.ioHandler);
    }

    public void openTransport() {
        transport.open();
    }

    /**
     * True once the transport has been reset and the status moved to Initialised.
     */
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Breaks a transport call that blocks the IO thread.
     */
    public void interrupt() {
        // A blocked transport call on this thread that responds to interruption throws
        // InterruptedException. poll then returns without re-posting, and readResult asks for a
        // reconnect.
        this.ioHandler.getLooper().getThread().interrupt();
    }

    public boolean isBusy() {

        return this.transport.isBusy();
    }

    /**
     * Both callbacks are posted to the main looper and are never called on the IO thread.
     */
    public interface DataCallback {
        void onData(Transaction result, Exception failure);
    }

    public interface InfoCallback {
        void onInfo(DeviceIdentity info, Exception failure);
    }
}
