/*
 * Names the polarity a wave can take, including any and missing.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

public enum Polarity {
    ANY_POLARITY, POSITIVE, NEGATIVE, MISSING
};
