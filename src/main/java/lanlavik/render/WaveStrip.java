/*
 * Turns one channel's samples into a thick line strip plus markers. update takes the channel's
 * sample row, splits a wrapped write into one or two fillSegments calls, and then trims markers at
 * the frame boundary. fillLine walks the samples and keeps the previous and current y across
 * calls. For each sample, addSegment emits five vertices: two offset along the incoming normal,
 * the center, and two along the outgoing normal. It also adds a ring marker where the slope
 * changes sign. Each fill then uploads the strip vertices and advances the ring.
 */
package lanlavik.render;

import android.content.Context;

import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.LayoutCache;

import ru.ixrevia.common.lanlavik.gl.GlTask;
import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

/**
 * Полигональная полоса по сигналу.
 */
public class WaveStrip implements GlTask {
    protected final lanlavik.LanlavikRenderer waveform;
    private final int index;
    private final float stepX;
    private final float scaleY;
    private final RingVertexBuffer ring;
    private final StripBuffer strip;
    private Vector2d lastDir = new Vector2d();
    private Vector2d dir = new Vector2d();
    private float lastY;
    private float currentY;
    private int upCount;
    private int downCount;

    public WaveStrip(lanlavik.LanlavikRenderer waveform, int bufferSize, DataSeries lineData) {
        // Uses index layout style 6, with gridColumns + 2 columns.
        this(waveform, LayoutCache.forStyle(6), waveform.getGridColumns() + 2, bufferSize, lineData);
    }

    protected WaveStrip(lanlavik.LanlavikRenderer waveform, LayoutCache indexLayout, int channels, int bufferSize, DataSeries lineData) {
        // + 1 сэмпл, чтобы замкнуть последний сегмент
        this.strip = new StripBuffer(indexLayout.pattern, channels, bufferSize + 1);
        this.ring = new RingVertexBuffer(channels, bufferSize);
        this.index = channels;
        this.waveform = waveform;
        this.stepX = waveform.getTimeScale();
        this.scaleY = waveform.getGainUnit();
    }

    private void addSegment(float x, float xScale, float prevY, float y, float nextY, int time) {
        // Normals of the incoming and outgoing edges, each using xScale as the horizontal step.
        this.lastDir.setPerpendicular(xScale, y - prevY);
        this.dir.setPerpendicular(xScale, nextY - y);
        // Sign change in slope. Previous 1, current 3 and next 2 give +1 against −1, so a marker
        // is added. A flat step counts against a sloped one.
        if (this.crossesZero(prevY, y, nextY)) {
            this.ring.addPoint(x, y, 0.096F, time);
            ++this.upCount;
        } else {
            ++this.downCount;
        }
        // Half-width 0.096, in the same units as x and y.
        this.dir.scale(0.096F);
        this.lastDir.scale(0.096F);
        float t = 1.0F * (float) time;
        // Vertex layout: x, y, edge flag (1 for the center), time.
        this.strip.put(x + this.lastDir.x, y + this.lastDir.y, 0.0F, t);
        this.strip.put(x - this.lastDir.x, y - this.lastDir.y, 0.0F, t);
        this.strip.put(x, y, 1.0F, t);
        this.strip.put(x + this.dir.x, y + this.dir.y, 0.0F, t);
        this.strip.put(x - this.dir.x, y - this.dir.y, 0.0F, t);
    }

    private boolean crossesZero(float mainY, float y, float nextY) {
        return Math.signum(y - this.lastY) != Math.signum(nextY - y);
    }

    private void fillSegments(int timeStart, int stripOffset, int signalLength, float[] signalValues, int signalOffset) {
        int overlap = Math.min(signalLength, signalValues.length - signalOffset);
        fillLine(timeStart, overlap, signalValues, signalOffset);
        // Five vertices per sample, matching the five puts in addSegment.
        this.strip.uploadVertices(stripOffset * 5);
        this.ring.advance();
    }

    private void fillLine(int time, int totalCount, float[] signalValues, int startOffset) {
        // x wraps by grid columns: time 130 with 60 columns starts at column 10.
        float x = (float) (time % this.waveform.getGridColumns()) * this.stepX;
        int t = time;

        for (int i = 0; i < totalCount; ++i) {
            float y = signalValues[i + startOffset] * this.scaleY;

            // Each step emits the vertices for currentY, so the output trails the newest sample by
            // one.
            this.addSegment(x, this.stepX, lastY, currentY, y, t);

            x += this.stepX;
            t += 1;

            this.lastY = this.currentY;
            this.currentY = y;
        }

        // One closing group uses currentY as its own next value, so each call stages totalCount +
        // 1 groups.
        this.addSegment(x, this.stepX, this.lastY, this.currentY, this.currentY, t);
    }

    @Override
    public boolean isDone() {
        // Only the strip handle is checked, not the ring's.
        return this.strip.isDone();
    }

    @Override
    public void run(Context ctx) {
        this.strip.create();
        this.ring.create();
    }

    public RingVertexBuffer getRing() {
        return this.ring;
    }

    public StripBuffer getStrip() {
        return this.strip;
    }

    public int getIndex() {
        return this.index;
    }

    public void release() {
        this.strip.delete();
        this.ring.delete();
    }

    public void update(SampleBuffer samples, int channelIndex) {
        if (!this.isDone()) {
            return;
        }

        float[] fileW = samples.samples[channelIndex];
        // When the frame start lies past readOffset, the new samples are contiguous and need one
        // fill.
        int frameStart = samples.writeOffset % samples.capacity;
        if (frameStart > samples.readOffset) {
            fillSegments(samples.prevTotal, samples.readOffset, samples.frameSampleCount, fileW, 0);
        } else {
            // Wrap case. With capacity 100, readOffset 90 and 25 samples, the first fill takes 11
            // samples at strip offset 90, and the second takes 15 from signal index 10 at offset
            // 0, with time shifted by 10.
            int firstFrameCount = samples.capacity - samples.readOffset;
            fillSegments(samples.prevTotal, samples.readOffset, firstFrameCount + 1, fileW, 0);
            fillSegments(samples.prevTotal + firstFrameCount, 0, samples.frameSampleCount - firstFrameCount, fileW, firstFrameCount);
        }

        // Rounds totalCount down to a multiple of capacity: 1234 with capacity 100 gives 1200, so
        // markers before that time are skipped.
        this.ring.trimTo(samples.totalCount / samples.capacity * samples.capacity);
    }
}
