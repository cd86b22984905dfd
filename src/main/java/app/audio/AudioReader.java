/*
 * Opens the default audio source as 16-bit mono PCM and serves blocking reads that fill a caller's
 * short array. The constructor tries each rate in SAMPLE_RATES in turn and keeps the first
 * recorder that both builds and starts recording. readFully then loops over AudioRecord.read,
 * waiting between partial reads. The recorder runs from construction until release is called.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import ru.ixrevia.serdechkotransport.exception.SerdechkoReplyFailedException;

public class AudioReader {
    /**
     * Tried highest first; the first rate that starts recording fixes the rate for the object's
     * life.
     */
    public static final int[] SAMPLE_RATES =
            {44100, 22050, 11025, 8000};
    private final AudioRecord recorder;
    private final int sampleRate;
    private final int bufferSize;
    public AudioReader() {
        int sampleRate = 0;
        int buffSize = 0;
        AudioRecord recorder = null;
        // use the first sample rate at which recording starts
        for (int SR : SAMPLE_RATES) {
            try {
                buffSize = AudioRecord.getMinBufferSize(
                        SR,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        SR,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        buffSize);
                Log.d("serdechko audio", String.format("SR: %d, buffer: %d, state = %d", SR,
                        buffSize, recorder.getState()));
                recorder.startRecording();
                // Set only after startRecording returns, so a rate whose start throws leaves it
                // zero and the loop moves on to the next rate.
                sampleRate = SR;
                break;
            } catch (Exception e) {
                if (recorder != null) {
                    recorder.release();
                }
                Log.e("TrackingFlow", "Exception", e);
            }
        }
        if (sampleRate == 0) {
            throw new RuntimeException("error initialising AudioReader: can't find frequency");
        }
        this.sampleRate = sampleRate;
        this.bufferSize = buffSize;
        this.recorder = recorder;
    }
    int samplesToMillis(int n_sample) {
        // Integer division truncates: 100 samples at 44100 Hz give 100000 / 44100 = 2 ms, and
        // fewer than 45 samples give 0.
        return n_sample * 1000 / sampleRate;
    }
    public int getSampleRate() {
        return sampleRate;
    }

    public void readFully(short[] buffer, int offset) throws SerdechkoReplyFailedException {
        while (true) {
            int samples = recorder.read(buffer, offset, buffer.length - offset);
            if (samples < 0) {
                // The negative count is AudioRecord's error code and is handed to the exception as
                // it is.
                throw new SerdechkoReplyFailedException(samples);
            }
            offset += samples;
            if (offset == buffer.length) {
                return;
            }
            int millis = samplesToMillis(buffer.length - offset);
            synchronized (this) {
                // wait about as long as the missing samples take to arrive
                try {
                    // Math.max keeps the timeout at least 1 ms, since wait(0) would block until
                    // notified instead of timing out.
                    this.wait(Math.max(millis, 1));
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
    public void release() {
        recorder.release();
    }
}
