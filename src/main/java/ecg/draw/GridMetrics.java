/*
 * Works out how many fixed-width columns of samples cover a pixel width for a RecordingSession.
 * step is the number of units per column, pixelWidth is a column's width on screen, and pageCount
 * is the number of columns needed, rounded up. configure derives step from display density, while
 * configureWithStep takes it from the caller.
 */
package ecg.draw;

import app.ecg.RecordingSession;

public class GridMetrics {

    ScaleConfig settings;
    RecordingSession source;

    public ScaleConfig getSettings() {
        return settings;
    }

    public RecordingSession getSource() {
        return source;
    }

    int step;
    private int sampleRate;
    float pixelWidth;
    int width, pageCount;

    public float getPixelWidth() {
        return pixelWidth;
    }

    public int getStep() {
        return step;
    }

    public int getPageCount() {
        return pageCount;
    }

    public GridMetrics(RecordingSession source) {
        this.source = source;
    }

    public void configure(ScaleConfig settings, int width) {

        this.settings = settings;
        this.width = width;
        sampleRate = source.getSelectedChannelId();

        pixelWidth = settings.getDensity() * 1.0f;
        // Example: density 2, pxPerUnit 0.5 and sampleRate 500 give 2 / 0.5 * 1000 / 500 = 8.
        // pixelWidth is then recomputed from the adjusted step as 2, and a width of 1081 yields
        // 540 columns plus one.
        step = (int)(pixelWidth / settings.getPxPerUnit() * 1000f / sampleRate);

        // шаг не меньше 4 и всегда чётный
        if (step < 4) {
            step = 4;
        }

        if (step % 2 == 1) {
            step++;
        }

        pixelWidth = step * sampleRate * settings.getPxPerUnit() / 1000f;
        pageCount = (int)(this.width / pixelWidth);

        if (pageCount * pixelWidth < this.width) {
            pageCount++;
        }
    }

    public void configureWithStep(ScaleConfig settings, int width, int lineStep) {

        this.settings = settings;
        this.width = width;
        sampleRate = source.getSelectedChannelId();
        step = lineStep;

        float sc = step * sampleRate;
        pixelWidth = sc * settings.getPxPerUnit() / 1000f;

        if (settings.getPixelWidth() == 0) {

            pageCount = (int)(this.width / pixelWidth);

            if (pageCount * pixelWidth < this.width) {
                pageCount++;
            }
        } else {

            // When settings give a fixed pixel width, the count is that width divided by step,
            // rounded up: 100 / 8 is 12 remainder 4, so 13.
            pageCount = settings.getPixelWidth() / step;

            if (settings.getPixelWidth() % step > 0) {
                pageCount++;
            }
        }
    }

}
