/*
 * Sits between the chunk source and three consumers: addChunk fans each chunk out to the lead
 * selector, the listener and the detector thread, and the detector's callbacks send results to the
 * listener and batches to the current saver. The controller drives saving: initialise starts a
 * research and its saver, finishSaving flushes the detector so that onFinish completes the saver,
 * and the ResearchStored event clears it. Fields touched from several threads are volatile; once
 * stopped is set, intake ends and the next onFinish ends the detector thread.
 */
package ecg.chunksaver;

import android.content.Context;
import android.util.Log;

import java.util.List;

import app.dallenex.ChangeLeadCommand;
import app.dallenex.FeatureDetectorThread;
import app.dallenex.FeatureDispatchThread;
import app.ecg.RecordingSession;
import app.ecg.RecordingState;
import app.research.DongleResearchController;
import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;
import dongle.ecg.ChunkSink;
import dongle.ecg.ChunkView;
import dongle.ecg.DataChunk;
import dongle.ecg.Lead;
import heartrate.HeartRateProcessor;
import heartrate.HeartRateReading;
import profile.ProfileManager;
import ru.ixrevia.common.analyzer.featuresanalysis.FeatureAnalyzer;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;

/**
 * Live processing of one scanning session. Every chunk goes through the feature detector thread
 * (beat detection, heart rate, feature analysis), which hands the chunks on in batches once their
 * beats are placed; the batches go to the listener for display and, while a research is being
 * saved, to its ChunkSaver; while enabled, the listener gets each chunk at once instead. A lead
 * selector picks the analysed lead from the first seconds of a multi-lead session.
 */
public class ResearchFeatures implements FeatureDetectorThread.Listener, ResearchObserver {

    /**
     * Receives what the processing produces; called on the detector thread.
     */
    public interface ResearchListener {
        void onFeatureValue(FeatureAnalyzer source, double value);

        void onResultsLoaded(List results);

        void onFeatureDetected(FeatureAnalyzer source);

        void forwardEvent(HeartRateReading event);

        /**
         * Besides the detector thread, addChunk calls this on whichever thread delivers chunks
         * while enabled.
         */
        void showItem(ChunkSink data);
    }

    private static final String TAG = "ResearchFeatures";

    private final Context context;
    private final RecordingSession session;
    private final DongleResearchController controller;
    private final FeatureDetectorThread detector;
    private final FeatureDispatchThread leadSelector;
    private volatile ResearchListener listener;
    private volatile ChunkSaver saver;
    /** The saver the last flush finished; the analyzer the detector starts next is not its own. */
    private volatile ChunkSaver finished;
    private volatile Research research;
    private volatile FeatureAnalyzer analyzer;
    private volatile HeartRateProcessor processor;
    private volatile boolean enabled = true;
    private volatile boolean stopped = false;
    /** 0 before any chunk, 1 while the detector window delays the display, 2 once data is shown. */
    private volatile int delayState = 0;

    public ResearchFeatures(Context context, RecordingSession session, ResearchListener listener,
                            DongleResearchController controller) {
        this.context = context.getApplicationContext();
        this.session = session;
        this.listener = listener;
        this.controller = controller;
        detector = new FeatureDetectorThread(System.currentTimeMillis(), session, this, this.context);
        leadSelector = new FeatureDispatchThread(session, session.getLeadOptions(), this::onLeadSelected);
        controller.addObserver(this);
        detector.start();
        leadSelector.start();
    }

    /**
     * Runs on the main thread with the lead chosen by the lead selector.
     */
    private void onLeadSelected(Lead lead) {
        // Ignored after stop, for a null choice and for the lead already analysed. The change goes
        // through the detector's queue, so it takes effect in order with the chunks already
        // queued.
        if (!stopped && lead != null && lead != session.getCurrentLead()) {
            detector.enqueue(new ChangeLeadCommand(lead));
        }
    }

    public void addChunk(ChunkView chunk) {
        // After stop, chunks are dropped before reaching any consumer.
        if (stopped) {
            return;
        }
        // The selector receives chunks only while its thread runs; once that thread has ended,
        // submitting is skipped.
        if (leadSelector.isAlive()) {
            leadSelector.submit(chunk);
        }
        if (enabled) {
            ResearchListener l = listener;
            if (l != null) {
                l.showItem(chunk);
            }
            dataShown();
        } else if (delayState == 0) {
            delayState = 1;
            controller.postEvent(ResearchEvent.PresentationDataDelayStarted);
        }
        detector.enqueue(chunk);
    }

    private void dataShown() {
        // Posts DataDelayFinished once: the first shown data moves the state to 2, from either 0
        // or 1.
        if (delayState != 2) {
            delayState = 2;
            controller.postEvent(ResearchEvent.DataDelayFinished);
        }
    }

    /**
     * Starts saving a new research with this chunk as its first one.
     */
    public void initialise(DataChunk packet) {
        Research research = new ResearchEcgDongle(ProfileManager.getInstance(context).loadProfile());
        research.setResearchConfig(session);
        research.setStartTime(packet.getBaseTime());
        DaoProvider.getInstance().getResearchDao().addResearch(research);
        this.research = research;
        controller.setResearch(research);
        ChunkSaver s = new ChunkSaver(packet, context, controller);
        // Analyzer and processor are whatever onStart last reported. If onStart has not run yet,
        // both are null here and the next onStart hands them over.
        s.setAnalyzer(analyzer, processor);
        saver = s;
    }

    /**
     * Flushes the detector; its finish then completes the saving research.
     */
    private void finishSaving() {
        // With the detector running, its flush ends in onFinish, which finishes the saver; without
        // it, the saver is finished directly.
        if (detector.isAlive()) {
            detector.requestFlush();
        } else {
            ChunkSaver s = saver;
            if (s != null) {
                s.requestFinish();
            }
        }
    }

    /**
     * Ends the session: the saving research is completed and the threads end.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        // Set first, so addChunk and onLeadSelected ignore whatever arrives from now on, and the
        // next onFinish also stops the detector.
        stopped = true;
        leadSelector.stopProcessing();
        controller.removeObserver(this);
        finishSaving();
    }

    /**
     * Drops the saving research from this session: its saver completes what was written, and
     * later chunks are only shown.
     */
    public void reset() {
        ChunkSaver s = saver;
        // The field is cleared before requestFinish, so a batch that reads it after this point
        // does not reach the dropped saver.
        saver = null;
        if (s != null) {
            s.requestFinish();
        }
    }

    public boolean isRecording() {
        // True from initialise until reset or the ResearchStored event clears the saver.
        return saver != null;
    }

    public Research getResearch() {
        return research;
    }

    public void setStorageMode(ResearchListener listener) {
        // Only replaces the listener; null is allowed, and every callback then skips it.
        this.listener = listener;
    }

    /**
     * true: chunks are shown as they arrive; false: they are shown once the detector has placed
     * their beats (labels on the trace, shown after the detector window's delay). Detection, heart
     * rate and saving run either way (the model passes !demo, and the labels switch passes !labels).
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Channel index of the analysed lead.
     */
    public int getSelectedLead() {
        return session.getLeadIndex();
    }

    // region FeatureDetectorThread.Listener

    @Override
    public void onOverflow(ChunkSink chunk) {
        Log.w(TAG, "gap too long for the detector window at chunk " + chunk.getChunkNum());
    }

    @Override
    public void onBatchReady(List batch, long approximateTime) {
        ChunkSaver s = saver;
        if (s != null) {
            s.enqueueChunks(batch);
        }
        // While enabled, addChunk has already shown these chunks, so the batch goes only to the
        // saver.
        if (enabled) {
            return;
        }
        ResearchListener l = listener;
        if (l != null) {
            l.onResultsLoaded(batch);
        }
        // An empty batch does not end the display delay.
        if (!batch.isEmpty()) {
            dataShown();
        }
    }

    @Override
    public void onResult(HeartRateReading reading) {
        ResearchListener l = listener;
        if (l != null) {
            l.forwardEvent(reading);
        }
    }

    @Override
    public void onDump(List list) {
        ResearchListener l = listener;
        if (l == null) {
            return;
        }
        for (Object item : list) {
            // Only items that are both a DataChunk and a ChunkSink are shown; anything else in the
            // list is skipped.
            if (item instanceof DataChunk && item instanceof ChunkSink) {
                l.showItem((ChunkSink) item);
            }
        }
    }

    @Override
    public void onFeatures(FeatureAnalyzer result, double mhr) {
        ResearchListener l = listener;
        if (l != null) {
            l.onFeatureValue(result, mhr);
            l.onFeatureDetected(result);
        }
    }

    @Override
    public void onStart(FeatureAnalyzer analyzer, HeartRateProcessor processor) {
        processor.start();
        this.analyzer = analyzer;
        this.processor = processor;
        ChunkSaver s = saver;
        // A saver whose flush has already finished keeps its own analyzer, while a new saver from
        // initialise takes this one.
        if (s != null && s != finished) {
            s.setAnalyzer(analyzer, processor);
        }
    }

    @Override
    public void onFinish(int trimOffset) {
        ChunkSaver s = saver;
        if (s != null) {
            // Marked before requestFinish, so a following onStart does not give this saver the
            // next analyzer. The saver field stays set until ResearchStored.
            finished = s;
            s.requestFinish();
        }
        // When stop started this flush, the detector thread ends now that the flush is done.
        if (stopped) {
            detector.stopThread();
        }
    }

    @Override
    public void onIdle() {
    }

    // endregion

    @Override
    public void onResearchEvent(ResearchStatus status, ResearchEvent event) {
        if (event == ResearchEvent.ResearchStored) {
            // A stored research ends recording, so isRecording turns false.
            saver = null;
        }
    }

    @Override
    public void onResearchStateChanged(ResearchStatus status, RecordingState oldState, RecordingState newState) {
        switch (newState) {
            // Finishing completes the saving research and keeps processing; Terminating and
            // Terminated end the session, and stop ignores a second call.
            case Finishing:
                finishSaving();
                break;
            case Terminating:
            case Terminated:
                stop();
                break;
            default:
                break;
        }
    }
}
