/*
 * Extends FeatureSummary with public lower and upper bounds, step size and ratio.
 */
package ru.ixrevia.common.model;

import ecg.qrs.FeatureSummary;

public class RangeSettings extends FeatureSummary {
    public double lowerBound;
    public double upperBound;
    public double stepSize;
    public double ratio;
}
