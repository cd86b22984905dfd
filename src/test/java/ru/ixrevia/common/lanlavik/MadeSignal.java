/*
 * Builds made ECG input for the drawing tests. session() wires demo-device settings and a first
 * chunk into a RecordingSession. square() makes a signal, and feed() copies that signal into every
 * input channel of a SampleBuffer. A buffer built on such a session must exist before feed is
 * called, because the number of rows is taken from its inputChannels.
 */
package ru.ixrevia.common.lanlavik;

import java.util.Collections;
import java.util.UUID;

import app.buffer.SampleBuffer;
import app.ecg.RecordingSession;
import device2.FilterRequest;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceType;
import dongle.ecg.AbstractChunk;
import dongle.ecg.IntChunk;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.FakeSettings;

/**
 * Made recordings for the drawing tests: a session of the demo device (1000 Hz; one channel gives
 * lead II, two give the six limb leads) and its sample buffer fed with made signals.
 */
public final class MadeSignal {
    private MadeSignal() {
    }

    /** A recording session as the demo device opens it. */
    public static RecordingSession session(int channels) {
        FakeSettings settings = new FakeSettings(channels);
        DemoSettings device = new DemoSettings(settings,
                new DeviceIdentity(new UUID(0, 0), 1, 1, 1, 2, DeviceType.Emulator));
        // The first chunk is stamped with base time 1 and chunk number 0 before the FilterRequest
        // takes it. Its second constructor argument is left null.
        AbstractChunk first = new IntChunk(settings, null);
        first.setBaseTime(1);
        first.setChunkNum(0);
        return new RecordingSession(new FilterRequest(device, first, null));
    }

    /**
     * Adds the signal (in mV) to every lead of the buffer, then stamps the batch as the app does
     * after each batch of chunks.
     */
    public static void feed(SampleBuffer buffer, float[] signal) {
        // An all-null label array of the signal's length means no sample carries a beat mark.
        feed(buffer, signal, new Object[signal.length]);
    }

    /** The same with a label (beat mark) per sample, null for none. */
    public static void feed(SampleBuffer buffer, float[] signal, Object[] labels) {
        float[][] rows = new float[buffer.inputChannels.length][];
        // Each channel gets its own clone, so the rows are separate arrays and none of them is the
        // caller's signal array.
        for (int i = 0; i < rows.length; i++) rows[i] = signal.clone();
        buffer.addFrame(labels, rows);
        // The empty list adds no chunks; the call is made only for the end-of-batch step it runs.
        buffer.addAll(Collections.emptyList());
    }

    /** A square wave: `high` mV for `width` samples, then 0 for `width` samples, repeated. */
    public static float[] square(int length, int width, float high) {
        float[] s = new float[length];
        // With width 100, samples 0..99 give i/width 0 (even, so high), 100..199 give 1 (odd, so
        // 0), and 200..299 are high again. A width of 0 throws ArithmeticException from the
        // integer division.
        for (int i = 0; i < length; i++) s[i] = (i / width) % 2 == 0 ? high : 0f;
        return s;
    }
}
