/*
 * Holds a position and an amplitude; FeatureAnalyzer records each batch's TP-interval center and
 * width in one.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

class Sample {
    public double position;
    public double amplitude;

    public Sample(){

    }

    public Sample(double position, double amplitude){
        this.position = position;
        this.amplitude = amplitude;
    }
}
