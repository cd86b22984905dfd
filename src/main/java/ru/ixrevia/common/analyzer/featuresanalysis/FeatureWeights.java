/*
 * Maps each FeatureType to two fixed constants: a scale factor, which RrIntervalFeature compares
 * against gaps between peak times in seconds, and a base weight. Any type without its own case
 * gets 0 from both.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

public class FeatureWeights {
    // largest gap between successive features of this type that still counts as a regular interval
    public static double getScaleFactor(FeatureType featureType) {
        switch (featureType) {
            case QRS_COMP:
                return 2.0;
            case P_WAVE:
            case T_WAVE:
                return 1.3;
            case ST_SEGM:
            case PQ_SEGM:
                return 1.5;
            case TP_INT:
                return 1.9;
            // With 2.5 here, RR gaps above 2.5 s count as irregular and gaps of 2.5 s or more are
            // left out of RR statistics.
            case RR_INT:
                return 2.5;
            default:
                return 0;
        }
    }


    public static double getBaseWeight(FeatureType featureType) {
        switch (featureType) {
            case PQ_SEGM:
                return 0.15;
            case TP_INT:
                return 0.95;
            case QT_INT:
                return 1.5;
            case PQ_INT:
                return 0.8;
            case ST_SEGM:
                return 0.25;
            case ST_INT:
                return 0.8;
            case RR_INT:
                return 2.5;
            case QRS_COMP:
                return 1.0;
            case P_WAVE:
                return 0.15;
            case T_WAVE:
                return 0.25;
            default:
                return 0;
        }
    }
}
