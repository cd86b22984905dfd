/*
 * Base for analysed features that tags each with a FeatureType, defaulting to OTHER when none is
 * given.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

public abstract class AbstractFeature {
    protected FeatureType featureType;

    public AbstractFeature() {
        featureType = FeatureType.OTHER;
    }

    public AbstractFeature(FeatureType featureType) {
        this.featureType = featureType;
    }
}
