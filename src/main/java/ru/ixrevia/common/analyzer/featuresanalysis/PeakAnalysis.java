/*
 * Stores one entry per matched pair in three parallel lists that share an index: the first peak's
 * time and the lag to its partner, the two peak values, and the first peak's normal range. The
 * constructor sorts both lists, optionally clips them to a time range and runs matchPeaks once.
 * Every query method then reads only those lists. matchCount also counts missing beats inferred
 * from long gaps between matches.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Сопоставляет пики двух наборов: для каждого пика первого набора ищет пик второго набора
 * в окне, размер которого задаётся типом признака, и подсчитывает несоответствия.
 * Для найденных пар сохраняет интервалы, амплитуды и диапазоны нормы.
 */
public class PeakAnalysis extends AbstractFeature {
    protected Integer matchCount = 0;
    /**
     * Per match, time is the first peak's time and level is the lag to its partner, which is never
     * negative.
     */
    protected ArrayList<FeaturePoint> intervals = new ArrayList<>();
    protected ArrayList<AmplitudePair> amplitudes = new ArrayList<>();
    /**
     * Per match, position holds the first peak's rangeCenter and amplitude holds its rangeWidth;
     * countDeviations reads both.
     */
    protected ArrayList<Sample> ranges = new ArrayList<>();

    /**
     * @params {@param firstPeaks} and {@param secondPeaks} are arrays of peaks - travel across
     * it and define corresponding search interval for peaks of the second array. Both arrays
     * are sorted by time here.
     */
    public PeakAnalysis(FeatureType featureType, ArrayList<Point> firstPeaks, ArrayList<Point> secondPeaks,
                        double rangeStart, double rangeEnd) {
        super(featureType);
        int startIdx1 = 0, endIdx1 = firstPeaks.size() - 1;
        int startIdx2 = 0, endIdx2 = secondPeaks.size() - 1;
        // Returns before sorting, leaving every list empty and matchCount at 0.
        if (firstPeaks.isEmpty() || secondPeaks.isEmpty()) {
            return;
        }

        // Sorting is done in place, so the caller's lists are reordered.
        Collections.sort(firstPeaks, new PointComparator());
        Collections.sort(secondPeaks, new PointComparator());
        // A range is applied only when both ends are positive and ordered; otherwise all peaks
        // take part.
        if (rangeStart > 0 && rangeEnd > 0 && rangeEnd > rangeStart) {
            // Each index pair marks the first peak at or after rangeStart and the last peak at or
            // before rangeEnd. A start above its end means no peak of that list lies in the range.
            for (startIdx1 = 0; startIdx1 < firstPeaks.size(); startIdx1++) {
                if (firstPeaks.get(startIdx1).time >= rangeStart) {
                    break;
                }
            }
            for (endIdx1 = firstPeaks.size() - 1; endIdx1 >= 0; endIdx1--) {
                if (firstPeaks.get(endIdx1).time <= rangeEnd) {
                    break;
                }
            }
            for (startIdx2 = 0; startIdx2 < secondPeaks.size(); startIdx2++) {
                if (secondPeaks.get(startIdx2).time >= rangeStart) {
                    break;
                }
            }
            for (endIdx2 = secondPeaks.size() - 1; endIdx2 >= 0; endIdx2--) {
                if (secondPeaks.get(endIdx2).time <= rangeEnd) {
                    break;
                }
            }
            if (startIdx1 > endIdx1 || startIdx2 > endIdx2) {
                return;
            }
            matchPeaks(firstPeaks, startIdx1, endIdx1, secondPeaks, startIdx2, endIdx2);
            return;
        } else {
            matchPeaks(firstPeaks, startIdx1, endIdx1, secondPeaks, startIdx2, endIdx2);
        }
    }

    private void matchPeaks(ArrayList<Point> firstPeaks, int startIdx1, int endIdx1,
                            ArrayList<Point> secondPeaks, int startIdx2, int endIdx2) {
        // Recomputed from zero on every call.
        matchCount = 0;
        if (firstPeaks.isEmpty() || secondPeaks.isEmpty()) {
            return;
        }

        // Skips second peaks at or before the earliest first peak, stopping once startIdx2 reaches
        // endIdx2.
        while (firstPeaks.get(startIdx1).time >= secondPeaks.get(startIdx2).time
               && startIdx2 != endIdx2) {
            // пики второго массива лежат левее
            // накапливаем count+=количество несоответствий
            matchCount++;
            startIdx2++;
        }

        // Drops trailing first peaks at or after the last second peak, stopping at startIdx1.
        while (endIdx1 >= 0
               && secondPeaks.get(endIdx2).time <= firstPeaks.get(endIdx1).time
               && endIdx1 != startIdx1) {
            // пики первого массива лежат правее последнего пика второго
            // накапливаем count+=количество несоответствий
            matchCount++;
            endIdx1--;
        }

        // Drops trailing second peaks lying a full window or more after the last remaining first
        // peak.
        while (endIdx2 >= 0
               && (secondPeaks.get(endIdx2).time - firstPeaks.get(endIdx1).time
                   >= FeatureWeights.getBaseWeight(featureType))) {
            // пики второго массива ушли за правый конец исследуемого окна
            // накапливаем count+=количество несоответствий
            matchCount++;
            endIdx2--;

            if (endIdx2 == startIdx2) // дошли до первого пика второго массива
                break;
        }

        // ищем соответствующие пики в пределах набора искомых интервалов
        while (startIdx1 != endIdx1 + 1 && startIdx2 != endIdx2 + 1) {
            if (startIdx1 >= firstPeaks.size()) {
                return;
            }

            // прокручиваем пики второго массива, пока они находятся за левой границей искомого окна.
            // Если второй массив исчерпался, выходим
            while (secondPeaks.get(startIdx2).time - firstPeaks.get(startIdx1).time < 0) {
                matchCount++;
                startIdx2++;
                if (startIdx2 >= secondPeaks.size()) {
                    return;
                }
            }

            // Example with a base weight of 0.3: a first peak at 1.0 pairs with a second peak
            // between 1.0 and 1.3. A second peak at 1.4 is left for later first peaks, and this
            // first peak counts as unmatched.
            if (secondPeaks.get(startIdx2).time - firstPeaks.get(startIdx1).time
                <= FeatureWeights.getBaseWeight(featureType)) { // найден соответствующий пик
                FeaturePoint interval = new FeaturePoint();
                Sample range = new Sample();

                interval.time = firstPeaks.get(startIdx1).time;
                interval.level = secondPeaks.get(startIdx2).time - firstPeaks.get(startIdx1).time;
                range.position = firstPeaks.get(startIdx1).rangeCenter;
                range.amplitude = firstPeaks.get(startIdx1).rangeWidth;
                intervals.add(interval);
                ranges.add(range);
                amplitudes.add(new AmplitudePair(firstPeaks.get(startIdx1).value,
                               secondPeaks.get(startIdx2).value));

                startIdx2++;

                // With a scale factor of 1, a gap of 2.5 between the last two match times adds 2
                // to matchCount, while a gap of 0.8 adds nothing.
                if (intervals.size() >= 2 && FeatureWeights.getScaleFactor(featureType) > 0) {
                    double dT = intervals.get(intervals.size() - 1).time - intervals.get(intervals.size() - 2).time;
                    dT -= FeatureWeights.getScaleFactor(featureType);
                    while (dT >= 0) {
                        matchCount++;
                        dT -= FeatureWeights.getScaleFactor(featureType);
                    }
                }
            } else {
                // матчнули наш интервал, но второй пик на него не лёг.
                matchCount++;
            }
            startIdx1++;
        }
    }

    /**
     * Вычисляет средние амплитуды всех найденных пар и возвращает среднее всех полученных средних.
     */
    public double getMeanAmplitude() {
        if (isEmpty()) {
            return 0;
        }

        double amp = 0;
        for (int i = 0; i < amplitudes.size(); i++) {
            amp += (amplitudes.get(i).first + amplitudes.get(i).second) / 2;
        }

        // The divisor equals the number of matches, so pairs (1, 3) and (2, 4) give (2 + 3) / 2 =
        // 2.5.
        Integer count = countDeviations(DeviationType.ANY_DEVIATION);
        return (count != 0) ? amp / count : 0;
    }

    /**
     * Compares each pair midpoint with center ± width, where bounds are inclusive for NORMAL.
     * Center 5 and width 1 put 3.5 in LOWER, 6 in NORMAL and 6.5 in UPPER. ANY_DEVIATION, and any
     * value reaching default, returns the number of matches.
     */
    public Integer countDeviations(DeviationType deviationType) {
        if (isEmpty())
            return 0;

        int count = 0;

        switch (deviationType) {
            case LOWER:
                for (int i = 0; i < amplitudes.size(); i++) {
                    // Relies on ranges holding the entry for this pair at the same index, as
                    // matchPeaks adds them together.
                    double Y = (amplitudes.get(i).first + amplitudes.get(i).second) / 2;
                    if (Y < ranges.get(i).position - ranges.get(i).amplitude) {
                        count++;
                    }
                }
                break;

            case NORMAL:
                for (int i = 0; i < amplitudes.size(); i++) {
                    double Y = (amplitudes.get(i).first + amplitudes.get(i).second) / 2;
                    if (Y >= ranges.get(i).position - ranges.get(i).amplitude
                            &&
                        Y <= ranges.get(i).position + ranges.get(i).amplitude) {
                        count++;
                    }
                }
                break;

            case UPPER:
                for (int i = 0; i < amplitudes.size(); i++) {
                    double Y = (amplitudes.get(i).first + amplitudes.get(i).second) / 2;
                    if (Y > ranges.get(i).position + ranges.get(i).amplitude) {
                        count++;
                    }
                }
                break;

            default:
            case ANY_DEVIATION:
                return intervals.size();
        }
        return count;
    }

    public boolean isEmpty() {
        return intervals.isEmpty() || amplitudes.isEmpty();
    }

    /**
     * Returns the largest pair midpoint value with its time. The earliest point wins ties, and an
     * empty analysis gives a zero point.
     */
    public Point getMaxPoint() {
        if (isEmpty()) {
            return new Point();
        }

        ArrayList<Point> ps = getPoints();
        if (ps.isEmpty()) {
            return new Point();
        }

        // ps holds new points from getPoints, so updating max in place leaves the stored matches
        // untouched.
        Point max = ps.get(0);
        for (int i = 0; i < ps.size(); i++) {
            if (max.value < ps.get(i).value) {
                max.value = ps.get(i).value;
                max.time = ps.get(i).time;
            }
        }
        return max;
    }

    /**
     * Builds one new point per match, timed halfway between the two peaks and valued at the mean
     * of their values. A first peak at 10.0 with a lag of 0.2 gives time 10.1; the range fields
     * stay 0.
     */
    public ArrayList<Point> getPoints() {
        ArrayList<Point> points = new ArrayList<>();
        if (isEmpty()) {
            return points;
        }

        for (int i = 0; i < intervals.size(); i++) {
            Point p = new Point();
            FeaturePoint interval = intervals.get(i);
            AmplitudePair amplitude = amplitudes.get(i);
            p.time = (interval.time + (interval.time + interval.level)) / 2.0;
            p.value = (amplitude.first + amplitude.second) / 2.0;
            points.add(p);
        }
        return points;
    }

    /**
     * Mirrors getMaxPoint for the smallest midpoint value.
     */
    public Point getMinPoint() {
        if (isEmpty()) {
            return new Point();
        }

        ArrayList<Point> ps = getPoints();
        if (ps.isEmpty()) {
            return new Point();
        }

        Point min = ps.get(0);
        for (int i = 0; i < ps.size(); i++) {
            if (min.value > ps.get(i).value) {
                min.value = ps.get(i).value;
                min.time = ps.get(i).time;
            }
        }
        return min;
    }

    /**
     * Mean length of the matched intervals, 0 when none were matched.
     */
    public double getMeanInterval() {
        if (intervals.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = 0; i < intervals.size(); i++) {
            sum += intervals.get(i).level;
        }
        return sum / intervals.size();
    }

    /**
     * The matched interval with the largest length, or a zero point when none were matched.
     */
    public FeaturePoint getLongestInterval() {
        FeaturePoint longest = new FeaturePoint();
        for (int i = 0; i < intervals.size(); i++) {
            // The i == 0 test seeds the result from the first interval. Later intervals replace it
            // only when strictly longer, so ties keep the earliest.
            if (i == 0 || intervals.get(i).level > longest.level) {
                longest.time = intervals.get(i).time;
                longest.level = intervals.get(i).level;
            }
        }
        return longest;
    }

    /**
     * The matched interval with the smallest length, or a zero point when none were matched.
     */
    public FeaturePoint getShortestInterval() {
        FeaturePoint shortest = new FeaturePoint();
        for (int i = 0; i < intervals.size(); i++) {
            // Same seeding as getLongestInterval, replacing only on a strictly shorter length.
            if (i == 0 || intervals.get(i).level < shortest.level) {
                shortest.time = intervals.get(i).time;
                shortest.level = intervals.get(i).level;
            }
        }
        return shortest;
    }
}
