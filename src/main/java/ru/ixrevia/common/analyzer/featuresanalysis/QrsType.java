/*
 * QRS shapes that FeatureAnalyzer2 assigns from the Q, R and S peaks seen.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

public enum QrsType {
    QRS_TYPE_UNKNOWN, QRS_TYPE_NORMAL, QRS_TYPE_QR, QRS_TYPE_RS,
    QRS_TYPE_QS, QRS_TYPE_R,
}
