/*
 * Collects per-frame timings of rendering stages and rolls them into windows of at least one
 * second. Each begin/end pair stores a nanoTime start and a millisecond duration in arrays indexed
 * by Stage ordinal. endFrame closes the Render stage, folds every stage's duration into the
 * window's total, min and max, and clears the per-frame arrays. Once a second has passed since the
 * last report, publishStats derives fps and per-frame averages, keeps a running mean across
 * windows, and starts a new window.
 */
package ru.ixrevia.common.lanlavik.gl;

import java.lang.reflect.Array;
import java.util.Arrays;

public class FrameStats {
    /**
     * The ordinals index the first dimension of every per-stage array, so this order fixes the row
     * layout.
     */
    private enum Stage {fps, Render, Get, Fill, Grid, CG, CalcAALine, DrawAALine}

    private enum Metric {total, min, max, average}

    private static final int totalIndex = Metric.total.ordinal();
    private static final int minIndex = Metric.min.ordinal();
    private static final int maxIndex = Metric.max.ordinal();
    private static final int averageIndex = Metric.average.ordinal();
    private static final int stageCount = Stage.values().length;
    private static final int metricCount = Metric.values().length;
    int frameCount;
    float fps;
    int sampleCount;
    private boolean warmedUp;
    private final String[] stageNames = new String[stageCount];
    long lastReportTime = System.nanoTime();
    long[] stageStart = new long[stageCount];
    double[] stageElapsed = new double[stageCount];
    /**
     * Holds the per-stage total, min, max and average in milliseconds for the current window.
     * Every slot starts at 0; min is seeded with Double.MAX_VALUE only when a window is cleared.
     */
    double[][] stats = (double[][]) Array.newInstance(double.class, stageCount, metricCount);
    double[][] sums = (double[][]) Array.newInstance(double.class, stageCount, metricCount);
    double[][] averages = (double[][]) Array.newInstance(double.class, stageCount, metricCount);
    StringBuilder builder = new StringBuilder();


    public FrameStats() {
        for (int i = 0; i < stageCount; ++i) {
            stageNames[i] = Stage.values()[i].name();
        }
    }

    public void endCalcAALine() {
        endStage(Stage.CalcAALine);
    }

    public void endFill() {
        endStage(Stage.Fill);
    }

    public void endGrid() {
        endStage(Stage.Grid);
    }

    public void endGet() {
        endStage(Stage.Get);
    }

    public int getFps() {
        return (int) fps;
    }

    /**
     * Divides elapsed nanoseconds by 1E06, so 2,500,000 ns becomes 2.5 ms. A stage ended without a
     * begin in this frame measures from the zeroed start.
     */
    void endStage(FrameStats.Stage stage) {
        stageElapsed[stage.ordinal()] = (System.nanoTime() - stageStart[stage.ordinal()]) / 1E06;
    }

    public void endFrame() {
        long now = System.nanoTime();

        endStage(Stage.Render);

        // Stages not timed this frame still contribute their cleared 0, which can pull their min
        // down to 0.
        for (int stage = 0; stage < stageCount; ++stage) {
            double result = stageElapsed[stage];

            stats[stage][totalIndex] += result;

            if (stats[stage][minIndex] > result) {
                stats[stage][minIndex] = result;
            }

            if (stats[stage][maxIndex] < result) {
                stats[stage][maxIndex] = result;
            }
        }

        ++frameCount;

        Arrays.fill(stageStart, 0);
        Arrays.fill(stageElapsed, 0.0);

        long delta = now - lastReportTime;

        // A report happens only once at least 1,000,000,000 ns, one second, have passed since
        // lastReportTime.
        if (delta >= 1000000000L) {
            publishStats();
        }
    }

    public void beginRender() {
        startStage(Stage.Render);
    }

    void publishStats() {
        long time = System.nanoTime();

        // fps is the window's raw frame count, not divided by the window's length, so 58 frames
        // give 58.
        fps = (float) (frameCount * 1.0);

        for (int stageIndex = 0; stageIndex < stageCount; ++stageIndex) {
            // Computes the mean per-frame duration: a Render total of 232 ms over 58 frames gives
            // 4.0.
            stats[stageIndex][averageIndex] = stats[stageIndex][totalIndex] / fps;
        }

        ++sampleCount;
        // Keeps a running mean over published windows: after windows averaging 4, 5 and 6 ms,
        // averages holds 5.
        for (int stage = 0; stage < stageCount; ++stage) {
            for (int metric = 0; metric < metricCount; ++metric) {
                sums[stage][metric] += stats[stage][metric];
                averages[stage][metric] = sums[stage][metric] / sampleCount;
            }
        }

        frameCount = 0;
        lastReportTime = System.nanoTime();

        // At the twentieth window the sums and count are dropped once, so running means restart
        // from later windows; warmedUp prevents a second reset.
        if (sampleCount == 20 && !warmedUp) {
            resetWindow();
        }

        for (int stage = 0; stage < stageCount; ++stage) {
            Arrays.fill(stats[stage], 0.0);
            stats[stage][minIndex] = Double.MAX_VALUE;
        }
    }

    void startStage(FrameStats.Stage stage) {
        stageStart[stage.ordinal()] = System.nanoTime();
    }

    /**
     * Clears the window and sums but not averages, which keep their last values until the next
     * publish overwrites them.
     */
    void resetWindow() {
        sampleCount = 0;
        for (int stage = 0; stage < stageCount; ++stage) {
            Arrays.fill(stats[stage], 0.0);
            stats[stage][minIndex] = Double.MAX_VALUE;
            Arrays.fill(sums[stage], 0.0);
        }
        warmedUp = true;
    }

    public void beginCalcAALine() {
        startStage(Stage.CalcAALine);
    }

    public void beginFill() {
        startStage(Stage.Fill);
    }

    public void beginGrid() {
        startStage(Stage.Grid);
    }

    public void beginGet() {
        startStage(Stage.Get);
    }

    /**
     * The labels stand for total, min, max and average, in that order, each printed to one
     * decimal.
     */
    String formatStage(String name, FrameStats.Stage stage, double[][] data) {
        double[] stats = data[stage.ordinal()];

        return String.format("%s: \u2211/</>/a: %.1f, %.1f, %.1f, %.1f ", name,
                stats[totalIndex], stats[minIndex], stats[maxIndex], stats[averageIndex]);
    }

    /**
     * Reports the window still in progress, so totals are partial and the average slot shows 0,
     * because publishStats clears it right after computing it.
     */
    @Override
    public String toString() {
        String result = String.format("FPS: %.1f ", fps);
        result += formatStage("this", FrameStats.Stage.Render, stats);
        result += formatStage("grid", FrameStats.Stage.Grid, stats);
        result += formatStage("cg", FrameStats.Stage.CG, stats);
        result += formatStage("calcAAline", FrameStats.Stage.CalcAALine, stats);
        result += formatStage("drawAAline", FrameStats.Stage.DrawAALine, stats);

        return result;
    }
}
