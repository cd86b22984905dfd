package ecg.qrs;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Detects QRS complexes in an ECG signal and outputs annotation marks.
 */
public class QrsDetector {

    private final double scale = 1.9;
    private final int length;
    private final double sampleRate;
    private int[][] markers;
    private int markerCount;
    private int[][] qrsIntervals;
    private int qrsCount;
    private double threshold;
    private final double minThreshold = 0.1F;
    private final double maxThreshold = 0.1F;
    private ArrayList excluded;
    private Config config;
    private final double[] buffer;
    private final SignalFilter filter;
    private final WaveletTransform transform;
    private final WaveletTransform2 decomposer;

    public QrsDetector(int length, double sampleRate) {
        this.threshold = 0.1D;
        this.length = length;
        this.sampleRate = sampleRate;
        this.excluded = new ArrayList();
        this.config = new Config();
        this.buffer = new double[length];
        this.filter = new SignalFilter(length, sampleRate);
        this.transform = new WaveletTransform(sampleRate);
        this.decomposer = new WaveletTransform2(length);
    }

    private boolean preprocess(double[] signal, double rate) {
        Subband subband = this.transform.acquire(this.length, Subband.WaveletType.GAUS1, 0.0D);
        double[] smoothed = subband.transform(signal, this.config.amplitudeScale, true, 0.0D, 0.0D, 0);
        Integer zero = 0;
        System.arraycopy(smoothed, 0, signal, 0, this.length);
        this.transform.release(subband);
        if (!this.decomposer.load(1, signal)) {
            return false;
        } else {
            int levels = (int)(Math.ceil(Math.log(rate / 23.0D) / Math.log(2.0D)) - 2.0D);
            this.decomposer.forwardLevels(levels);
            int[] offsets = this.decomposer.computeOffsets(levels, this.length);
            MutableInteger firstOffset = new MutableInteger(zero);
            MutableInteger secondOffset = new MutableInteger(zero);
            this.decomposer.computeOffsetValues(levels, this.length, firstOffset, secondOffset);
            int firstValue = firstOffset.getValue();
            int secondValue = secondOffset.getValue();
            double[] output = this.decomposer.getOutput();
            double[] details = this.decomposer.getOutput();
            int position = this.length - firstValue;

            int index;
            for(index = levels; index > 0; --index) {
                int window = (int)(rate * this.scale / Math.pow(this.scale, index));
                Denoising.denoise(details, offsets[levels - index], window, 0, false, position);
                position += offsets[levels - index];
            }

            for(index = 0; index < secondValue; ++index) {
                output[index] = 0.0D;
            }

            this.decomposer.inverseLevels(levels);
            System.arraycopy(output, 0, signal, 0, this.decomposer.getCurrentLength());

            for(index = this.length - (this.length - this.decomposer.getCurrentLength()); index < this.length; ++index) {
                signal[index] = 0.0D;
            }

            this.decomposer.clearState();
            return true;
        }
    }

    private void findExtremes(double[] values, int count, MutableInteger maxIndex, MutableInteger minIndex, double threshold, int offset) {
        MutableDouble min = new MutableDouble(0.0D);
        MutableDouble max = new MutableDouble(0.0D);
        Denoising.minMax(values, count, min, max, offset);
        double minValue = min.getValue();
        double maxValue = max.getValue();
        int notFound = -1;
        maxIndex.setValue(notFound);
        minIndex.setValue(notFound);
        if (!(maxValue < 0.0D) && !(maxValue == values[offset]) && !(maxValue == values[count + offset - 1]) && !(maxValue < threshold)) {
            for(int index = offset + 1; index < count + offset - 1; ++index) {
                if (values[index] == maxValue) {
                    maxIndex.setValue(index - offset);
                    break;
                }
            }
        }

        if (!(minValue > 0.0D) && !(minValue == values[offset]) && !(minValue == values[count + offset - 1]) && !(-minValue < threshold)) {
            for(int index = offset + 1; index < count + offset - 1; ++index) {
                if (values[index] == minValue) {
                    minIndex.setValue(index - offset);
                    break;
                }
            }

        }
    }

    private int findCrossing(double[] values, int count, int offset) {
        MutableDouble min = new MutableDouble(0.0D);
        MutableDouble max = new MutableDouble(0.0D);
        Denoising.minMax(values, count, min, max, offset);
        double minValue = min.getValue();
        double maxValue = max.getValue();
        int index = offset;

        int maxPosition;
        for(maxPosition = -1; index < offset + count; ++index) {
            if (values[index] == maxValue) {
                maxPosition = index - offset;
                break;
            }
        }

        index = offset;

        int minPosition;
        for(minPosition = -1; index < offset + count; ++index) {
            if (values[index] == minValue) {
                minPosition = index - offset;
                break;
            }
        }

        if (minPosition != -1 && maxPosition != -1) {
            int middle = count / 2;
            return Math.abs(maxPosition - middle) < Math.abs(minPosition - middle) ? maxPosition : minPosition;
        } else {
            return -1;
        }
    }

    private int findPositivePeak(double[] values, int count, double threshold, int offset) {
        MutableDouble min = new MutableDouble(0.0D);
        MutableDouble max = new MutableDouble(0.0D);
        Denoising.minMax(values, count, min, max, offset);
        double minValue = min.getValue();
        max.getValue();
        if (!(minValue > 0.0D) && !(minValue == values[offset]) && !(minValue == values[count + offset - 1]) && !(Math.abs(minValue - values[offset]) < threshold)) {
            for(int index = offset + 1; index < count + offset - 1; ++index) {
                if (values[index] == minValue) {
                    return index - offset;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    private int findNegativePeak(double[] values, int count, double threshold, int offset) {
        MutableDouble min = new MutableDouble(0.0D);
        MutableDouble max = new MutableDouble(0.0D);
        Denoising.minMax(values, count, min, max, offset);
        min.getValue();
        double maxValue = max.getValue();
        if (!(maxValue < 0.0D) && !(maxValue == values[offset]) && !(maxValue == values[count + offset - 1]) && !(Math.abs(maxValue - values[offset]) < threshold)) {
            for(int index = offset + 1; index < count + offset - 1; ++index) {
                if (values[index] == maxValue) {
                    return index - offset;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    private int findLeadingPeak(double[] values, int count, double threshold, int offset) {
        MutableDouble min = new MutableDouble(0.0D);
        MutableDouble max = new MutableDouble(0.0D);
        Denoising.minMax(values, count, min, max, offset);
        double minValue = min.getValue();
        max.getValue();
        if (!(minValue > 0.0D) && !(minValue == values[offset]) && !(minValue == values[count + offset - 1]) && !(Math.abs(minValue - values[count + offset - 1]) < threshold)) {
            for(int index = offset + 1; index < count + offset - 1; ++index) {
                if (values[index] == minValue) {
                    return index - offset;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    private boolean hasNonZero(double[] values, int count, int offset) {
        for(int index = offset; index < offset + count; ++index) {
            if (Double.compare(values[index], 0.0D) != 0) {
                return true;
            }
        }

        return false;
    }

    private void suppressSmall(double[] values, int count, double rate, double windowSeconds, double limit) {
        int window = (int)(rate * windowSeconds);

        for(int index = 0; index < count; ++index) {
            if (Double.compare(values[index], 0.0D) != 0) {
                double peak = 0.0D;

                for(int inner = index; inner < count && inner <= index + window; ++inner) {
                    if (Math.abs(values[inner]) > peak) {
                        peak = Math.abs(values[inner]);
                    }
                }

                if (peak <= limit) {
                    for(int inner = index; inner < count && inner <= index + window; ++inner) {
                        values[inner] = 0.0D;
                    }
                }

                index = Math.min(count - 1, index + window);
            }
        }

    }

    public int getMarkerCount() {
        return this.markerCount;
    }

    int[][] buildMarkers(double[] signal, int[][] intervals, int count) {
        ArrayList pWaves = new ArrayList();
        ArrayList tWaves = new ArrayList();
        Integer zero = 0;
        int excludedIndex = 0;
        int tWaveCount = 0;
        int pWaveCount = 0;
        int startPeak = -1;
        int endPeak = -1;
        int lastBeat = count - 1;

        for(int beat = 0; beat < lastBeat; ++beat) {
            int onsetRow = beat * 2;
            int endRow = onsetRow + 1;
            int nextRow = onsetRow + 2;
            int qrsEnd = intervals[endRow][0];
            int searchLength = intervals[nextRow][0] - qrsEnd;

            // beats around an excluded position get no wave marks
            boolean skipped = false;
            for(int scan = excludedIndex; scan < this.excluded.size(); ++scan) {
                if ((Integer)this.excluded.get(scan) > intervals[endRow][0] && (Integer)this.excluded.get(scan) < intervals[nextRow][0]) {
                    pWaves.add(zero);
                    pWaves.add(zero);
                    pWaves.add(zero);
                    tWaves.add(zero);
                    tWaves.add(zero);
                    tWaves.add(zero);
                    ++excludedIndex;
                    skipped = true;
                    break;
                }
            }

            if (!skipped) {
                double span = (double)(intervals[nextRow][0] - intervals[onsetRow][0]);
                double heartRate = 60.0D / (span / this.sampleRate);
                if (heartRate < (double)this.config.minRr || heartRate > (double)(this.config.maxRr - 20)) {
                    pWaves.add(zero);
                    pWaves.add(zero);
                    pWaves.add(zero);
                    tWaves.add(zero);
                    tWaves.add(zero);
                    tWaves.add(zero);
                    continue;
                }

                double qrsWidth = (double)(intervals[endRow][0] - intervals[onsetRow][0]);
                if (!(this.sampleRate * this.config.maxOffset - qrsWidth > (double)searchLength)) {
                    searchLength = (int)(this.sampleRate * this.config.maxOffset - qrsWidth);
                }

                Subband subband;
                if (this.config.thresholdMode == QrsDetector.ThresholdMode.BIPHASE) {
                    subband = this.transform.acquire(searchLength, Subband.WaveletType.GAUS, 0.0D);
                } else {
                    subband = this.transform.acquire(searchLength, Subband.WaveletType.GAUS1, 0.0D);
                }

                double[] filtered = subband.transform(signal, this.config.filterOrder, true, 0.0D, 0.0D, qrsEnd);
                MutableDouble min = new MutableDouble(0.0D);
                MutableDouble max = new MutableDouble(0.0D);
                Denoising.minMax(filtered, searchLength, min, max, 0);
                double minValue = min.getValue();
                double maxValue = max.getValue();

                for(int index = 0; index < searchLength; ++index) {
                    if (Double.compare(filtered[index], minValue) == 0) {
                        startPeak = index + qrsEnd;
                    }

                    if (Double.compare(filtered[index], maxValue) == 0) {
                        endPeak = index + qrsEnd;
                    }
                }

                int tEnd;
                if (startPeak > endPeak) {
                    tEnd = startPeak;
                    startPeak = endPeak;
                } else {
                    tEnd = endPeak;
                }

                int offset = startPeak - qrsEnd;
                double startValue = filtered[offset];
                boolean found = startValue < 0.0D && filtered[tEnd - qrsEnd] > 0.0D || startValue > 0.0D && filtered[tEnd - qrsEnd] < 0.0D;
                if (found) {
                    if ((double)(tEnd - startPeak) >= 0.09D * this.sampleRate) {
                        int onset = intervals[onsetRow][0];
                        found = (double)(tEnd - onset) >= this.config.minOffset * this.sampleRate && (double)(tEnd - onset) <= this.config.maxOffset * this.sampleRate;
                    } else {
                        found = false;
                    }
                }

                if (found) {
                    boolean positive = startValue > 0.0D;
                    int crossing = -1;

                    for(; offset < tEnd - qrsEnd; ++offset) {
                        if (positive ? !(filtered[offset] > 0.0D) : !(filtered[offset] < 0.0D)) {
                            crossing = offset + qrsEnd;
                            break;
                        }
                    }

                    int right = tEnd - crossing;
                    int left = crossing - startPeak;
                    double ratio;
                    if (right < left) {
                        ratio = (double)right / (double)left;
                    } else {
                        ratio = (double)left / (double)right;
                    }

                    if (ratio < 0.4D) {
                        found = false;
                        tWaves.add(zero);
                        tWaves.add(zero);
                        tWaves.add(zero);
                    } else {
                        int tWidth = tEnd - startPeak;
                        int center = this.findCrossing(signal, tWidth, startPeak);
                        if (center != -1) {
                            int candidate = center + startPeak;
                            int half = tWidth / 2;
                            if (Math.abs(candidate - startPeak - half) < Math.abs(left - half)) {
                                crossing = candidate;
                            }
                        }

                        ++tWaveCount;
                        tWaves.add(startPeak);
                        tWaves.add(crossing);
                        tWaves.add(tEnd);
                    }
                } else {
                    tWaves.add(zero);
                    tWaves.add(zero);
                    tWaves.add(zero);
                }

                this.transform.release(subband);
                int nextOnset = intervals[nextRow][0];
                int qrsEndPosition = intervals[endRow][0];
                int pLength = nextOnset - qrsEndPosition;
                if (this.sampleRate * this.config.maxWidth < (double)pLength) {
                    pLength = (int)(this.config.maxWidth * this.sampleRate);
                }

                if (found && tEnd > nextOnset - pLength - (int)(this.sampleRate * 0.04D)) {
                    pLength -= tEnd - (nextOnset - pLength - (int)(0.04D * this.sampleRate));
                }

                int pShift = nextOnset - qrsEndPosition - pLength;
                if ((double)pLength <= this.sampleRate * 0.03D) {
                    pWaves.add(zero);
                    pWaves.add(zero);
                    pWaves.add(zero);
                    endPeak = tEnd;
                } else {
                    Subband pSubband = this.transform.acquire(pLength, Subband.WaveletType.GAUS1, 0.0D);
                    double[] pFiltered = pSubband.transform(signal, this.config.searchWindow, true, 0.0D, 0.0D, qrsEnd + pShift);
                    MutableDouble pMin = new MutableDouble(0.0D);
                    MutableDouble pMax = new MutableDouble(0.0D);
                    Denoising.minMax(pFiltered, pLength, pMin, pMax, 0);
                    double pMinValue = pMin.getValue();
                    double pMaxValue = pMax.getValue();
                    int pStart = -1;
                    int pEnd = -1;

                    for(int index = 0; index < pLength; ++index) {
                        if (pFiltered[index] == pMinValue) {
                            pStart = index + qrsEnd + pShift;
                        }

                        if (pFiltered[index] == pMaxValue) {
                            pEnd = index + qrsEnd + pShift;
                        }
                    }

                    if (pStart > pEnd) {
                        int swap = pEnd;
                        pEnd = pStart;
                        pStart = swap;
                    }

                    int pOffset = pStart - qrsEnd - pShift;
                    double pStartValue = pFiltered[pOffset];
                    boolean pFound = pStartValue < 0.0D && pFiltered[pEnd - qrsEnd - pShift] > 0.0D || pStartValue > 0.0D && pFiltered[pEnd - qrsEnd - pShift] < 0.0D;
                    if (pFound) {
                        double pWidth = (double)(pEnd - pStart);
                        if (pWidth >= 0.03D * this.sampleRate && pWidth <= 0.15D * this.sampleRate) {
                            int onset = intervals[nextRow][0];
                            pFound = (double)(onset - pStart) >= this.config.minWidth * this.sampleRate && (double)(onset - pStart) <= this.config.maxWidth * this.sampleRate;
                        } else {
                            pFound = false;
                        }
                    }

                    if (pFound) {
                        boolean positive = pStartValue > 0.0D;
                        int pCrossing = -1;

                        for(; pOffset < pEnd - qrsEnd - pShift; ++pOffset) {
                            if (positive ? !(pFiltered[pOffset] > 0.0D) : !(pFiltered[pOffset] < 0.0D)) {
                                pCrossing = pOffset + qrsEnd + pShift;
                                break;
                            }
                        }

                        int right = pEnd - pCrossing;
                        int left = pCrossing - pStart;
                        double ratio;
                        if (right < left) {
                            ratio = (double)right / (double)left;
                        } else {
                            ratio = (double)left / (double)right;
                        }

                        if (ratio < 0.4000000059604645D) {
                            pWaves.add(zero);
                            pWaves.add(zero);
                            pWaves.add(zero);
                        } else {
                            ++pWaveCount;
                            pWaves.add(pStart);
                            pWaves.add(pCrossing);
                            pWaves.add(pEnd);
                        }
                    } else {
                        pWaves.add(zero);
                        pWaves.add(zero);
                        pWaves.add(zero);
                    }

                    this.transform.release(pSubband);
                    endPeak = tEnd;
                }
            }
        }

        ArrayList extraPositions = new ArrayList();
        ArrayList extraCodes = new ArrayList();

        for(int row = 0; row < count; ++row) {
            for(int column = 0; column < 3; ++column) {
                extraPositions.add(zero);
                extraCodes.add(Character.valueOf(' '));
            }
        }

        System.arraycopy(signal, 0, this.buffer, 0, this.length);
        this.filter.loadSignal(this.buffer, true);
        int extraCount = 0;
        if (this.filter.extract()) {
            Integer missing = -1;
            MutableInteger maxHolder = new MutableInteger(missing);
            MutableInteger minHolder = new MutableInteger(missing);

            for(int beat = 0; beat < count; ++beat) {
                int onsetRow = beat * 2;
                int start = intervals[onsetRow][0];
                int endRow = onsetRow + 1;
                int width = intervals[endRow][0] - start + 1;
                this.findExtremes(this.buffer, width, maxHolder, minHolder, this.config.lowCutoff, start);
                int rWave = maxHolder.getValue();
                int sWave = minHolder.getValue();
                if (rWave != -1) {
                    rWave += start;
                }

                if (sWave != -1) {
                    sWave += start;
                }

                int qWave;
                if (rWave != -1 && sWave != -1) {
                    if (sWave >= rWave) {
                        int found = this.findPositivePeak(this.buffer, rWave - start + 1, 0.05D, start);
                        qWave = found;
                        if (found != -1) {
                            qWave = found + start;
                        }
                    } else if (!(this.buffer[rWave] > -this.buffer[sWave])) {
                        qWave = -1;
                    } else {
                        int found = this.findLeadingPeak(this.buffer, intervals[endRow][0] - rWave + 1, 0.05D, rWave);
                        qWave = sWave;
                        if (found == -1) {
                            sWave = found;
                        } else {
                            sWave = found + rWave;
                        }
                    }
                } else if (sWave != -1) {
                    int found = this.findNegativePeak(this.buffer, sWave - start + 1, 0.05D, start);
                    rWave = found;
                    if (found != -1) {
                        rWave = found + start;
                    }

                    qWave = -1;
                } else if (rWave == -1) {
                    qWave = -1;
                } else {
                    int found = this.findPositivePeak(this.buffer, rWave - start + 1, 0.05D, start);
                    sWave = found;
                    if (found != -1) {
                        sWave = found + start;
                    }

                    int trailing = this.findLeadingPeak(this.buffer, intervals[endRow][0] - rWave + 1, 0.05D, rWave);
                    qWave = sWave;
                    if (trailing == -1) {
                        sWave = trailing;
                    } else {
                        sWave = trailing + rWave;
                    }
                }

                if (rWave == -1 && sWave == -1) {
                    intervals[onsetRow][1] = 16;
                    if (beat != 0 && (Integer)pWaves.get((beat - 1) * 3) != 0) {
                        --pWaveCount;
                        pWaves.set((beat - 1) * 3, zero);
                        pWaves.set((beat - 1) * 3 + 1, zero);
                        pWaves.set((beat - 1) * 3 + 2, zero);
                    }

                    if (beat != lastBeat && (Integer)tWaves.get(beat * 3) != 0) {
                        --tWaveCount;
                        tWaves.set(beat * 3, zero);
                        tWaves.set(beat * 3 + 1, zero);
                        tWaves.set(beat * 3 + 2, zero);
                    }
                }

                if (qWave != -1) {
                    ++extraCount;
                    extraPositions.set(beat * 3 + 0, qWave);
                    if (Math.abs(this.buffer[qWave]) > 0.5D) {
                        extraCodes.set(beat * 3 + 0, '\u0011');
                    } else {
                        extraCodes.set(beat * 3 + 0, '\u000f');
                    }
                }

                if (rWave != -1) {
                    ++extraCount;
                    extraPositions.set(beat * 3 + 1, rWave);
                    if (Math.abs(this.buffer[rWave]) > 0.5D) {
                        extraCodes.set(beat * 3 + 1, '0');
                    } else {
                        extraCodes.set(beat * 3 + 1, '/');
                    }
                }

                if (sWave != -1) {
                    ++extraCount;
                    extraPositions.set(beat * 3 + 2, sWave);
                    if (Math.abs(this.buffer[sWave]) > 0.5D) {
                        extraCodes.set(beat * 3 + 2, '2');
                    } else {
                        extraCodes.set(beat * 3 + 2, '1');
                    }
                }
            }
        }

        this.markerCount = pWaveCount * 3 + count * 2 + extraCount + tWaveCount * 3 + this.excluded.size();
        if (this.markerCount > count) {
            int[] dimensions = new int[2];
            dimensions[1] = 3;
            dimensions[0] = this.markerCount;
            this.markers = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
            int row = 0;
            int out = 0;
            int excludedPosition = 0;

            for(int group = 0; group < tWaves.size(); row += 2) {
                this.markers[out][0] = intervals[row + 0][0];
                this.markers[out][1] = intervals[row + 0][1];
                this.markers[out][2] = intervals[row + 0][2];
                ++out;
                if ((Integer)extraPositions.get(group) != 0) {
                    this.markers[out][0] = (Integer)extraPositions.get(group);
                    this.markers[out][1] = ((Character)extraCodes.get(group)).charValue();
                    this.markers[out][2] = -1;
                    ++out;
                }

                if ((Integer)extraPositions.get(group + 1) != 0) {
                    this.markers[out][0] = (Integer)extraPositions.get(group + 1);
                    this.markers[out][1] = ((Character)extraCodes.get(group + 1)).charValue();
                    this.markers[out][2] = -1;
                    ++out;
                }

                if ((Integer)extraPositions.get(group + 2) != 0) {
                    this.markers[out][0] = (Integer)extraPositions.get(group + 2);
                    this.markers[out][1] = ((Character)extraCodes.get(group + 2)).charValue();
                    this.markers[out][2] = -1;
                    ++out;
                }

                this.markers[out][0] = intervals[row + 1][0];
                this.markers[out][1] = intervals[row + 1][1];
                this.markers[out][2] = intervals[row + 1][2];
                ++out;
                if ((Integer)tWaves.get(group) != 0) {
                    this.markers[out][0] = (Integer)tWaves.get(group);
                    this.markers[out][1] = 44;
                    this.markers[out][2] = -1;
                    ++out;
                    this.markers[out][0] = (Integer)tWaves.get(group + 1);
                    this.markers[out][1] = 27;
                    this.markers[out][2] = -1;
                    ++out;
                    this.markers[out][0] = (Integer)tWaves.get(group + 2);
                    this.markers[out][1] = 45;
                    this.markers[out][2] = -1;
                    ++out;
                }

                if ((Integer)pWaves.get(group) != 0) {
                    this.markers[out][0] = (Integer)pWaves.get(group);
                    this.markers[out][1] = 42;
                    this.markers[out][2] = -1;
                    ++out;
                    this.markers[out][0] = (Integer)pWaves.get(group + 1);
                    this.markers[out][1] = 24;
                    this.markers[out][2] = -1;
                    ++out;
                    this.markers[out][0] = (Integer)pWaves.get(group + 2);
                    this.markers[out][1] = 43;
                    this.markers[out][2] = -1;
                    ++out;
                }

                if ((Integer)tWaves.get(group) == 0 && (Integer)pWaves.get(group) == 0) {
                    for(int scan = excludedPosition; scan < this.excluded.size(); ++scan) {
                        if ((Integer)this.excluded.get(scan) > intervals[row + 1][0] && (Integer)this.excluded.get(scan) < intervals[row + 2][0]) {
                            this.markers[out][0] = (Integer)this.excluded.get(scan);
                            this.markers[out][1] = 14;
                            this.markers[out][2] = -1;
                            ++out;
                            ++excludedPosition;
                            break;
                        }
                    }
                }

                group += 3;
            }

            int lastGroup = lastBeat * 3;
            this.markers[out][0] = intervals[row + 0][0];
            this.markers[out][1] = intervals[row + 0][1];
            this.markers[out][2] = intervals[row + 0][2];
            ++out;
            if ((Integer)extraPositions.get(lastGroup) != 0) {
                this.markers[out][0] = (Integer)extraPositions.get(lastGroup);
                this.markers[out][1] = ((Character)extraCodes.get(lastGroup)).charValue();
                this.markers[out][2] = -1;
                ++out;
            }

            if ((Integer)extraPositions.get(lastGroup + 1) != 0) {
                this.markers[out][0] = (Integer)extraPositions.get(lastGroup + 1);
                this.markers[out][1] = ((Character)extraCodes.get(lastGroup + 1)).charValue();
                this.markers[out][2] = -1;
                ++out;
            }

            if ((Integer)extraPositions.get(lastGroup + 2) != 0) {
                this.markers[out][0] = (Integer)extraPositions.get(lastGroup + 2);
                this.markers[out][1] = ((Character)extraCodes.get(lastGroup + 2)).charValue();
                this.markers[out][2] = -1;
                ++out;
            }

            this.markers[out][0] = intervals[row + 1][0];
            this.markers[out][1] = intervals[row + 1][1];
            this.markers[out][2] = intervals[row + 1][2];
            ++out;
            if (excludedPosition < this.excluded.size()) {
                if ((Integer)this.excluded.get(excludedPosition) > intervals[row + 1][0]) {
                    this.markers[out][0] = (Integer)this.excluded.get(excludedPosition);
                    this.markers[out][1] = 14;
                    this.markers[out][2] = -1;
                }
            }

            return this.markers;
        } else {
            return null;
        }
    }

    public int[][] detectBeats(double[] signal) {
        System.arraycopy(signal, 0, this.buffer, 0, this.length);
        if (!this.preprocess(this.buffer, this.sampleRate)) {
            return null;
        } else {
            this.suppressSmall(this.buffer, this.length, this.sampleRate, 0.12D, this.threshold);
            double gap = 60.0D / (double)this.config.maxRr - this.config.windowSeconds;
            if ((int)(this.sampleRate * gap) <= 0) {
                gap = 0.1D;
                this.config.maxRr = (int)(60.0D / (this.config.windowSeconds + 0.1D));
            }

            ArrayList boundaries = new ArrayList();

            int position;
            for(position = 0; position < this.buffer.length && Double.compare(this.buffer[position], 0.0D) != 0; position += (int)(this.sampleRate * this.minThreshold)) {
            }

            while(position < this.buffer.length && this.buffer[position] == 0.0D) {
                ++position;
            }

            boundaries.add(position - 1);
            this.excluded.clear();
            int resumeIndex = 0;

            while(position < this.length) {
                position += (int)(this.config.windowSeconds * this.sampleRate);
                if (position >= this.length) {
                    position = this.length - 1;
                }

                if ((int)(this.sampleRate * gap) + position >= this.length) {
                    boundaries.remove(boundaries.size() - 1);
                    break;
                }

                if (this.hasNonZero(this.buffer, (int)(this.sampleRate * gap), position)) {
                    if (resumeIndex != boundaries.size() - 1) {
                        this.excluded.add((Integer)boundaries.get(boundaries.size() - 1));
                    }

                    boundaries.remove(boundaries.size() - 1);
                    resumeIndex = boundaries.size();

                    do {
                        position += (int)(gap * this.sampleRate);
                        if (position >= this.length - (int)(this.sampleRate * gap)) {
                            break;
                        }
                    } while(this.hasNonZero(this.buffer, (int)(this.sampleRate * gap), position));

                    if (position >= this.length - (int)(this.sampleRate * gap)) {
                        break;
                    }

                    do {
                        if (this.buffer[position] != 0.0D) {
                            break;
                        }

                        ++position;
                    } while(position < this.length);

                    if (position >= this.length) {
                        break;
                    }

                    boundaries.add(position - 1);
                } else {
                    int back;
                    for(back = 0; this.buffer[position - back] == 0.0D; ++back) {
                    }

                    if ((double)(position + 1 - back - (Integer)boundaries.get(boundaries.size() - 1)) > this.config.windowFraction * this.sampleRate) {
                        boundaries.add(position + 2 - back);
                    } else {
                        boundaries.remove(boundaries.size() - 1);
                    }

                    position += (int)(gap * this.sampleRate);
                    if (this.length - position < (int)(this.sampleRate * this.minThreshold)) {
                        break;
                    }

                    while(this.buffer[position] == 0.0D && this.length - position >= (int)(this.sampleRate * this.minThreshold)) {
                        ++position;
                    }

                    if (this.length - position < (int)(this.sampleRate * this.minThreshold)) {
                        break;
                    }

                    boundaries.add(position - 1);
                }

                ++position;
            }

            this.qrsCount = boundaries.size() / 2;
            if (this.qrsCount > 0) {
                int[] dimensions = new int[2];
                dimensions[1] = 3;
                dimensions[0] = this.qrsCount * 2;
                this.qrsIntervals = (int[][]) Array.newInstance(Integer.TYPE, dimensions);

                for(position = 0; position < this.qrsCount * 2; ++position) {
                    this.qrsIntervals[position][0] = (Integer)boundaries.get(position);
                    if (position % 2 == 0) {
                        this.qrsIntervals[position][1] = 1;
                    } else {
                        this.qrsIntervals[position][1] = 40;
                    }

                    this.qrsIntervals[position][2] = -1;
                }

                return this.qrsIntervals;
            } else {
                return null;
            }
        }
    }

    public int getQrsCount() {
        return this.qrsCount;
    }

    public QrsDetector(double threshold, int length, double sampleRate) {
        this.threshold = threshold;
        this.length = length;
        this.sampleRate = sampleRate;
        this.excluded = new ArrayList();
        this.config = new Config();
        this.buffer = new double[length];
        this.filter = new SignalFilter(length, sampleRate);
        this.transform = new WaveletTransform(sampleRate);
        this.decomposer = new WaveletTransform2(length);
    }

    public enum WaveletKind {
        INTER1,
        BIOR13
    }

    public enum ThresholdMode {
        NORMAL,
        BIPHASE
    }

    class Config {
        public int minRr = 40;
        public int maxRr = 200;
        public double windowFraction = 0.04D;
        public double windowSeconds = 0.2D;
        public double amplitudeScale = 13.0D;
        public WaveletKind waveletKind;
        public double lowCutoff;
        public double minWidth;
        public double maxWidth;
        public double minOffset;
        public double maxOffset;
        public double searchWindow;
        public double filterOrder;
        public ThresholdMode thresholdMode;

        public Config() {
            this.waveletKind = WaveletKind.INTER1;
            this.lowCutoff = 0.17D;
            this.minWidth = 0.07D;
            this.maxWidth = 0.2D;
            this.minOffset = 0.21D;
            this.maxOffset = 0.48D;
            this.searchWindow = 9.0D;
            this.filterOrder = 3.0D;
            this.thresholdMode = ThresholdMode.NORMAL;
        }
    }
}
