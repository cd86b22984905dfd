/*
 * Tracks one QRS complex from a stream of beat feature points. An onset must come first; Q, R and
 * S peaks and an offset are then accepted only within windows measured from that onset. R and S
 * peaks set the duration and the shape, and an offset closes the complex. Fields at -1 mean not
 * yet seen, and hasWarning and hasError are never cleared once set.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import android.util.Log;

import ecg.qrs.BeatKind;

public class FeatureAnalyzer2 {

    private static final String TAG = "i";

    // output
    public double qrsOnset = -1, qrsOffset = -1;
    public double qrsDuration = -1;
    public QrsType qrsType = QrsType.QRS_TYPE_UNKNOWN;
    public double qPeak = -1, rPeak = -1, sPeak = -1;
    public boolean hasWarning = false, hasError = false;

    public FeatureAnalyzer2() {
    }

    /**
     * Any throwable from processPoint is logged and turned into hasError instead of being thrown.
     */
    public void addFeaturePoint(BeatKind featureType, double time) {
        try {
            processPoint(featureType, time);
        } catch (Throwable t) {
            Log.e(TAG, "addFeaturePoint: ", t);
            hasError = true;
        }
    }

    public void processPoint(BeatKind featureType, double time) {
        if (time < 0) {
            return;
        }

        // With onset and offset both set, each later point only raises a warning.
        if (qrsOnset >= 0 && qrsOffset > 0) {
            hasWarning = true;
            return;
        }

        // A point past onset plus the scale-factor window closes the complex. It gives a warning
        // if an R peak, or both Q and S, were seen, and an error otherwise; the point itself is
        // dropped.
        if (qrsOnset >= 0 && time > qrsOnset + FeatureWeights.getScaleFactor(FeatureType.QRS_COMP)) {
            boolean hasQPeak = qPeak >= 0;
            boolean hasRPeak = rPeak >= 0;
            boolean hasSPeak = sPeak >= 0;
            if ((hasQPeak && hasRPeak) || (hasQPeak && hasSPeak) || (hasRPeak && hasSPeak) || hasRPeak) {
                hasWarning = true;
            } else {
                hasError = true;
            }
            return;
        }

        switch (featureType) {
            case QRS_ONSET:
                if (qrsOnset < 0) {
                    qrsOnset = time;
                } else {
                    // A second onset is a warning once a shape is set, and an error before that.
                    if (qrsType != QrsType.QRS_TYPE_UNKNOWN) {
                        hasWarning = true;
                    } else {
                        hasError = true;
                    }
                }
                break;

            case QPEAK_SMALL:
            case QPEAK_BIG:
                if (qrsOnset < 0) {
                    return;
                }

                // Q must come early: if the base weight were 0.1, Q would be accepted only up to
                // onset + 0.04.
                if (time > qrsOnset + FeatureWeights.getBaseWeight(FeatureType.QRS_COMP) * 0.4) {
                    hasError = true;
                    return;
                }
                qPeak = time;
                break;

            case SPEAK_SMALL:
            case SPEAK_BIG:
                if (qrsOnset < 0) {
                    return;
                }

                if (time > qrsOnset + FeatureWeights.getBaseWeight(FeatureType.QRS_COMP)) {
                    hasError = true;
                    return;
                }
                sPeak = time;
                qrsDuration = time - qrsOnset;
                // The shape follows arrival order: Q and R before S give NORMAL, Q alone gives QS,
                // R alone gives RS, and neither leaves it unchanged. An R arriving after S resets
                // it to QR or R.
                if (qPeak >= 0 && rPeak > 0) {
                    qrsType = QrsType.QRS_TYPE_NORMAL;
                } else if (qPeak >= 0) {
                    qrsType = QrsType.QRS_TYPE_QS;
                } else if (rPeak >= 0) {
                    qrsType = QrsType.QRS_TYPE_RS;
                }
                break;

            case RPEAK_SMALL:
            case RPEAK_BIG:
                if (qrsOnset < 0) {
                    return;
                }
                if (time > qrsOnset + FeatureWeights.getBaseWeight(FeatureType.QRS_COMP)) {
                    hasError = true;
                    return;
                }
                this.rPeak = time;
                qrsDuration = time - qrsOnset;
                if (qPeak >= 0) {
                    qrsType = QrsType.QRS_TYPE_QR;
                } else {
                    qrsType = QrsType.QRS_TYPE_R;
                }
                break;

            case QRS_OFFSET:
                if (qrsOnset < 0) {
                    return;
                }
                if (time > qrsOnset + FeatureWeights.getBaseWeight(FeatureType.QRS_COMP)) {
                    hasError = true;
                    return;
                }
                qrsOffset = time;
                // The offset replaces any duration set by an R or S peak.
                qrsDuration = time - qrsOnset;
                break;

            default:
                break;
        }
    }
}
