/*
 * Runs peak detection and feature analysis on a dedicated thread fed by a bounded queue of sample
 * chunks and control commands. Callers use enqueue, requestDump or requestFlush; run takes one
 * entry at a time, creates a fresh analyzer on the first chunk after start or flush, and fills
 * gaps in chunk numbers with zero frames. handleFrame runs commands, expands range frames into
 * zero frames, or feeds each sample to both the analyzer and the detector. On each detection
 * processChunk writes peaks into buffered chunks, trims finished chunks from featureBuffer and
 * hands them to the listener with an estimated time. lastIndex, featureBuffer, detector and
 * analyzer are read and changed only by methods reached from run; enqueue touches only the queue
 * and startIndex.
 */
package app.dallenex;

import heartrate.HeartRateProcessor;
import heartrate.HeartRateReading;

import ecg.qrs.IndexedSummary;
import ecg.qrs.PeakSource;
import ecg.qrs.PeakType;
import ecg.qrs.ThresholdDetector;

import dongle.ecg.ChunkSink;
import dongle.ecg.Lead;

import app.ecg.RecordingSession;
import app.logging.Logger;
import app.util.Resource;

import ru.ixrevia.common.analyzer.featuresanalysis.FeatureAnalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread that takes sample chunks and control commands from a queue, runs the
 * peak detector and the feature analyzer over them, and reports detections,
 * finished chunks and heart-rate readings to a {@link Listener}.
 */
public class FeatureDetectorThread extends Thread {
    /**
     * Counts constructed instances; used only to number thread names.
     */
    private static volatile int threadCount = 0;
    private final Context context;
    /** Chunks and commands waiting to be processed by {@link #run}. */
    private final BlockingQueue pending = new LinkedBlockingQueue(500);
    private final RecordingSession source;
    /**
     * One block of samples, refilled from each real chunk by fillFromConfig before it is scanned.
     */
    private final double[] frameBuffer;
    /**
     * Collects peak values for one detection; advanced at the start of processChunk and classified
     * when chunks leave the buffer.
     */
    private final PeakClassifier accumulator = new PeakClassifier();
    private FeatureAnalyzer analyzer;
    /**
     * Set by stopThread; run leaves its loop the next time it checks this flag.
     */
    private boolean stopped;
    private final long startTime;
    private final int blockSize;
    /**
     * Milliseconds from the start of a handleFrame call to its most recent detection.
     */
    private volatile long lastElapsed;
    private PeakSource detector;
    private Listener listener;
    /**
     * Chunks appended in handleFrame that wait for their peaks; processChunk and switchLead trim
     * them out.
     */
    private final BeatBuffer featureBuffer;
    /**
     * Frequency of the first channel, used to turn frame counts into milliseconds.
     */
    private final double frameRate;
    /** Chunk number of the last processed frame, or -1 before the first one. */
    private int lastIndex = -1;

    /**
     * Every callback is invoked from code reached from run, so it executes on the detector thread.
     */
    public interface Listener {
        void onOverflow(ChunkSink chunk);

        void onBatchReady(List batch, long approximateTime);

        void onResult(HeartRateReading reading);

        void onDump(List list);

        void onFeatures(FeatureAnalyzer result, double mhr);

        void onStart(FeatureAnalyzer list, HeartRateProcessor classifier);

        void onFinish(int trimOffset);

        void onIdle();
    }

    /** Chunk number of the first buffered chunk (or -1 when there is none) and the window index at a detection. */
    private static class Checkpoint {
        final int index;
        final int count;

        public Checkpoint(int index, int count) {
            this.index = index;
            this.count = count;
        }
    }

    /**
     * blockSize and context are assigned before createDetector, which reads both.
     */
    public FeatureDetectorThread(long startTime, RecordingSession source, Listener listener, Context context) {
        super("feature detector thread" + ++threadCount);
        this.source = source;
        this.startTime = startTime;
        this.context = context;
        this.listener = listener;
        featureBuffer = new BeatBuffer(source);
        blockSize = source.getCurrentChannelSize();
        frameBuffer = new double[blockSize];
        detector = createDetector(source);
        frameRate = source.getChannels()[0].getFrequency();
    }

    /**
     * Called when the detector thread receives a {@link ChangeLeadCommand}.
     * Switches the analysis lead, reprocesses the chunks trimmed from the buffer
     * and hands them to the listener.
     */
    private void switchLead(Lead l) {
        // Clears detector state so peaks found afterwards come only from the chunks reprocessed
        // below.
        detector.reset();

        source.setLead(l);

        ArrayList batch = new ArrayList();
        // Chunks up to the buffer's last end are moved out of featureBuffer into batch.
        int fence = featureBuffer.getLastEnd();
        featureBuffer.trimTo(fence, batch);

        boolean hasDelay = false;
        Iterator selectedLead = batch.iterator();

        // Each chunk goes back through handleFrame, which appends it again and runs it through
        // analyzer and detector with the new lead.
        while (selectedLead.hasNext()) {
            ChunkSink chunk = (ChunkSink) selectedLead.next();
            hasDelay |= handleFrame(chunk);
        }

        if (hasDelay) {
            Logger.logException(new RuntimeException("ChangeLead triggered filled flag that should not happen"));
        }

        for (int leadId = 0; leadId < batch.size(); ++leadId) {
            ChunkSink item = (ChunkSink) batch.get(leadId);
            item.flagPrepared(true);
        }

        // Example: 5 capacity frames, blockSize 25, frameRate 250 gives 5*25*1000/250 = 500 ms
        // added to the current time.
        int frameCount = this.getCapacityFrames();
        long exportTime = System.currentTimeMillis() +
                (long) ((double) (frameCount * (blockSize * 1000)) / frameRate);
        this.listener.onBatchReady(batch, exportTime);

        // Once onBatchReady returns, each Resource chunk in the batch is released.
        for (int result = 0; result < batch.size(); ++result) {
            ChunkSink chunk = (ChunkSink) batch.get(result);
            if (chunk instanceof Resource) {
                ((Resource) chunk).release();
            }
        }

    }

    /**
     * Builds a snapshot of buffered chunks followed by queued entries, which may include commands.
     */
    private void dumpFeatures() {
        ArrayList chunks = new ArrayList();

        for (int beatIndex = 0; beatIndex < featureBuffer.size(); ++beatIndex) {
            ChunkSink beat = (ChunkSink) featureBuffer.getBeat(beatIndex);
            chunks.add(beat);
        }

        // addAll copies the queue's current contents without removing them.
        chunks.addAll(pending);
        if (listener != null) {
            listener.onDump(chunks);
        }
    }

    /**
     * Feeds empty frames until a detection leaves the buffer empty, pads the analyzer
     * with zeros up to its limit, then reports the end of processing and resets.
     */
    private void flushPending() {
        // Padding runs only if a chunk has been processed since the last start or flush.
        if (lastIndex != -1) {
            // Each call feeds one zero frame and advances lastIndex; the loop stops once a call
            // reports a detection and the buffer is empty.
            while (!handleFrame(null) || featureBuffer.size() != 0) {
            }

            if (analyzer != null) {
                int analyzedPoints = analyzer.getSampleCount();
                int bufferLimit = analyzer.getBufferLimit();

                int fbResult;
                // Pads the analyzer with zeros up to its limit, e.g. 700 samples with a limit of
                // 1000 adds 300 zeros and processes with a fill count of 300.
                for (fbResult = analyzedPoints; fbResult < bufferLimit; ++fbResult) {
                    analyzer.addSample(0.0D);
                }

                if (analyzer.process(new ArrayList<>(), bufferLimit - analyzedPoints)) {
                    listener.onFeatures(analyzer, analyzer.getWindowHeartRate());
                }
            }
        }

        listener.onFinish(featureBuffer.getLastStart());
        // With lastIndex at -1, the next chunk taken in run creates a new analyzer and calls
        // onStart again.
        lastIndex = -1;
        detector.reset();
        analyzer = null;
    }

    /**
     * Enqueue a chunk or control command for processing by this detector thread.
     * When the queue is full this logs it and returns if the thread is no longer alive;
     * otherwise it waits for room.
     */
    public void enqueue(ChunkSink chunk) {
        // When the queue is full and the thread has died the chunk is dropped; otherwise put below
        // waits for room.
        if (pending.remainingCapacity() == 0) {
            Log.e(this.getClass().getSimpleName(), "Queue full");
            if (!this.isAlive()) {
                return;
            }
        }

        // Records the chunk number of the first chunk ever enqueued.
        if (this.startIndex == -1) {
            this.startIndex = chunk.getChunkNum();
        }

        if (chunk instanceof Resource) {
            ((Resource) chunk).reset();
        }

        try {
            // An interrupt while waiting drops the chunk without any report.
            pending.put(chunk);
        } catch (InterruptedException ignored) {
        }

    }

    /**
     * Detector window length in frames times blockSize, e.g. end 40, minimum 10, start 5 and
     * blockSize 25 gives 25*25 = 625 samples.
     */
    public int remainingSamples() {
        return ((this.detector.getEnd() - this.detector.getMinimum()) - this.detector.getStart()) * this.blockSize;
    }

    /**
     * Range frames longer than this many blocks are handled as an overflow in handleFrame.
     */
    int getHistorySize() {
        return this.detector.getMaximum() / this.blockSize;
    }

    /**
     * Integer division, so a partial block is not counted.
     */
    int getCapacityFrames() {
        return this.detector.getCount() / this.blockSize;
    }

    /**
     * Create the analyzer with a buffer rounded up to whole detector windows and
     * its time offset taken from the chunk's timestamp.
     */
    FeatureAnalyzer createAnalyzerFeatures(PeakSource detector, RecordingSession selected, ChunkSink chunk) {
        // Example: period 4000 gives 2500; with blockSize 25 and range 20, 2500/500 + 1 = 6
        // windows, so max is 120, a whole number of windows.
        int hrThreshold = 10000000 / selected.getFirstChannel().getPeriod();
        int range = detector.getEnd() - detector.getMinimum() - detector.getStart();
        int max = (hrThreshold / (blockSize * range) + 1) * range;

        FeatureAnalyzer instance = new FeatureAnalyzer(max, detector.getEnd(), blockSize, selected.getDeviceSpec().getFrequency());
        instance.setLimit(0.0D);
        // Base time of the chunk minus the session timestamp of the current lead, divided by 1000
        // before it is stored.
        double timeFactor = chunk.getBaseTime() - selected.getTimestamp(selected.getLeadIndex());
        instance.setTimeOffset(timeFactor / 1000.0D);
        return instance;
    }

    /**
     * Create the peak detector. Uses the custom settings from SharedPrefs when they
     * are enabled, otherwise a buffer size derived from the channel and block size.
     */
    PeakSource createDetector(RecordingSession selected) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
        float full_scale_voltage = 1000000.0F / (float) selected.getSelectedChannelId();
        int window;
        int lowpass;
        int max;

        // Stored custom sizes are divided by blockSize with integer division, so values below one
        // block become 0.
        if (pref.getBoolean("custom_detector_settings", false)) {
            window = pref.getInt("custom_detector_settings_start", 0) / this.blockSize;
            lowpass = pref.getInt("custom_detector_settings_actual", 0) / this.blockSize;
            max = pref.getInt("custom_detector_settings_end", 0) / this.blockSize;
            float threshold = pref.getFloat("custom_detector_settings_threshold", 0.1F);
            return new ThresholdDetector(full_scale_voltage, this.blockSize, window, lowpass, max, threshold);
        } else {
            // The quotient is already a whole number, so the rounding step keeps it; e.g. channel
            // id 8 and blockSize 25 give 2000, and bufferSize 20000.
            double minChunkSamples = (double) (4000000 / (selected.getSelectedChannelId() * this.blockSize) / 10);
            int bufferSize = (int) (minChunkSamples + 0.5D) * 10;

            // The result is 0 when the channel id times blockSize exceeds 400000; the buffer then
            // falls back to 10.
            if (bufferSize == 0) {
                bufferSize = 10;
            }

            ThresholdDetector out = new ThresholdDetector(full_scale_voltage, bufferSize, 1, this.blockSize, true);
            return out;
        }
    }

    /**
     * Handles a detection: passes the detector's peaks to the analyzer, places them on
     * their buffered chunks, and hands the chunks that left the window to the listener.
     */
    void processChunk(int processed, int fillCount) {
        // Same completion-time estimate as in switchLead.
        int step = this.getCapacityFrames();
        long taskTime = System.currentTimeMillis() + (long) ((double) (step * (this.blockSize * 1000)) / frameRate);
        ArrayList peaks = this.detector.getPeaks();
        if (this.analyzer.process(peaks, fillCount)) {
            this.listener.onFeatures(this.analyzer, this.analyzer.getWindowHeartRate());
        }

        int windowStart = this.detector.getMinimum();
        // Chunks numbered up to windowIndex lie fully behind the detector window and can leave the
        // buffer.
        int windowIndex = this.lastIndex - windowStart;
        accumulator.advance();

        for (int i = 0; i < peaks.size(); ++i) {
            IndexedSummary dv = (IndexedSummary) peaks.get(i);
            // Peak indices count back from the newest sample; e.g. blockSize 25, lastIndex 100 and
            // index 30 give beatId 99 and slot 24 - 5 = 19.
            int beatId = this.lastIndex - dv.index / this.blockSize;
            ChunkSink chunk = (ChunkSink) featureBuffer.findBeat(beatId);
            if (chunk != null) {
                int slot = blockSize - 1 - dv.index % blockSize;
                chunk.placeInSlot(beatId, slot, dv.value);
                long offset = chunk.getDuration() + slot;
                tracker.onPeak(dv.value, offset);
                accumulator.onEvent(dv.value);
            }
        }

        // Published once after every peak of this detection has been reported.
        tracker.publish();

        // A checkpoint of -1 marks a detection that found the buffer empty.
        if (featureBuffer.size() == 0) {
            checkpoints.add(new Checkpoint(-1, windowIndex));
        } else {
            int beatStart = featureBuffer.getBeat(0).getChunkNum();
            checkpoints.add(new Checkpoint(beatStart, windowIndex));
            peaks = new ArrayList<>();
            // peaks is reused to receive the chunks trimmed out of the buffer.
            featureBuffer.trimTo(windowIndex, peaks);

            for (int i = 0; i < peaks.size(); ++i) {
                ChunkSink chunk = (ChunkSink) peaks.get(i);
                chunk.flagPrepared(true);
            }

            // The classification is stored in slot 0 of the first trimmed chunk under that chunk's
            // own number.
            PeakType classification = accumulator.classify();
            tracker.setPeakType(classification);
            if (peaks.size() > 0) {
                ChunkSink battery = (ChunkSink) peaks.get(0);
                battery.placeInSlot(battery.getChunkNum(), 0, classification);
            }

            this.listener.onBatchReady(peaks, taskTime);

            for (int i = 0; i < peaks.size(); ++i) {
                ChunkSink chunk = (ChunkSink) peaks.get(i);
                if (chunk instanceof Resource) {
                    ((Resource) chunk).release();
                }
            }
        }
    }

    /**
     * Unified frame handler: processes control commands, expands RangeBeats,
     * applies algorithm to raw samples (null = zero-padding from flush).
     *
     * @param frame  null (zero padding), RangeBeat (batch expansion), or NoOpAnalyzer (command)
     * @return true for a command, otherwise whether the detector reported a detection
     */
    boolean handleFrame(ChunkSink frame) {
        // Start time used to compute lastElapsed for any detection in this call.
        long taskTime = System.currentTimeMillis();
        boolean detected;
        if (frame != null) {
            // Commands return true without touching the detector or analyzer.
            if (frame instanceof NoOpAnalyzer) {
                switch(((NoOpAnalyzer)frame).getMode()) {
                    case ChangeAnalyzeLead:
                        if (frame instanceof ChangeLeadCommand) {
                            Lead lead = ((ChangeLeadCommand)frame).getLead();
                            if (this.source.getCurrentLead() != lead) {
                                this.switchLead(lead);
                            }
                        }
                        break;
                    case Flush:
                        this.flushPending();
                        break;
                    case Dump:
                        this.dumpFeatures();
                        break;
                    default:
                }

                return true;
            } else if (frame instanceof RangeBeat) {
                RangeBeat range = (RangeBeat)frame;
                int msgLength = range.length2();
                // A range longer than the history is not buffered; pending data is flushed first,
                // then the overflow is reported.
                if (msgLength > this.getHistorySize()) {
                    this.flushPending();
                    this.listener.onOverflow(range);
                    return true;
                } else {
                    // The range is buffered once, then stands for length2 chunks, each fed as one
                    // zero frame that advances lastIndex.
                    this.featureBuffer.append(range);

                    boolean rangeDetected = false;
                    for (int i = 0; i < msgLength; ++i) {
                        if (this.handleFrame((ChunkSink)null)) {
                            rangeDetected = true;
                        }
                    }

                    return rangeDetected;
                }
            } else {
                this.featureBuffer.append(frame);
                // lastIndex must be set before scanning so processChunk maps peak indices onto
                // this chunk.
                lastIndex = frame.getChunkNum();
                frame.fillFromConfig(this.frameBuffer);
                System.currentTimeMillis();
                detected = false;

                for(int i = 0; i < this.frameBuffer.length; ++i) {
                    this.analyzer.addSample(this.frameBuffer[i]);
                    // A positive result marks a detection and is passed on as the fill count.
                    int n = this.detector.indexOf(this.frameBuffer[i]);
                    if (n > 0) {
                        this.processChunk(i, n);
                        this.lastElapsed = System.currentTimeMillis() - taskTime;
                        detected = true;
                    }
                }
            }
        } else {
            // A null frame counts as one empty chunk but appends nothing to featureBuffer.
            lastIndex++;

            detected = false;

            for (int i = 0; i < this.frameBuffer.length; ++i) {
                this.analyzer.addSample(0.0D);
                int n = this.detector.indexOf(0.0D);
                if (n > 0) {
                    this.processChunk(i, n);
                    this.lastElapsed = System.currentTimeMillis() - taskTime;
                    detected = true;
                }
            }

        }

        // onResult fires at most once per call, even after several detections.
        if (detected) {
            this.listener.onResult(this.tracker.selectedReading());
        }

        return detected;
    }

    public void requestDump() {
        // Commands go through the queue, so they run on the detector thread in order with the
        // chunks before them.
        enqueue(new NoOpAnalyzer(NoOpAnalyzer.AnalyzerCommand.Dump));
    }

    public void requestFlush() {
        enqueue(new NoOpAnalyzer(NoOpAnalyzer.AnalyzerCommand.Flush));
    }

    public void stopThread() {
        // The interrupt wakes a blocked take; run then sees stopped and exits.
        stopped = true;
        try {
            interrupt();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
        }

    }

    /**
     * Gains one entry per detection in processChunk.
     */
    private final ArrayList checkpoints = new ArrayList();
    private final HeartRateProcessor tracker = new HeartRateProcessor();
    private int startIndex = -1;
    /**
     * While set, run polls without waiting and calls onIdle once when the queue is empty, then
     * clears the flag.
     */
    private volatile boolean draining = false;

    /**
     * Main detector loop: takes chunks from the queue, creates the analyzer on the
     * first one, fills gaps in chunk numbers with empty frames and handles each chunk.
     */
    @Override
    public void run() {
        while(!stopped) {
            ChunkSink frame;
            try {
                if (draining) {
                    ChunkSink peekFrame = (ChunkSink)pending.poll();
                    if (peekFrame != null) {
                        frame = peekFrame;
                    } else {
                        //quiescence
                        listener.onIdle();
                        draining = false;
                        continue;
                    }
                } else {
                    frame = (ChunkSink)pending.take();
                }

                if (lastIndex == -1) {
                    FeatureAnalyzer analyzer = createAnalyzerFeatures(detector, source, frame);
                    this.analyzer = analyzer;

                    listener.onStart(analyzer, tracker);
                    // Setting lastIndex one below the chunk number keeps the gap fill below from
                    // running for the first chunk.
                    lastIndex = frame.getChunkNum() - 1;
                }

                if (frame.getChunkNum() - lastIndex > 1) {
                    // Gap filling is capped at twice the detector minimum, e.g. lastIndex 10,
                    // chunk 15 and minimum 3 give min(4, 6) = 4 zero frames.
                    int dropped = Math.min(frame.getChunkNum() - lastIndex - 1, detector.getMinimum() + detector.getMinimum());

                    for(int i = 0; i < dropped; ++i) {
                        handleFrame((ChunkSink)null);
                    }
                }

                handleFrame(frame);
            } catch (InterruptedException ignored) {
            }
        }

        String text = String.format("Feature detector thread \"%s\" finished", this.getName());
        Log.d("ResearchStatus", text);
    }
}
