/*
 * Orders points by ascending time with Double.compare, so NaN times sort last.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import java.util.Comparator;

class PointComparator implements Comparator<Point> {

    @Override
    public int compare(Point p1, Point p2) {
        return compareByTime(p1, p2);
    }

    public int compareByTime(Point p1, Point p2) {
        return Double.compare(p1.time, p2.time);
    }
}
