/*
 * Runs AudioReader and FrameDecoder in Robolectric with AudioRecord shadowed by PickyAudioInput,
 * whose static fields decide which rates may record and how many samples one read returns, and
 * whose reads are served from a shared MadeDongleAudio. Each test sets these fields first and then
 * builds the reader or decoder. tearDown puts the fields back, so one test's rates never reach the
 * next. The decoded frames are compared with MadeDongleAudio.ecg.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import ru.ixrevia.common.lanlavik.SimpleLanlavikSettingsStorage;
import ru.ixrevia.serdechkotransport.EcgDongleConfig;
import ru.ixrevia.serdechkotransport.ElectrodePosition;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;
import ru.ixrevia.serdechkotransport.device.SerdechkoDevice;
import ru.ixrevia.serdechkotransport.exception.SerdechkoReplyFailedException;

/**
 * The audio input of the audio dongle: the sample rate AudioReader settles on, and how
 * FrameDecoder cuts the audio into 100-sample frames through the decoder, carrying the audio the
 * decoder did not use into the next frame. The phone is an audio input that starts only at some
 * rates and hands out audio in small reads (PickyAudioInput), playing the made dongle audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioFramesTest.PickyAudioInput.class)
public class AudioFramesTest {

    /** An audio input that records only at the given rates and returns at most readLimit samples a read. */
    @Implements(AudioRecord.class)
    public static class PickyAudioInput {
        /**
         * Static because Robolectric creates the shadow instances; an empty set refuses every
         * rate.
         */
        static Set<Integer> rates = new HashSet<>();
        static int readLimit = Integer.MAX_VALUE;
        /**
         * At speed 100 the 4 s that the frame test reads arrive in about 40 ms of real time. It is
         * never installed as a source provider; the shadow calls get on it directly.
         */
        static MadeDongleAudio audio = new MadeDongleAudio(100);

        @RealObject
        private AudioRecord record;

        /** What a phone reports for a rate its input cannot record at: ERROR_BAD_VALUE. */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A supported rate gives the byte size of 100 ms of 16-bit mono audio, with integer
            // division: 11025 / 10 * 2 = 2204.
            return rates.contains(rate) ? rate / 10 * 2 : AudioRecord.ERROR_BAD_VALUE;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
            // Each read is cut to readLimit before the made audio fills it.
            return audio.get(record).readInShortArray(data, offset, Math.min(size, readLimit), blocking);
        }
    }

    @After
    public void tearDown() {
        // Static fields outlive the test instance, so they are reset after every test.
        PickyAudioInput.rates = new HashSet<>();
        PickyAudioInput.readLimit = Integer.MAX_VALUE;
    }

    private static void phoneRecordsAt(Integer... rates) {
        PickyAudioInput.rates = new HashSet<>(Arrays.asList(rates));
    }

    @Test
    public void readerTakesTheFirstRateAtWhichRecordingStarts() {
        phoneRecordsAt(44100, 22050, 11025, 8000);
        AudioReader reader = new AudioReader();
        assertEquals(44100, reader.getSampleRate());
        reader.release();

        phoneRecordsAt(8000, 11025);
        reader = new AudioReader();
        // With only 8000 and 11025 allowed the reader settles on 11025, so 11025 is tried before
        // 8000.
        assertEquals(11025, reader.getSampleRate());
        reader.release();

        phoneRecordsAt(8000);
        reader = new AudioReader();
        assertEquals(8000, reader.getSampleRate());
        reader.release();

        phoneRecordsAt();
        // When no rate records, the constructor fails instead of returning a reader.
        RuntimeException none = assertThrows(RuntimeException.class, AudioReader::new);
        assertTrue(none.getMessage(), none.getMessage().contains("can't find frequency"));
    }

    /**
     * At 11025 Hz 100 ms of ECG take 1102.5 audio samples: the decoder gets 1103 a frame and leaves
     * one unused every other frame, which must open the next frame. Frames are numbered from 0 and
     * hold the made ECG without a slip over 4 s; a closed input fails the next frame.
     */
    @Test
    public void framesCarryTheAudioLeftOverIntoTheNext() throws Exception {
        phoneRecordsAt(11025, 8000);
        // With at most 800 samples per read, filling the 1103-sample buffer takes at least two
        // reads (800 + 303), so each frame is built from partial reads.
        PickyAudioInput.readLimit = 800;
        SimpleLanlavikSettingsStorage display = new SimpleLanlavikSettingsStorage(
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        SerdechkoStartConfig start = new SerdechkoStartConfig(30_000, ElectrodePosition.PlugTop,
                new SerdechkoDevice(), false, display);
        FrameDecoder decoder = new FrameDecoder(new FrameChannel(new EcgDongleConfig(1)),
                (SerdechkoStartConfig.ConnectionSettings) start.getRecord());
        // 1102.5 rounded up.
        assertEquals(1103, decoder.buffer.length);

        double worst = 0;
        for (int f = 0; f < 40; f++) {
            PooledFrame frame = decoder.nextFrame();
            assertEquals(f, frame.getChunkNum());
            float[] samples = frame.takeSamples(); // the decoded ECG in mV
            assertEquals(100, samples.length);
            for (int i = 0; i < 100; i++) {
                // This is the centre of ECG sample i of frame f at 1000 Hz; for example f = 3 and
                // i = 20 give (300 + 20 + 0.5) / 1000 = 0.3205 s.
                double t = (f * 100 + i + 0.5) / 1000;
                worst = Math.max(worst, Math.abs(samples[i] - MadeDongleAudio.ecg(t)));
            }
        }
        assertTrue("largest difference " + worst + " mV", worst < 0.01);

        decoder.close();
        // After close, the next frame fails with SerdechkoReplyFailedException instead of
        // returning.
        assertThrows(SerdechkoReplyFailedException.class, decoder::nextFrame);
    }
}
