/*
 * Drives one research recording through RecordingState transitions by turning device state changes
 * and device events into ResearchEvents, and those events into state requests.
 * onDeviceStateChanged and onDeviceEvent post events; onEventNotified reacts by finishing,
 * terminating, or moving to Showing or Saving. isStateChangeAllowed gates every transition, and
 * onStateChanged applies side effects such as removing this listener from the device status or
 * starting initialisation. The constructor registers this object for both state and event
 * callbacks, and the class also carries the scan session, start time, filter bounds and research
 * record for callers.
 */
package app.research;

import app.ecg.RecordingSession;
import app.ecg.RecordingState;

import app.logging.Logger;

import dongle.api.StreamDevice;

import dongle.ecg.ChunkView;

import device.DeviceEvent;
import device.DeviceEventListener;
import device.DeviceState;
import device.DeviceStateListener;
import device.DeviceStatus;
import device.DisconnectReason;
import device.FilterResultListener;
import device.ResearchEvent;
import device.ResearchStatus;

import heartrate.Bounds;

import android.content.Context;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.ResearchRecord;
import ru.ixrevia.transport.filter.TransportFilter;

public class DongleResearchController
            extends ResearchStatus implements DeviceStateListener, DeviceEventListener {

    /**
     * Kept so a view attaching later learns whether a delay is still running (see AttachedToView).
     */
    private volatile boolean presentationDelayed = false;

    private final ResearchRecord model;
    private final StreamDevice component;
    private final DeviceStatus controller;
    private final FilterResultListener eventSink;

    /**
     * stopRequested is true only after finish(true); minDurationReached is set by GotMinDuration
     * and cleared by ResetResearch.
     */
    private boolean stopRequested, minDurationReached;

    public RecordingSession getScanSession() {
        return scanSession;
    }

    /**
     * Written from device callbacks when scanning starts or is found already running; volatile so
     * other threads see the latest session.
     */
    private volatile RecordingSession scanSession;

    public DongleResearchController(FilterResultListener eventSink, ResearchRecord model, StreamDevice research) {
        super();
        this.model = model;
        this.component = research;
        this.controller = research.getInfo();
        // onStateChanged removes this registration once the research reaches Finishing or
        // Terminating.
        controller.addStateListener(this).addEventListener(this);
        this.eventSink = eventSink;
    }

    public boolean isAvailable(Context c) {
        return controller.canReconnect(c);
    }    

    public boolean getMinDurationReached() {
        return minDurationReached;
    }
    public boolean getStopRequested() {
        return stopRequested;
    }

    private volatile long startTime;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    private Bounds filter = new Bounds();

    public void setFilter(Bounds filter) {
        this.filter = filter;
    }

    private Research research;

    public void setResearch(Research research) {
        this.research = research;
    }

    public void terminate() {
        // Refused by isStateChangeAllowed once the research is already finishing or terminating.
        postState(RecordingState.Terminating);
    }

    public void applyTransportFilter(TransportFilter fu) {
        controller.setFilterConfig(fu);
    }

    @Override
    protected void onEventNotified(ResearchEvent event) {
        switch (event) {
            case GotMaxDuration:
                finish(false);
                break;
            case DisconnectedBroadcast:
                // The device is terminated and the research finished automatically, unless it is
                // already Finishing.
                if (currentState != RecordingState.Finishing) {
                    controller.terminate();
                    finish(false);
                }
                break;
            case DongleStoppedScanning:
                if (currentState != RecordingState.Finishing) {
                    controller.terminate();
                    finish(false);
                }
                break;
            case DongleStartedScanning:
                postState(RecordingState.Showing);
                break;
            case ResearchStored:
                // Storing completes whichever ending is in progress, and from Saving it returns to
                // Showing; in any other state an IllegalStateException is logged but not thrown.
                switch (currentState) {
                    case Finishing:
                        postState(RecordingState.Finished);
                        break;
                    case Terminating:
                        postState(RecordingState.Terminated);
                        break;
                    case Terminated:
                        break;
                    case Saving:
                        postState(RecordingState.Showing);
                        break;
                    default:
                        Logger.logException(new IllegalStateException("don't know what to do with ResearchStored event in status " + currentState.name()));
                }
                break;
            case ResearchFragmentStopped:
            case ResearchServiceAbandoned:
                // Terminates only when not ready or the device is closed; otherwise the research
                // keeps running.
                if (!isReady() || !controller.getDevice().isOpen()) {
                    controller.stopIfDisconnected();
                    terminate();
                }
                break;
            case GotMinDuration:
                minDurationReached = true;
                break;
            case ResetResearch:
                minDurationReached = false;
                break;
            case StartedSaving:
                postState(RecordingState.Saving);
                break;
            case ExpectPresentationDataDelay:
            case PresentationDataDelayStarted:
                presentationDelayed = true;
                break;
            case DataDelayFinished:
                presentationDelayed = false;
                break;
            case AttachedToView:
                // Replays the current delay status as an event for the newly attached view.
                postEvent(presentationDelayed ? ResearchEvent.ExpectPresentationDataDelay : ResearchEvent.DataDelayFinished);
                break;
            case ChargerPluggedIn:
                terminate();
                break;
        }
    }

    @Override
    public void onFilterResult(ChunkView cv) {
        eventSink.onFilterResult(cv);
    }
    @Override
    public void onDeviceEvent(DeviceStatus ci, DeviceEvent deviceEvent) {
        // Only DongleAlreadyScanning is handled, the same way as entering the Scanning state.
        switch (deviceEvent) {
            case DongleAlreadyScanning:
                scanSession = ci.getSession();
                postEvent(ResearchEvent.DongleStartedScanning);
        }
    }

    @Override
    public void onDeviceStateChanged(DeviceStatus ci, DeviceState oldState, DeviceState newState) {
            switch (newState) {
                case Stopped:
                    postEvent(ResearchEvent.DongleStoppedScanning);
                    // Read right after the stopped event, so a bad access code is reported as
                    // IncompatibleDevice after it.
                    DisconnectReason reason = controller.getReason();
                    if (reason == DisconnectReason.BadAccessCode)
                        postEvent(ResearchEvent.IncompatibleDevice);
                    break;
                case Scanning:
                    scanSession = ci.getSession();
                    postEvent(ResearchEvent.DongleStartedScanning);
                    break;
                default:
                    break;
            }
    }

    // Finishing and Terminating are refused once the research is already ending;
    // any other state is refused only when it is the current one.
    @Override
    protected boolean isStateChangeAllowed(RecordingState newState) {
        // Examples: Terminating while Finishing gives false, Finishing while Showing gives true,
        // Showing while Showing gives false.
        switch (newState) {
            case Finishing:
            case Terminating:
                switch (currentState) {
                    case Finished:
                    case Finishing:
                    case Terminating:
                    case Terminated:
                        return false;
                }
                break;
            default:
                if (newState == currentState)
                    return false;
                break;
        }
        return true;
    }

    @Override
    public void postEvent(ResearchEvent event) {
        super.postEvent(event);
    }

    @Override
    protected void onStateChanged(RecordingState oldState, RecordingState newState) {
        switch (newState) {
            case Finishing:
                controller.removeListener(this);
                break;
            case Terminating:
                controller.removeListener(this);
                // Terminating moves straight on to Terminated, after which a ResearchStored event
                // is ignored.
                postState(RecordingState.Terminated);
                break;
            case Initialising:
                controller.startInitialising();
                break;
        }
    }

    public void finish(boolean manually) {
        // stopRequested is recorded even when the Finishing request is refused.
        this.stopRequested = manually;
        postState(RecordingState.Finishing);
        controller.stopIfDisconnected();
    }

    public DeviceStatus getController() {
        return controller;
    }


    public long getStartTime() {
        return startTime;
    }

    public Bounds getFilter() {
        return filter;
    }

    public TransportFilter getTransportFilter() {
        return controller.getFilterConfig();
    }

    public ResearchRecord getModel() {
        return model;
    }

    public Research getResearch()
    {
        return research;
    }
}
