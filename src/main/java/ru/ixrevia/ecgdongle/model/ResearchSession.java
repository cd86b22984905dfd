/*
 * Connects a StreamDevice to a DongleResearchController and acts as that controller's observer and
 * filter listener. Filtered chunks reach onFilterResult, which counts them. After requestSave, the
 * next chunk starts saving and sets chunk-number thresholds; reaching them posts GotMinDuration
 * and GotMaxDuration to the controller. Controller events create the ResearchFeatures on
 * DongleStartedScanning and clear the thresholds on ResetResearch. On Finished, a long enough
 * research with files is opened. State shared with the callbacks is guarded by synchronized
 * blocks, atomics and volatile fields.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

import dongle.api.StreamDevice;
import app.ui3.AppDependencies;
import ecg.chunksaver.ResearchFeatures;
import device.FilterResultListener;
import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;
import dongle.ecg.ChunkView;
import dongle.ecg.DataChunk;
import app.ecg.RecordingSession;
import app.ecg.RecordingState;
import client.DeviceRequest;
import app.research.DongleResearchController;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.flavorconfig.CompatibilityStatus;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.services.ServiceLocator;

public class ResearchSession implements ResearchObserver, FilterResultListener, ResearchRecord {

    final Context context;
    private final DeviceRequest storage;
    private final DongleResearchController stateMachine;
    private final StreamDevice deviceManager;
    private final int instanceId = instanceCounter++;
    private static int instanceCounter;
    /**
     * Integer.MAX_VALUE means no threshold, so no duration events fire until beginSaving sets real
     * values.
     */
    int maxSamples = Integer.MAX_VALUE;
    int minSamples = Integer.MAX_VALUE;
    ResearchFeatures.ResearchListener storageMode;
    ResearchFeatures researchSession;
    RecordingSession research;
    /**
     * Read only in beginSaving, so a setMaxDuration call takes effect when the next save starts.
     */
    private long maxDuration = AppDependencies.instance.getThemeResId();
    private boolean minDurationReached = false;
    private final AtomicInteger sampleCount = new AtomicInteger(0);
    private final AtomicInteger savedCount = new AtomicInteger(0);
    private int samplesPerSecond;
    /**
     * Volatile so that onFilterResult sees a request made through requestSave on another thread.
     */
    volatile boolean saveRequested;

    public ResearchSession(Context context, StreamDevice deviceManager, DeviceRequest storage) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.storage = storage;
        stateMachine = new DongleResearchController(this, this, deviceManager);
        stateMachine.addObserver(this);
        stateMachine.setFilter(AppDependencies.instance.createSettings());
        deviceManager.setOutput(stateMachine);
        // An already open device moves the controller straight to Showing.
        if (deviceManager.isOpen())
            stateMachine.postState(RecordingState.Showing);
    }

    private Bundle createEventBundle() {
        Bundle b = new Bundle();
        try {
            IDevice device = deviceManager.getDevice();
            boolean demo = device instanceof IFakeDevice;
            // The keys are filled in order, so a missing research still leaves demo and wired in
            // the bundle.
            b.putBoolean("demo", demo);
            b.putBoolean("wired", device.isAttached());
            b.putInt("channels", research.getDevice().getIdentity().channel);
        } catch (NullPointerException e) {
            // a missing device or research leaves the bundle incomplete
        }
        return b;
    }

    @Override
    public DongleResearchController getStatus() {
        return stateMachine;
    }

    @Override
    public long getSavedMillis() {
        // The cast to long comes before the multiply, to avoid int overflow; before the first save
        // samplesPerSecond is 0, so this gives 0.
        return (long) (sampleCount.get() - savedCount.get()) * samplesPerSecond / 1000L;
    }

    @Override
    public Research getResearch() {
        return researchSession == null ? null : researchSession.getResearch();
    }

    @Override
    public void onFilterResult(ChunkView packet) {
        // The count is updated before the null check, so it follows every chunk, with or without a
        // session.
        sampleCount.set(packet.getChunkNum());
        if (researchSession == null)
            return;
        // Saving starts before addChunk, so the session is initialised from this chunk before it
        // receives it.
        if (saveRequested)
            beginSaving(packet);
        researchSession.addChunk(packet);
        // The flag makes GotMinDuration fire once per save start.
        if (packet.getChunkNum() >= minSamples && !minDurationReached) {
            synchronized (this) {
                minDurationReached = true;
            }
            stateMachine.postEvent(ResearchEvent.GotMinDuration);
        }
        // No flag here, so GotMaxDuration is posted again for every chunk at or past maxSamples.
        if (packet.getChunkNum() >= maxSamples) {
            stateMachine.postEvent(ResearchEvent.GotMaxDuration);
        }
    }

    @Override
    public void onResearchEvent(ResearchStatus sender, ResearchEvent state) {
        onStateEvent((DongleResearchController) sender, state);
    }

    void beginSaving(DataChunk packet) {
        researchSession.initialise(packet);
        synchronized (this) {
            saveRequested = false;
            int chunkNum = packet.getChunkNum();
            savedCount.set(chunkNum);
            // Both thresholds below divide by this period; a period of 0 would throw
            // ArithmeticException.
            samplesPerSecond = research.getDeviceSpec().getPeriod();
            minDurationReached = false;
            // Example: chunkNum 100, timeout 10, period 4 gives 100 + 10000 / 4 = 2600.
            minSamples = (int) (chunkNum + 1000L * AppDependencies.instance.getRequestTimeout() / samplesPerSecond);
            maxSamples = (int) (chunkNum + 1000L * maxDuration / samplesPerSecond);
        }
        // Posted only after the thresholds are set, so the controller sees consistent values.
        stateMachine.postEvent(ResearchEvent.StartedSaving);
        ServiceLocator.instance.getEventListener().onEvent("startSaving", createEventBundle());
    }

    public void stopRecording() {
        ResearchFeatures rs = null;
        synchronized (this) {
            // The session is read under the lock, but stop() runs outside it, so this object's
            // monitor is not held during the stop.
            rs = researchSession;
        }
        if (rs != null)
            rs.stop();
    }

    public RecordingSession getRecordingSession() {
        return research;
    }

    public StreamDevice getDeviceManager() {
        return deviceManager;
    }


    public synchronized ResearchFeatures getSession() {
        return researchSession;
    }

    public DeviceRequest getStorage() {
        return storage;
    }

    public boolean isFakeDevice() {
        IDevice device = deviceManager.getInfo().getDevice();
        return device instanceof IFakeDevice;
    }

    public boolean isMinDurationReached() {
        return minDurationReached;
    }

    public boolean isSaving() {
        // The local copy makes the null check and isRecording use the same reference.
        ResearchFeatures session = researchSession;
        return session != null && session.isRecording();
    }

    public void onStateEvent(DongleResearchController stateMachine, ResearchEvent state) {
        switch (state) {
            case DongleStartedScanning:
                // The session is installed before the compatibility check, so an incompatible
                // device still leaves one in place.
                ResearchFeatures sess = new ResearchFeatures(context, stateMachine.getScanSession(), storageMode, stateMachine);
                synchronized (this) {
                    minDurationReached = false;
                    research = stateMachine.getScanSession();
                    researchSession = sess;
                }
                IDevice device = deviceManager.getDevice();
                CompatibilityStatus supported = AppDependencies.instance.checkCompatibility(device);
                // Any status other than Compatible posts IncompatibleDevice, deactivates the
                // device and skips the startScan event.
                if (supported != CompatibilityStatus.Compatible) {
                    stateMachine.postEvent(ResearchEvent.IncompatibleDevice);
                    deviceManager.setActive(false);
                    return;
                }
                ServiceLocator.instance.getEventListener().onEvent("startScan", createEventBundle());
                break;
            case ResearchStored:
                ServiceLocator.instance.getEventListener().onEvent("researchFinished", createEventBundle());
                break;
            case ResetResearch:
                synchronized (this) {
                    // Back to Integer.MAX_VALUE, so no duration events fire until the next save
                    // start.
                    minSamples = maxSamples = Integer.MAX_VALUE;
                    minDurationReached = false;
                }
                researchSession.reset();
                break;
        }
    }

    public void onStateChanged(DongleResearchController stateMachine, RecordingState oldState, RecordingState newState) {
        Research research = null;
        boolean allowStore = false;
        switch (newState) {
            case Finished:
                synchronized (this) {
                    if (minDurationReached && researchSession != null) {
                        research = researchSession.getResearch();
                        // Storing needs the minimum duration, more saved millis than the request
                        // timeout, and at least one file.
                        allowStore = getSavedMillis() > AppDependencies.instance.getRequestTimeout() && research.getFiles().size() > 0;
                    }
                }
                // Navigation happens after the lock is released.
                if (allowStore)
                    AppDependencies.instance.getNavigator().openResearch(research, storage.getConfig());

                break;
        }
    }

    public void setMaxDuration(int duration) {
        this.maxDuration = duration;
    }

    public void setStorageMode(ResearchFeatures.ResearchListener storageMode) {
        this.storageMode = storageMode;
        // Passes the mode to an existing session; later sessions receive it through the
        // constructor on DongleStartedScanning.
        if (this.researchSession != null)
            this.researchSession.setStorageMode(storageMode);
    }

    public void markInitialising() {
        stateMachine.postState(RecordingState.Initialising);
    }

    public void requestSave() {
        this.saveRequested = true;
    }

    public void activate() {
        deviceManager.setActive(true);
        stateMachine.terminate();
    }

    @Override
    public void onResearchStateChanged(ResearchStatus sender, RecordingState oldState, RecordingState newState) {
        // Any sender other than a DongleResearchController would throw ClassCastException here.
        onStateChanged((DongleResearchController) sender, oldState, newState);
    }
}
