/*
 * Turns a stream of ECG samples and batches of beat-marker annotations into time-stamped onset,
 * offset and peak points per wave, segment and interval type, and answers heart-rate and RR-rhythm
 * queries over time windows. Callers push samples with addSample and pass each marker batch to
 * process. process updates a rough rate estimate, converts marker indices to buffer positions and,
 * once the buffer holds two windows, runs analyze. analyze stamps each marker with timeOffset,
 * files it under the types it opens, closes or peaks, feeds beats to the rhythm and wave-state
 * trackers, then advances timeOffset and discards the consumed samples. Queries build
 * RrIntervalFeature, ClassifiedPeakAnalysis or PeakAnalysis objects from the stored points on
 * demand, and a positive limit periodically trims each non-empty list to its last point.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import android.util.Log;
import android.util.Pair;

import ecg.qrs.BeatKind;
import ecg.qrs.DoubleBuffer;
import ecg.qrs.FeatureSummary;
import ecg.qrs.IndexedSummary;
import ecg.qrs.MutableDouble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FeatureAnalyzer {

    /**
     * Stored Arrays
     */
    private HashMap onsets;
    /**
     * Together with onsets and peaks, maps a FeatureType to an ArrayList of Point in insertion
     * order; the add helpers create a type's list on first use, and one Point is often shared by
     * several types.
     */
    private HashMap offsets;
    private HashMap peaks;
    private ArrayList states;
    private ArrayList averages;
    private ArrayList intervals;

    DoubleBuffer buffer;
    private ArrayList annotations;
    private RhythmDetector rhythmTracker;
    /**
     * Holds beat times in seconds, not durations: registerBeat stores a previous beat time when
     * the rhythm tracker reports a regular rhythm after the next beat.
     */
    private ArrayList rrIntervals;
    private FeatureAnalyzer2 currentState;
    /**
     * Seconds of signal already analyzed; analyze stamps points as this plus index / sampleRate
     * and then advances it by the batch length.
     */
    private double timeOffset = 0;
    private double trimOffset = 0;
    /**
     * Buffer limits;
     */
    private int bufferLimit;
    private int windowLength;
    private int sampleRate = 0;
    private boolean analyzed;
    private double limit;
    private double heartRate;
    private long lastBeatSample;
    private volatile boolean stopped;

    /**
     * Summed from process's countOfQRS arguments; analyze treats it as a sample count, converting
     * it to seconds and discarding that many samples.
     */
    int bufferedCount = 0;
    long windowMillis;

    private void addAverage(double position, double amplitude) {
        averages.add(new Pair<>(position, amplitude));
    }

    private void addInterval(double position, double amplitude) {
        intervals.add(new Sample(position, amplitude));
    }

    private void addOnset(FeatureType featureType, final Point point) {
        if (onsets.get(featureType) == null) {
            ArrayList peaks = new ArrayList<Point>();
            peaks.add(point);
            onsets.put(featureType, peaks);
        } else {
            ArrayList peaks = (ArrayList) onsets.get(featureType);
            peaks.add(point);
        }
    }

    private void addOffset(FeatureType featureType, final Point point) {
        if (offsets.get(featureType) == null) {
            ArrayList peaks = new ArrayList<Point>();
            peaks.add(point);
            offsets.put(featureType, peaks);
        } else {
            ArrayList offs = (ArrayList) offsets.get(featureType);
            offs.add(point);
        }
    }

    private void addPeak(FeatureType featureType, final Point point) {
        if (peaks.get(featureType) == null) {
            ArrayList peak = new ArrayList<Point>();
            peak.add(point);
            peaks.put(featureType, peak);
        } else {
            ArrayList peak = (ArrayList) peaks.get(featureType);
            peak.add(point);
        }
    }

    public void setTimeOffset(double timeOffset) {
        if (timeOffset >= 0.0) {
            this.timeOffset = timeOffset;
        }
    }

    /**
     * bufferLength is multiplied by samplesPerMillisecond, so it is read as milliseconds; e.g.
     * 1000 ms, reserve 100, 1 sample per ms and sampleRate 1000 give windowLength 1000, a
     * 2100-sample buffer, bufferLimit 2000 and windowMillis 1000.
     */
    public FeatureAnalyzer(int bufferLength, int bufferreserve, int samplesPerMillisecond, int sampleRate) {
        this.sampleRate = sampleRate;
        windowLength = bufferLength * samplesPerMillisecond;
        limit = 0;
        heartRate = 0;
        lastBeatSample = 0;
        analyzed = false;
        buffer = new DoubleBuffer(windowLength * 2 + bufferreserve * samplesPerMillisecond);
        bufferLimit = windowLength * 2;
        annotations = new ArrayList();
        intervals = new ArrayList();
        states = new ArrayList();
        rrIntervals = new ArrayList();
        rhythmTracker = new RhythmDetector();
        currentState = new FeatureAnalyzer2();
        onsets = new HashMap();
        offsets = new HashMap();
        peaks = new HashMap();
        averages = new ArrayList();
        windowMillis = windowLength * 1000L / this.sampleRate;
    }

    /**
     * With sampleRate 0 every derived size is 0, so bufferLimit 0 lets process call analyze on
     * each batch, which then returns at once.
     */
    public FeatureAnalyzer() {
        sampleRate = 0;
        windowLength = (int) (10 * sampleRate);
        limit = 0;
        heartRate = 0;
        lastBeatSample = 0;
        analyzed = false;
        buffer = new DoubleBuffer((int) (windowLength * 2.1f));
        bufferLimit = windowLength * 2;
        annotations = new ArrayList();
        intervals = new ArrayList();
        states = new ArrayList();
        rrIntervals = new ArrayList();
        rhythmTracker = new RhythmDetector();
        currentState = new FeatureAnalyzer2();
        onsets = new HashMap();
        offsets = new HashMap();
        peaks = new HashMap();
        averages = new ArrayList();
        windowMillis = windowLength * sampleRate;
    }

    /**
     * Processes the pending annotations: computes the TP spread, turns each marker into a Point at
     * an absolute time, files it in the maps, then advances timeOffset and drops the consumed
     * samples.
     */
    private void analyze() {
        if (sampleRate == 0) return;
        MutableDouble center = new MutableDouble(0);
        MutableDouble width = new MutableDouble(0);
        computeTpInterval(center, width);
        addInterval(center.getValue(), width.getValue());
        Point point;
        for (int i = 0; i < annotations.size(); ++i) {
            IndexedSummary annotation = (IndexedSummary) annotations.get(i);
            point = new Point();
            // With timeOffset 10, index 500 and sampleRate 250 the point lands at 12.0 s.
            point.time = timeOffset + ((double) annotation.index) / ((double) sampleRate);
            point.value = buffer.samples[annotation.index];
            point.rangeWidth = width.getValue();
            point.rangeCenter = center.getValue();
            if (annotation.value == BeatKind.QRS_ONSET) registerBeat(point.time);
            advanceWaveState(annotation.value, point.time);
            // One marker can close, open or peak several types: QRS_OFFSET ends the S wave and QRS
            // complex and starts the ST segment and ST interval, all with the same Point.
            switch (annotation.value) {
                case TWAVE_OFFSET:
                    addOffset(FeatureType.T_WAVE, point);
                    addOffset(FeatureType.ST_INT, point);
                    addOffset(FeatureType.QT_INT, point);
                    break;
                case QRS_OFFSET:
                    addOnset(FeatureType.ST_SEGM, point);
                    addOffset(FeatureType.S_WAVE, point);
                    addOnset(FeatureType.ST_INT, point);
                    addOffset(FeatureType.QRS_COMP, point);
                    break;
                case PWAVE_OFFSET:
                    addOnset(FeatureType.PQ_SEGM, point);
                    addOffset(FeatureType.P_WAVE, point);
                    break;
                case QRS_ONSET:
                    addOnset(FeatureType.Q_WAVE, point);
                    addOffset(FeatureType.PQ_INT, point);
                    addOnset(FeatureType.QT_INT, point);
                    addOffset(FeatureType.PQ_SEGM, point);
                    addOnset(FeatureType.QRS_COMP, point);
                    break;
                case TWAVE_ONSET:
                    addOnset(FeatureType.T_WAVE, point);
                    addOffset(FeatureType.ST_SEGM, point);
                    break;
                case SPEAK_SMALL:
                case SPEAK_BIG:
                    addOffset(FeatureType.R_WAVE, point);
                    addPeak(FeatureType.S_WAVE, point);
                    break;
                case TWAVE_PEAK:
                    addPeak(FeatureType.T_WAVE, point);
                    break;
                case QPEAK_BIG:
                case QPEAK_SMALL:
                    addPeak(FeatureType.Q_WAVE, point);
                    addOnset(FeatureType.R_WAVE, point);
                    break;
                case RPEAK_SMALL:
                case RPEAK_BIG:
                    addOffset(FeatureType.Q_WAVE, point);
                    addPeak(FeatureType.R_WAVE, point);
                    addPeak(FeatureType.RR_INT, point);
                    addOnset(FeatureType.S_WAVE, point);
                    addPeak(FeatureType.QRS_COMP, point);
                    break;
                case PWAVE_PEAK:
                    addPeak(FeatureType.P_WAVE, point);
                    break;
                case PWAVE_ONSET:
                    addOnset(FeatureType.P_WAVE, point);
                    addOnset(FeatureType.PQ_INT, point);
                    break;
            }
        }

        advanceWaveState(BeatKind.ECTOPIC, 0.0);
        // Batch length in seconds: 2500 buffered samples at 250 Hz give 10.0, and averages records
        // the start time before the advance together with that length.
        double stepValue = (((double) bufferedCount) / (double) sampleRate);
        addAverage(timeOffset, stepValue);
        timeOffset += stepValue;
        buffer.discard(bufferedCount);
        bufferedCount = 0;
        annotations.clear();
        analyzed = true;
    }

    /**
     * Feeds a QRS onset time to the rhythm tracker and, if it then reports a regular rhythm,
     * stores the tracker's previous beat time; a previous time of 0 or less is skipped.
     */
    private void registerBeat(double beatTime) {

        double prevTime = rhythmTracker.lastTime;
        rhythmTracker.addBeatTime(beatTime);

        if (rhythmTracker.isRegular) {
            if (prevTime <= 0.0)
                return;
            rrIntervals.add(prevTime);
        }
    }

    /**
     * On a warning the current tracker is archived in states and the marker replayed on a fresh
     * one; on an error the tracker is discarded and the marker retried on a fresh one, and if that
     * errors too the marker is dropped and a blank tracker kept.
     */
    private void advanceWaveState(BeatKind kind, double value) {
        currentState.addFeaturePoint(kind, value);
        if (currentState.hasWarning) {
            states.add(currentState);
            currentState = new FeatureAnalyzer2();
            currentState.addFeaturePoint(kind, value);
        }
        if (currentState.hasError) {
            currentState = new FeatureAnalyzer2();
            currentState.addFeaturePoint(kind, value);
            if (currentState.hasError)
                currentState = new FeatureAnalyzer2();
        }
    }

    /**
     * Estimates beats per minute from the R peaks of one incoming batch, summing each peak's
     * sample distance from the previous peak, which may come from an earlier batch via
     * lastBeatSample.
     */
    private void updateHeartRate(ArrayList annotations) {


        if (annotations.isEmpty()) return;

        int countQRS = 0;
        long totalLength = 0;

        for (int i = 0; i < annotations.size(); i++) {

            if (((IndexedSummary) annotations.get(i)).value == BeatKind.RPEAK_SMALL ||
                    ((IndexedSummary) annotations.get(i)).value == BeatKind.RPEAK_BIG) {
                // Mirrors the raw index against the buffer size, as process does: with 1000
                // samples, index 0 becomes 999.
                long sampleIndex = buffer.size() - ((IndexedSummary) annotations.get(i)).index - 1;

                totalLength += sampleIndex - lastBeatSample;
                ++countQRS;

                lastBeatSample = sampleIndex;
            }
        }

        if (countQRS != 0) {
            // e.g. 2 peaks over 400 samples at 250 Hz give 2 * 60 * 250 / 400 = 75.
            final double bps = (double) countQRS * 60.0 * ((double) sampleRate) / (double) totalLength;
            // Only values strictly between 40 and 200 are kept; a zero total gives Infinity and a
            // negative one a negative rate, both leaving heartRate unchanged.
            if (bps > 40.0 && bps < 200.0) heartRate = bps;
        }
    }

    /**
     * Covers the last windowTime seconds up to timeOffset; for RR_INT a start of 0 or less makes
     * RrIntervalFeature ignore the window and use every stored peak.
     */
    private AbstractFeature findFeature(FeatureType featureType, double windowTime) {
        return createFeature(featureType, timeOffset - windowTime, timeOffset);
    }

    /**
     * Builds a fresh analysis over the stored points for one type and range, returning null when
     * nothing is found there or the type has no case, such as OTHER, U_WAVE or TP_INT.
     */
    private AbstractFeature createFeature(FeatureType featureType, double startTime, double endTime) {
        AbstractFeature abstractWaveParameter = null;

        switch (featureType) {
            case P_WAVE:
            case Q_WAVE:
            case R_WAVE:
            case S_WAVE:
            case T_WAVE:
            case QRS_COMP:
                ArrayList arrayOfOnsets = onsets.containsKey(featureType) ? (ArrayList) onsets.get(featureType) : null;
                ArrayList arrayOfOffsets = offsets.containsKey(featureType) ? (ArrayList) offsets.get(featureType) : null;
                ArrayList arrayOfPeaks = peaks.containsKey(featureType) ? (ArrayList) peaks.get(featureType) : null;
                ClassifiedPeakAnalysis peakAnalysis = new ClassifiedPeakAnalysis(featureType, arrayOfOnsets, arrayOfOffsets, arrayOfPeaks, startTime, endTime);
                if (!peakAnalysis.isEmpty()) abstractWaveParameter = peakAnalysis;
                break;
            case RR_INT:
                // The stored list itself is passed, and RrIntervalFeature sorts it in place.
                ArrayList arrayOfPeaksRrInt = peaks.containsKey(featureType) ? (ArrayList) peaks.get(featureType) : null;
                RrIntervalFeature rrIntervalAnalysis = new RrIntervalFeature(featureType, arrayOfPeaksRrInt, startTime, endTime);
                if (!rrIntervalAnalysis.isEmpty()) abstractWaveParameter = rrIntervalAnalysis;
                break;
            case PQ_SEGM:
            case ST_SEGM:
            case PQ_INT:
            case ST_INT:
            case QT_INT:
                ArrayList arrayOfOnsetsInt = onsets.containsKey(featureType) ? (ArrayList) onsets.get(featureType) : null;
                ArrayList arrayOfOffsetsInt = offsets.containsKey(featureType) ? (ArrayList) offsets.get(featureType) : null;
                PeakAnalysis analysis = new PeakAnalysis(featureType, arrayOfOnsetsInt, arrayOfOffsetsInt, startTime, endTime);
                if (!analysis.isEmpty()) abstractWaveParameter = analysis;
                break;
        }


        return abstractWaveParameter;
    }

    /**
     * Measures spans from T-wave offsets to P-wave onsets in the pending annotations; center gets
     * their mean, width four times the larger deviation of the longest or shortest span from it.
     */
    private void computeTpInterval( MutableDouble center, MutableDouble width) {
        ArrayList offsets = new ArrayList<Point>();
        ArrayList onsets = new ArrayList<Point>();
        for (int i = 0; i < annotations.size(); ++i) {
            IndexedSummary annotation = (IndexedSummary) annotations.get(i);
            if (annotation.value == BeatKind.TWAVE_OFFSET) {
                Point point = new Point();
                point.time = (double) annotation.index / (double) sampleRate;
                point.value = buffer.samples[annotation.index];
                offsets.add(point);
            }
            if (annotation.value == BeatKind.PWAVE_ONSET) {
                Point point = new Point();
                point.time = (double) annotation.index / (double) sampleRate;
                point.value = buffer.samples[annotation.index];
                onsets.add(point);
            }
        }
        // Offsets fill the onset argument and onsets the offset argument, so spans start at a
        // T-wave end and finish at a P-wave start.
        PeakAnalysis arrayOfOnsetsInt = new PeakAnalysis(FeatureType.TP_INT, offsets, onsets, -1.0, -1.0);
        center.setValue(arrayOfOnsetsInt.getMeanInterval());
        // e.g. mean 0.5, longest 0.6, shortest 0.45: width = max(0.1, 0.05) * 4 = 0.4.
        width.setValue(Math.max(arrayOfOnsetsInt.getLongestInterval().level - center.getValue(), center.getValue() - arrayOfOnsetsInt.getShortestInterval().level) * 4);
    }

    private boolean hasNoEvents() {
        return onsets.isEmpty() && peaks.isEmpty() && offsets.isEmpty();
    }

    /**
     * Shrinks each onset, offset and peak list to its last-added point and clears the rest of the
     * analyzer, keeping stored history bounded; types with empty lists lose their entry.
     */
    private void keepLastEvents() {

        if (hasNoEvents())
            return;

        ArrayList onsetsArray = new ArrayList();
        ArrayList offsetsArray = new ArrayList();
        ArrayList peaksArray = new ArrayList();

        Iterator iterOnset = onsets.keySet().iterator();
        while (iterOnset.hasNext()) {
            FeatureType featureType = (FeatureType) iterOnset.next();
            ArrayList arrayOfOnsets = (ArrayList) onsets.get(featureType);
            if (arrayOfOnsets.isEmpty()) continue;
            onsetsArray.add(new Pair<FeatureType, Point>(featureType, (Point) arrayOfOnsets.get(arrayOfOnsets.size() - 1)));
        }

        Iterator iterOffsets = offsets.keySet().iterator();
        while (iterOffsets.hasNext()) {
            FeatureType featureType = (FeatureType) iterOffsets.next();
            ArrayList arrayOfOnsets = (ArrayList) offsets.get(featureType);
            if (arrayOfOnsets.isEmpty()) continue;
            offsetsArray.add(new Pair<FeatureType, Point>(featureType, (Point) arrayOfOnsets.get(arrayOfOnsets.size() - 1)));
        }

        Iterator iterPeaks = peaks.keySet().iterator();
        while (iterPeaks.hasNext()) {
            FeatureType featureType = (FeatureType) iterPeaks.next();
            ArrayList arrayOfOnsets = (ArrayList) peaks.get(featureType);
            if (arrayOfOnsets.isEmpty()) continue;
            peaksArray.add(new Pair<FeatureType, Point>(featureType, (Point) arrayOfOnsets.get(arrayOfOnsets.size() - 1)));
        }

        // reset zeroes timeOffset, so it is saved and restored; the buffer, annotations, states,
        // RR beat times and trackers stay cleared.
        double prevOffset = timeOffset;
        reset();
        timeOffset = prevOffset;
        for (int i = 0; i < onsetsArray.size(); ++i) {
            Pair<FeatureType, Point> pair = (Pair<FeatureType, Point>) onsetsArray.get(i);
            addOnset(pair.first, pair.second);
        }

        for (int i = 0; i < offsetsArray.size(); ++i) {
            Pair<FeatureType, Point> pair = (Pair<FeatureType, Point>) offsetsArray.get(i);
            addOffset(pair.first, pair.second);
        }

        for (int i = 0; i < peaksArray.size(); ++i) {
            Pair<FeatureType, Point> pair = (Pair<FeatureType, Point>) peaksArray.get(i);
            addPeak(pair.first, pair.second);
        }
    }

    /**
     * PUBLIC METHODS
     */
    public void setLimit(double limit) {
        if (limit >= 0.0) this.limit = limit;
    }

    /**
     * windowMillis is the window length in ms and is passed on as seconds after dividing by 1000.
     */
    public double getWindowHeartRate() {
        return getHeartRate((double) windowMillis / 1000.0);
    }

    /**
     * Converts the mean RR interval in the window to beats per minute, e.g. 0.8 s gives 75;
     * returns -1 when no peaks fall in the window or the mean is 0, as with fewer than two peaks
     * or every gap at least 2.5 s.
     */
    public double getHeartRate(double timeWindow) {
        RrIntervalFeature feature = (RrIntervalFeature) findFeature(FeatureType.RR_INT, timeWindow);

        if (feature != null) {
            double meanInterval = feature.getMeanInterval();
            if (Math.abs(meanInterval) != 0.0) {
                double value = 60.0 / meanInterval;
                return value;
            }
        }
        return -1.0;
    }

    /**
     * Leaves limit, stopped, bufferedCount and the size settings untouched.
     */
    public void reset() {
        onsets.clear();
        peaks.clear();
        offsets.clear();
        averages.clear();
        intervals.clear();
        buffer.clear();
        annotations.clear();
        states.clear();
        rrIntervals.clear();
        timeOffset = 0;
        trimOffset = 0;
        heartRate = 0;
        lastBeatSample = 0;
        currentState = new FeatureAnalyzer2();
        rhythmTracker = new RhythmDetector();
    }

    /**
     * Queues one annotation batch after an optional trim and runs analyze once the buffer reaches
     * bufferLimit; returns true only when analysis ran, and false without effect after stop.
     */
    public boolean process(ArrayList arrOfAnnotations, int countOfQRS) {
        if (stopped) return false;
        updateHeartRate(arrOfAnnotations);
        bufferedCount += countOfQRS;

        double value = (double) windowLength / (double) sampleRate;

        // Trims old events before adding new ones once the next window would pass the limit
        // counted from the previous trim.
        if (Math.abs(limit) > 0.0 && timeOffset > trimOffset && timeOffset - trimOffset + value > limit) {
            // e.g. with limit 60 and a 10 s window this fires once timeOffset exceeds trimOffset +
            // 50.
            keepLastEvents();
            trimOffset = timeOffset;
        }

        for (int i = 0; i < arrOfAnnotations.size(); ++i) {
            int newIndex = buffer.size() - ((IndexedSummary) arrOfAnnotations.get(i)).index - 1;
            IndexedSummary anotation = new IndexedSummary(newIndex, ((IndexedSummary) arrOfAnnotations.get(i)).value);
            annotations.add(anotation);
        }
        // The log reports the buffer and marker counts captured before analyze changes them.
        if (buffer.size() >= bufferLimit) {
            long timestamp = System.currentTimeMillis();
            final int bufferSize = buffer.size();
            final int featureSize = annotations.size();
            analyze();
            long time = System.currentTimeMillis() - timestamp;
            Log.d("analize", String.format("analyzed buffer size: %d, features: %d, in %d ms", bufferSize, featureSize, time));
            return true;
        }
        return false;
    }

    public void addSample(double value) {
        if (stopped) return;
        buffer.push(value);
        analyzed = false;
    }

    /**
     * Returns, for each stored beat time within [startTime, endTime] inclusive, how many samples
     * before timeOffset it lies.
     */
    public ArrayList getRrIntervalsBetween(double startTime, double endTime) {

        ArrayList list = new ArrayList();

        for (int i = 0; i < rrIntervals.size(); i += 1) {
            if ((double) rrIntervals.get(i) >= startTime && (double) rrIntervals.get(i) <= endTime) {

                // e.g. timeOffset 30.0, beat at 28.5 s, 250 Hz: 1.5 s becomes 375 samples,
                // truncated toward zero.
                double beatRRInterval = timeOffset - (double) rrIntervals.get(i);
                long numSample = (long) (beatRRInterval * (double) sampleRate);

                list.add(numSample);
            }
        }
        return list;
    }

    public int getSampleCount() {
        return buffer.size();
    }

    public int getBufferLimit() {
        return bufferLimit;
    }

    public FeatureSummary getRrResult(double start, double end) {

        RrIntervalFeature feature = (RrIntervalFeature) createFeature(FeatureType.RR_INT, start, end);
        ArrayList arrayList = getRrIntervalsBetween(start, end);

        // Bounds are passed in whole milliseconds, e.g. 12.5 s becomes 12500.
        FeatureSummary result = new FeatureSummary((int) (start * 1000f), (int)(end * 1000f), feature, arrayList);
        result.regular = isRhythmRegular(start, end);
        return result;
    }

    /**
     * Builds its own RR feature for the range; false when no peaks fall in it.
     */
    public boolean isRhythmRegular(double start, double end){
        RrIntervalFeature feature = (RrIntervalFeature) createFeature(FeatureType.RR_INT, start, end);
        return (feature != null) && feature.isConsistent();
    }


    /**
     * process and addSample become no-ops from then on; reset does not clear the flag.
     */
    public synchronized void stop() {
        stopped = true;
    }
}
