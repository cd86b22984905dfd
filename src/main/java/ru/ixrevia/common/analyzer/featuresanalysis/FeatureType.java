/*
 * Names the wave, segment and interval kinds that points and features are grouped by.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

public enum FeatureType {
    OTHER, P_WAVE, Q_WAVE, R_WAVE, S_WAVE, T_WAVE, U_WAVE,
    PQ_SEGM, ST_SEGM, RR_INT, TP_INT, ST_INT, PQ_INT, QT_INT, QRS_COMP
}
