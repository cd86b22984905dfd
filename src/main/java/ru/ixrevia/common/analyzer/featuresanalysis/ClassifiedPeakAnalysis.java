/*
 * Runs PeakAnalysis on markers against teaspoons, then keeps the points inside the optional time
 * range, counts the gaps between them and labels each point by the matched interval it falls in.
 * The superclass constructor runs first, so intervals and amplitudes are already filled before
 * labelling starts. A point that falls in no interval is MISSING.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

public class ClassifiedPeakAnalysis extends PeakAnalysis {
    protected Integer gapCount;
    protected ArrayList<Point> points = new ArrayList<>();
    protected ArrayList<Pair<Polarity, Point>> pairs = new ArrayList<>();

    public ClassifiedPeakAnalysis(FeatureType featureType, ArrayList<Point> markers,
                                  ArrayList<Point> teaspoons, ArrayList<Point> points,
                                  double rangeStart, double rangeEnd) {
        super(featureType, markers, teaspoons, rangeStart, rangeEnd);
        Collections.sort(this.points, new PointComparator());

        if (rangeStart > 0 && rangeEnd > 0 && rangeEnd > rangeStart) {
            int point_start_idx = -1, point_end_idx = -1;
            // Linear searches find the first point at or after rangeStart and the last point at or
            // before rangeEnd.
            for (point_start_idx = 0; point_start_idx < points.size(); point_start_idx++) {
                if (points.get(point_start_idx).time >= rangeStart) {
                    break;
                }
            }
            for (point_end_idx = points.size() - 1; point_end_idx >= 0; point_end_idx--) {
                if (points.get(point_end_idx).time <= rangeEnd) {
                    break;
                }
            }
            // Copies up to but not including the end index. The check below then adds the end
            // point, so the range is inclusive. Nothing is added when no point lies in the range.
            for (;point_start_idx >= 0
                  && point_start_idx < point_end_idx
                  && point_start_idx < points.size();
                  point_start_idx++) {
                this.points.add(points.get(point_start_idx));
            }
            if (point_end_idx >= 0 && point_start_idx == point_end_idx && point_end_idx < points.size()) {
                this.points.add(points.get(point_end_idx));
            }
        } else {
            // The caller's list itself is kept here, not a copy.
            this.points = points;
        }

        // Times 0, 1 and 5 with a scale factor of 2 give one gap.
        gapCount = 0;//count points gaps
        for (int i = 0; i < this.points.size() - 1; i++) {
            if (this.points.get(i + 1).time - this.points.get(i).time
                > FeatureWeights.getScaleFactor(featureType)) {
                gapCount++;
            }
        }

        for (int numP = 0; numP < this.points.size(); numP++) {
            boolean found = false;
            for (int numInt = 0; numInt < intervals.size(); numInt++) {
                // The point must lie strictly inside an interval, between its start and its start
                // plus lag; the first such interval wins.
                if (this.points.get(numP).time < (intervals.get(numInt).time + intervals.get(numInt).level)
                    && this.points.get(numP).time > intervals.get(numInt).time) {
                    // Peak values 1.0 and 3.0 give a threshold of 2.0, so a value of 1.5 is
                    // NEGATIVE and 2.0 is POSITIVE.
                    double averageAmplitude = (amplitudes.get(numInt).first + amplitudes.get(numInt).second) / 2;
                    if (this.points.get(numP).value <  averageAmplitude) {
                        pairs.add(new Pair(Polarity.NEGATIVE, this.points.get(numP)));
                    } else {
                        pairs.add(new Pair(Polarity.POSITIVE, this.points.get(numP)));
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                pairs.add(new Pair(Polarity.MISSING, this.points.get(numP)));
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Also empty when no point survived the range filter.
        if (super.isEmpty() || points.isEmpty()) {
            return true;
        }
        return false;
    }


}
