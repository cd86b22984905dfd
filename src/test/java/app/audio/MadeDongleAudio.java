/*
 * Produces the made dongle audio sample by sample from a closed-form signal: ecg builds a lead
 * from Gaussian waves, and sample puts that lead into the amplitude of the carrier. Each
 * AudioRecord gets its own Playback, kept in a weak map. A Playback counts the samples it has
 * handed out and, from the time of the first read, how many have arrived, so reads block or
 * shorten until their audio is due.
 */
package app.audio;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The audio dongle for the tests: made audio in the encoding of the decoder stand-in
 * (stubs/native/serdechko-native-lib.c), a 2000 Hz carrier whose amplitude follows a made ECG,
 * 32767/2 * (1 + v/5 mV). Installed as Robolectric's audio record source, it plays to every
 * AudioRecord from its start, as a microphone does, `speed` times faster than real time (a read
 * waits until its audio has "arrived"), and stops answering once the recorder is stopped.
 */
public class MadeDongleAudio implements ShadowAudioRecord.AudioRecordSourceProvider {
    /** The scale FrameDecoder gives the decoder: mV at the carrier's full amplitude. */
    public static final double SCALE_MV = 5;
    public static final double CARRIER_HZ = 2000;
    /** One beat of the made ECG, 75 per minute. */
    public static final double BEAT_S = 0.8;

    /** How many times faster than real time the audio arrives. */
    public final double speed;
    /**
     * Weak keys drop a playback once its AudioRecord is gone. The synchronized wrapper, together
     * with the block in get, keeps lookup and creation atomic across reading threads.
     */
    private final Map<AudioRecord, Playback> playing = Collections.synchronizedMap(new WeakHashMap<>());
    /** Sample rates of the recorders that read, in order. */
    public final List<Integer> rates = Collections.synchronizedList(new ArrayList<>());

    public MadeDongleAudio(double speed) {
        this.speed = speed;
    }

    public MadeDongleAudio install() {
        ShadowAudioRecord.setSourceProvider(this);
        return this;
    }

    /**
     * A made ECG lead in mV at time t (s): P, Q, R, S and T waves as Gaussians, R 1 mV at 270 ms of
     * each 800 ms beat.
     */
    public static double ecg(double t) {
        // Folds time into one beat: t = 1.9 s gives x = 0.3 s, just past the R peak.
        double x = t % BEAT_S;
        return wave(x, 0.160, 0.020, 0.15) + wave(x, 0.250, 0.008, -0.10) + wave(x, 0.270, 0.010, 1.0)
                + wave(x, 0.292, 0.008, -0.25) + wave(x, 0.520, 0.040, 0.30);
    }

    private static double wave(double x, double at, double width, double mv) {
        double d = (x - at) / width;
        return mv * Math.exp(-d * d / 2);
    }

    /** Audio sample n at the given rate: the carrier with the ECG in its amplitude. */
    public static short sample(long n, int rate) {
        double t = (double) n / rate;
        // 0 mV gives half of full scale, 16383.5; the 1 mV R peak gives 16383.5 * 1.2 ≈ 19660,
        // well inside the short range.
        double amplitude = 32767 / 2.0 * (1 + ecg(t) / SCALE_MV);
        return (short) Math.round(amplitude * Math.sin(2 * Math.PI * CARRIER_HZ * t + 0.7));
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        synchronized (playing) {
            Playback p = playing.get(record);
            if (p == null) {
                p = new Playback(record);
                playing.put(record, p);
                // A recorder's rate is added once, on its first read.
                rates.add(record.getSampleRate());
            }
            return p;
        }
    }

    private class Playback implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private final int rate;
        private long played;
        /**
         * -1 until the first read, so the playback's clock starts then and not at construction.
         */
        private long startNanos = -1;

        Playback(AudioRecord record) {
            this.record = record;
            this.rate = record.getSampleRate();
        }

        private long due(long now) {
            // The number of samples arrived by now; at 11025 Hz and speed 100, 1 ms after the
            // start gives 1102.5, truncated to 1102.
            return (long) ((now - startNanos) / 1e9 * rate * speed);
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            long now = System.nanoTime();
            if (startNanos < 0) {
                startNanos = now;
            }
            // Loops until the whole request has arrived, rereading the clock on each pass.
            while (due(now) < played + size) {
                if (!blocking) {
                    // A non-blocking read returns only what has already arrived, possibly 0.
                    size = (int) Math.max(0, due(now) - played);
                    break;
                }
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    // A stopped recorder ends a blocking read with 0 samples instead of waiting
                    // forever.
                    return 0;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return 0;
                }
                now = System.nanoTime();
            }
            for (int i = 0; i < size; i++) {
                // Sample indices continue from played, so consecutive reads join without a gap or
                // a repeat.
                data[offset + i] = sample(played + i, rate);
            }
            played += size;
            return size;
        }
    }
}
