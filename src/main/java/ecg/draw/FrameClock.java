/*
 * Keeps the previous frame time in lastMs and a fractional sample count in pending between frames.
 * advance is called once per frame with a rising time and is what moves the painter and the buffer
 * on.
 */
package ecg.draw;

import app.buffer.SampleBuffer;

/**
 * Paces the sweep in real time: each frame it works out how many samples are due since the last
 * frame at the channel rate, has the painter take them from the buffer and returns how many it
 * took, which is how far the sweep moved.
 */
public class FrameClock {
    private final WaveformPainter painter;
    private final SampleBuffer buffer;
    private long lastMs;
    private double pending;

    public FrameClock(WaveformPainter painter, SampleBuffer buffer) {
        this.painter = painter;
        this.buffer = buffer;
    }

    /**
     * @param nowMs frame time in milliseconds
     * @return samples drawn this frame (0 on the first call, which only sets the time base)
     */
    public int advance(long nowMs) {
        // A lastMs of zero means no frame yet; a time earlier than the last one restarts the time
        // base instead of counting back.
        if (lastMs == 0 || nowMs < lastMs) {
            lastMs = nowMs;
            return 0;
        }
        float rate = painter.config.getSampleRate();
        // Fractions carry over: 17 ms at 500 Hz adds 8.5, so 8 are due now and 0.5 stays.
        pending += (nowMs - lastMs) * rate / 1000.0;
        lastMs = nowMs;
        int due = (int) pending;
        if (due <= 0) {
            return 0;
        }
        // More than a second queued beyond what is due: the surplus is taken too, so the trace
        // does not fall further and further behind the device.
        int surplus = buffer.getAvailable() - due - (int) rate;
        // With rate 500, 8 due and 600 available, the surplus is 92 and the budget 100. Surplus
        // taken is not subtracted from pending, which loses only the due part.
        int budget = surplus > 0 ? due + surplus : due;
        int consumed = painter.consume(budget, buffer);
        // A shortage of data is not carried over as debt.
        pending = consumed < due ? 0 : pending - due;
        return consumed;
    }
}
