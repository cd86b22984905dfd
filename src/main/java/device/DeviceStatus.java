/*
 * Tracks a device connection's lifecycle state and, once it stops, the reason. Public methods only
 * post changes or events to the ObservableStatus handler. A handled change must pass
 * isTransitionAllowed. A handled event must pass isEventAccepted and then goes to handleEvent,
 * which may record a DisconnectReason and post Stopped. State only moves forward in DeviceState
 * order, so Stopped is final.
 */
package device;

import dongle.api.Device;

import app.ecg.RecordingSession;

import android.content.Context;

import java.util.Iterator;

import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.TransportFilter;

public class DeviceStatus extends ObservableStatus {

    /**
     * Null from the standalone constructor; stopIfDisconnected then uses the standalone flag
     * instead.
     */
    final Device connection;
    private final IDevice device;
    private RecordingSession session;
    private volatile boolean standalone;
    /**
     * canReconnect returns false while this is still NoReason.
     */
    private DisconnectReason reason = DisconnectReason.NoReason;
    private Exception error;
    private TransportFilter filterConfig = new TransportFilter();

    public DeviceStatus(Device connection, IDevice device) {
        super(DeviceState.None);
        this.connection = connection;
        this.device = device;
        standalone = true;
    }

    public DeviceStatus(boolean standalone, IDevice device) {
        super(DeviceState.None);
        this.connection = null;
        this.standalone = standalone;
        this.device = device;
    }

    protected void dispatchStateChange(Iterator observers, DeviceState old, DeviceState status) {
        // Listeners receive the status current at dispatch time as the new state
        while (observers.hasNext()) {
            ((DeviceStateListener) observers.next()).onDeviceStateChanged(this, old, (DeviceState) this.status);
        }
    }

    /**
     * A refused request for Initialising reports the current state: Scanning posts
     * DongleAlreadyScanning, Stopped posts DongleStoppedScanning, and any other state reports
     * nothing. Example: startInitialising() while Scanning is refused because Initialising's
     * ordinal 1 is not above Scanning's 3.
     */
    protected boolean onStateChangeRequested(DeviceState state) {
        final boolean result = super.changeStatus(state);
        if (!result && state == DeviceState.Initialising) {
            switch ((DeviceState) status) {
                case Scanning:
                    postStatus(DeviceEvent.DongleAlreadyScanning);
                    break;
                case Stopped:
                    reportDongleStopped();
                    break;
                case Initialised:
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * The session is kept even if the posted Scanning change is refused; updateFilter throws
     * NullPointerException until one is set.
     */
    public void startScanning(RecordingSession session) {
        this.session = session;
        postChange(DeviceState.Scanning);
    }

    public void updateFilter(FilterInfo info) {
        session.setFilter(info);
        postStatus(DeviceEvent.FiltersUpdated);
    }

    public void markInitialised() {
        postChange(DeviceState.Initialised);
    }

    /**
     * Without a connection, Stopping is requested only when standalone; with one, only while
     * connection.isOpen() returns true.
     */
    public void stopIfDisconnected() {
        if (connection == null) {
            if (standalone) {
                postChange(DeviceState.Stopping);
            }
        } else if (connection.isOpen()) {
            postChange(DeviceState.Stopping);
        }
    }

    public void setError(Exception exception) {
        this.error = exception;
    }

    /**
     * A refused event is neither handled nor passed to listeners.
     */
    protected boolean isEventAccepted(DeviceEvent event) {
        return (status != DeviceState.Initialising || event != DeviceEvent.DongleStoppedScanning);
    }

    public void startInitialising() {
        postChange(DeviceState.Initialising);
    }

    public void terminate() {
        postChange(DeviceState.Terminating);
    }

    /**
     * None stores quietly; Initialising, Initialised and Scanning store and post
     * UpdateFilterConfiguration; Stopping, Terminating and Stopped discard the configuration.
     */
    public void setFilterConfig(TransportFilter configuration) {
        switch ((DeviceState) status) {
            case Scanning:
            case Initialised:
            case Initialising:
                filterConfig = configuration;
                postStatus(DeviceEvent.UpdateFilterConfiguration);
                break;
            case None:
                filterConfig = configuration;
                break;
        }
    }

    /**
     * These overrides cast the untyped base-class values, so posting another enum type fails with
     * ClassCastException when its message is handled.
     */
    @Override
    protected void applyStatus(Enum event) {
        handleEvent((DeviceEvent) event);
    }

    @Override
    protected boolean isValidTransition(Enum newStatus) {
        return isTransitionAllowed((DeviceState) newStatus);
    }

    @Override
    protected void notifyStatusObservers(Iterator observers, Enum oldStatus, Enum newStatus) {
        dispatchStatusEvent(observers, (DeviceState) oldStatus, (DeviceEvent) newStatus);
    }

    @Override
    protected void notifyChangeObservers(Iterator observers, Enum oldStatus, Enum newStatus) {
        dispatchStateChange(observers, (DeviceState) oldStatus, (DeviceState) newStatus);
    }

    @Override
    protected boolean changeStatus(Enum newStatus) {
        return onStateChangeRequested((DeviceState) newStatus);
    }

    @Override
    protected boolean isNotifiable(Enum newStatus) {
        return isEventAccepted((DeviceEvent) newStatus);
    }

    /**
     * Runs under the instance lock before event listeners are called. BadData and BadAccessCode
     * always overwrite the reason; the other three stopping events keep an earlier one, so BadData
     * then ShouldReconnectDevice leaves BadData. Stopped is only posted, so this event's listeners
     * still see the earlier state.
     */
    protected void handleEvent(DeviceEvent event) {
        switch (event) {
            case BadData:
                reason = DisconnectReason.fromEvent(event);
                postChange(DeviceState.Stopped);
                break;
            case DisconnectedWhileCommunicating:
            case ShouldReconnectDevice:
            case DongleStoppedScanning:
                if (reason == DisconnectReason.NoReason) {
                    reason = DisconnectReason.fromEvent(event);
                }
                postChange(DeviceState.Stopped);
                break;
            case BadAccessCode:
                reason = DisconnectReason.BadAccessCode;
                postChange(DeviceState.Stopped);
                break;
        }
    }

    public DeviceStatus addEventListener(DeviceEventListener listener) {
        super.addStatusListener(listener);
        return this;
    }

    public DeviceStatus addStateListener(DeviceStateListener listener) {
        super.addChangeListener(listener);
        return this;
    }

    public IDevice getDevice() {
        return device;
    }

    public DisconnectReason getReason() {
        return reason;
    }

    public TransportFilter getFilterConfig() {
        return filterConfig;
    }

    public RecordingSession getSession() {
        return session;
    }

    /**
     * Once the Stopped change posted with a recorded reason is handled, this stays false; it can
     * be true in between, for example in listeners of the stopping event.
     */
    public boolean canReconnect(Context context) {
        if (reason == DisconnectReason.NoReason) {
            return false;
        }
        if (!device.isDeviceConnected(context)) {
            return false;
        }
        return (status != DeviceState.Stopping && status != DeviceState.Stopped && status != DeviceState.Terminating);
    }

    public boolean isActive() {
        switch ((DeviceState) status) {
            case Scanning:
            case Stopping:
            case Terminating:
                return true;
            case Initialising:
            case Initialised:
            case None:
            case Stopped:
                return false;
        }
        // Reached only if a DeviceState constant gains no case in the switch.
        throw new IllegalArgumentException("Not implemented for: " + ((DeviceState) status).name());
    }

    /**
     * Only a strictly later state is allowed, except Stopping to Terminating. Examples: None to
     * Scanning is allowed, Scanning to Scanning is refused, Stopping to Stopped is allowed.
     */
    protected boolean isTransitionAllowed(DeviceState newState) {
        if (((DeviceState) status).ordinal() >= newState.ordinal()) {
            return false;
        }
        return (status != DeviceState.Stopping || newState != DeviceState.Terminating);
    }

    public void reportDongleStopped() {
        postStatus(DeviceEvent.DongleStoppedScanning);
    }

    protected void dispatchStatusEvent(Iterator observers, DeviceState state, DeviceEvent event) {
        while (observers.hasNext()) {
            ((DeviceEventListener) observers.next()).onDeviceEvent(this, event);
        }
    }
}
