/*
 * Keeps the last three beat-to-beat intervals in a sliding window and recomputes isRegular on each
 * addBeatTime call. Until four beats have arrived, some intervals are still -1, and 60 / -1 is
 * below 40, so isRegular stays false.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

class RhythmDetector {
    public double firstInterval = -1;
    public double secondInterval = -1;
    public double thirdInterval = -1;
    public double lastTime = -1;
    public boolean isRegular = false;

    public RhythmDetector() {}

    public void addBeatTime(double time) {
        if (lastTime < 0) {
            lastTime = time;
            isRegular = false;
        } else if (firstInterval < 0) {
            firstInterval = time - lastTime;
            lastTime = time;
            isRegular = false;
        } else if (secondInterval < 0) {
            secondInterval = time - lastTime;
            lastTime = time;
            isRegular = false;
        } else if (thirdInterval < 0) {
            thirdInterval = time - lastTime;
            lastTime = time;
        } else {
            firstInterval = secondInterval;
            secondInterval = thirdInterval;
            thirdInterval = time - lastTime;
            lastTime = time;
        }

        // Each interval must give a rate of 60 / interval between 40 and 200. A zero interval
        // gives infinity and fails.
        if (60 / firstInterval < 40 || 60 / firstInterval > 200) {
            isRegular = false;
            return;
        } else if (60 / secondInterval < 40 || 60 / secondInterval > 200) {
            isRegular = false;
            return;
        } else if (60 / thirdInterval < 40 || 60 / thirdInterval > 200) {
            isRegular = false;
            return;
        }

        // Regular when the middle interval is more than 15% shorter than both neighbours: 1.0,
        // 0.8, 1.0 qualifies because 0.92 < 1.0.
        if (secondInterval * 1.15 < firstInterval && secondInterval * 1.15 < thirdInterval) {
            isRegular = true;
            return;
        }

        // Intervals 0.3, 0.3, 1.45 qualify, since 1.45 > 0.6 × 2.4 = 1.44 and every rate stays
        // within 40 to 200.
        if (Math.abs(firstInterval - secondInterval) < 0.3) {
            if (firstInterval < 0.8) {
                if (secondInterval < 0.8) {
                    // Two short intervals followed by a long pause
                    if (thirdInterval > (firstInterval + secondInterval) * 2.4) {
                        isRegular = true;
                        return;
                    }
                }
            }
        }
        isRegular = false;
    }
}
