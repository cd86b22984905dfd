/*
 * Derives RR-interval statistics from the gaps between consecutive peak times in a time window.
 * The constructor sorts the given points, keeps those in [startTime, endTime], or all of them when
 * no valid window is given, and counts over-long gaps as irregular. getMeanInterval averages only
 * gaps below FeatureWeights' scale factor for the type, getLongestInterval and getShortestInterval
 * return an extreme gap with its start time, and isConsistent compares those extremes with the
 * mean.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import java.util.ArrayList;
import java.util.Collections;

public class RrIntervalFeature extends AbstractFeature {
    /**
     * Counts gaps strictly above the scale factor; a gap exactly equal to it is neither counted
     * here nor used by getMeanInterval.
     */
    protected Integer irregularCount = 0;
    protected ArrayList peaks = new ArrayList<Point>();

    public RrIntervalFeature(FeatureType featureType, ArrayList peaksList, double startTime, double endTime) {
        super(featureType);

        if (peaksList == null || peaksList.isEmpty()) return;

        // Sorts the caller's list in place before searching it.
        Collections.sort(peaksList, new PointComparator());
        // A window is used only when both bounds are positive and ordered; e.g. times 1 to 5 with
        // window [1.5, 4.2] select 2, 3 and 4, and a window holding no point selects nothing.
        if (startTime > 0 && endTime > 0 && endTime > startTime) {
            int startIndex = -1;
            for (int i = 0; i < peaksList.size(); i++) {
                if (((Point) peaksList.get(i)).time >= startTime) {
                    startIndex = i;
                    break;
                }
            }
            int endIndex = -1;
            for (int i = peaksList.size() - 1; i >= 0; i--) {
                if (((Point) peaksList.get(i)).time <= endTime) {
                    endIndex = i;
                    break;
                }
            }
            for (int i = startIndex; i >= 0 && i < endIndex && i < peaksList.size(); i++)
                peaks.add((Point) peaksList.get(i));
            if (startIndex >= 0 && startIndex <= endIndex && endIndex < peaksList.size())
                peaks.add((Point) peaksList.get(endIndex));
        } else {
            // Without a window, peaks refers to the caller's list itself rather than a copy.
            peaks = peaksList;
        }

        irregularCount = 0;
        for (int i = 0; i < peaks.size() - 1; ++i)
            if (((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time > FeatureWeights.getScaleFactor(featureType))
                ++irregularCount;
    }

    public double getMeanInterval() {
        double value = 0.0;
        int count = 0;
        if (peaks.size() > 1) {
            for (int i = 0; i < peaks.size() - 1; ++i) {
                if (((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time < FeatureWeights.getScaleFactor(featureType)) {
                    value += ((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time;
                    ++count;
                }
            }
            if (count > 0) {
                return value / (double) count;
            }
        }
        return 0.0;
    }

    public boolean isEmpty() {
        return peaks.isEmpty();
    }

    public boolean isConsistent() {
        // True when either the shortest or the longest interval lies within 15% of the mean, e.g.
        // a mean of 0.8 s allows 0.12 s, so a shortest of 0.7 s passes; a zero mean gives false.
        double interval = getMeanInterval();
        if (Math.abs(interval) != 0.0) {
            FeaturePoint shortestInterval = getShortestInterval();
            double differShort = Math.abs(shortestInterval.level - interval);
            double tr = (double) 0.15 * interval;
            if (differShort <= Math.abs(tr)) return true;
            FeaturePoint longestInterval = getLongestInterval();
            double differLong = Math.abs(longestInterval.level - interval);
            if (differLong <= Math.abs(tr)) return true;
        }
        return false;
    }

    public FeaturePoint getLongestInterval() {

        FeaturePoint max_interval = new FeaturePoint();

        if (peaks.size() <= 1)
            return max_interval;

        // The first gap seeds the result even when it reaches the scale factor; later gaps replace
        // it only when below the factor.
        max_interval.time = ((Point) peaks.get(0)).time;
        max_interval.level = ((Point) peaks.get(1)).time - ((Point) peaks.get(0)).time;
        for (int i = 0; i < peaks.size() - 1; ++i) {
            if (((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time > max_interval.level &&
                    ((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time < FeatureWeights.getScaleFactor(featureType)) {
                max_interval.time = ((Point) peaks.get(i)).time;
                max_interval.level = ((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time;
            }
        }
        return max_interval;
    }

    public FeaturePoint getShortestInterval() {

        FeaturePoint min_interval = new FeaturePoint();

        if (peaks.size() <= 1)
            return min_interval;

        min_interval.time = ((Point) peaks.get(0)).time;
        min_interval.level = ((Point) peaks.get(1)).time - ((Point) peaks.get(0)).time;
        for (int i = 0; i < peaks.size() - 1; ++i) {
            if (((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time < min_interval.level &&
                    ((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time < FeatureWeights.getScaleFactor(featureType)) {
                min_interval.time = ((Point) peaks.get(i)).time;
                min_interval.level = ((Point) peaks.get(i + 1)).time - ((Point) peaks.get(i)).time;
            }
        }
        return min_interval;
    }
}
