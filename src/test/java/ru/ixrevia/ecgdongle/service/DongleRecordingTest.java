/*
 * Runs recordings from the audio dongle under Robolectric. The microphone feature is on for every
 * test, and the audio permission is answered through the shadow activity. recordUntil moves app
 * time in step with run.microphone, so audio arrives at the pace the app's clock expects. The
 * tests check that the saved samples match MadeDongleAudio.ecg, that recording survives a stopped
 * and a recreated activity, that a refused permission leaves the microphone unopened, and that an
 * unreadable source does not block the next Start.
 */
package ru.ixrevia.ecgdongle.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import app.audio.MadeDongleAudio;
import app.ecg.RecordingState;
import app.onboarding.ExportDialogFragment;
import app.onboarding.LanlavikFragment;
import app.onboarding.OngoingResearchFragment;
import dongle.api.Band;
import dongle.ecg.ChunkView;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.serdechkotransport.EcgDongleConfig;
import ru.ixrevia.serdechkotransport.device.SerdechkoDevice;

/**
 * A recording from the audio dongle, from the start page's Start button through the audio
 * input (Robolectric's audio record source playing made dongle audio, AppHost.microphone), the
 * decoder (the native library's stand-in) and the dongle transport into the recording service, to
 * the saved recording and the results page.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleRecordingTest {
    private final AppHost run = new AppHost();

    @Before
    public void setUp() {
        // Set before any test starts the app, so the start page sees an audio input in every test.
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    @After
    public void tearDown() {
        run.finish();
    }

    /** The user answers the app's request for the permission to record audio. */
    private void answerAudioPermission(boolean grant) {
        // The last request must be the app's own, for RECORD_AUDIO alone, before the test answers
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(run.activity()).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        if (grant) {
            // The shadow's grant state is set before the callback, so any later permission check
            // by the app agrees with the answer given.
            shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(run.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        run.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the work the app posted in reply to the answer.
        run.idle();
    }

    /** Moves the app's clock in step with the made microphone until done, at most maxMs of app time. */
    private boolean recordUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        // App time t ms may not run ahead of t / speed ms of real time since this start. With
        // speed 2, t = 1000 waits until 500 ms of real time have passed.
        long start = System.nanoTime();
        for (long t = 0; t <= maxMs; t += 100) {
            if (done.getAsBoolean()) {
                return true;
            }
            run.advance(100);
            // t * 1e6 turns app milliseconds into nanoseconds; dividing by run.microphone.speed
            // gives the real time by which the microphone has produced that much audio.
            long wait = start + (long) (t * 1e6 / run.microphone.speed) - System.nanoTime();
            if (wait > 0) {
                // The wait in nanoseconds is split into whole milliseconds and the rest, e.g.
                // 2500000 ns is 2 ms and 500000 ns.
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        }
        // The loop checks done before each step, so the step at t = maxMs is followed by one more
        // check here with no further time.
        return run.advanceUntil(done, 0);
    }

    /**
     * Start with the dongle (default duration 30 s): the app asks for the microphone, records the
     * made audio and opens the results; the saved samples are the made ECG, 75 beats a minute.
     */
    @Test
    public void dongleRecordingRunsFromStartPageToSavedResults() throws Exception {
        run.start();
        run.click(R.id.write_eprom);
        answerAudioPermission(true);
        assertTrue(run.page() instanceof OngoingResearchFragment);
        // The recording page must be set up for a SerdechkoDevice, not the demo device.
        assertTrue(((OngoingResearchFragment) run.page()).getConfig().device instanceof SerdechkoDevice);

        assertTrue(recordUntil(() -> run.page() instanceof ExportDialogFragment, 60_000));
        assertNull(DongleResearchService.currentJob);
        // The microphone was opened exactly once, at 44100 Hz.
        assertEquals(Collections.singletonList(44100), run.microphone.rates);

        Research research = DaoProvider.getInstance().getResearchDao().findLatest();
        assertNotNull(research);
        assertEquals(75, research.getHr(), 1);
        List<Integer> samples = new ArrayList<>();
        ClosableIterator chunks = ResearchFactory.getInstance().copy(research).createReader();
        while (chunks.hasNext()) {
            for (int v : ((ChunkView) chunks.next()).getSamples()[0]) {
                samples.add(v);
            }
        }
        chunks.close();
        // 30 s at 1000 Hz is 30000 samples; the range allows for where the recording starts and
        // ends.
        assertTrue(String.valueOf(samples.size()), samples.size() >= 29_000 && samples.size() <= 31_000);

        // stored units of the dongle's band in mV; sample k of the audio's ECG covers its k-th ms
        double mvPerUnit = new Band(0, new EcgDongleConfig(1)).getScaleFactor();
        // The saved samples start at an unknown point of the audio, so the lag is searched over
        // one beat, 800 ms at 75 bpm. For each lag the largest error over the first 800 samples is
        // taken; the smallest such error wins, and the first lag wins a tie.
        int lag = 0;
        double best = Double.MAX_VALUE;
        for (int l = 0; l < 800; l++) {
            double worst = 0;
            for (int i = 0; i < 800; i++) {
                // (i + l + 0.5) / 1000 is the middle of the sample's millisecond in seconds; e.g.
                // i = 0 with lag 3 is compared with ecg(0.0035).
                worst = Math.max(worst, Math.abs(samples.get(i) * mvPerUnit - MadeDongleAudio.ecg((i + l + 0.5) / 1000)));
            }
            if (worst < best) {
                best = worst;
                lag = l;
            }
        }
        double worst = 0;
        // With the lag fixed, every sample must match the made ECG within 0.01 mV.
        for (int i = 0; i < samples.size(); i++) {
            worst = Math.max(worst, Math.abs(samples.get(i) * mvPerUnit - MadeDongleAudio.ecg((i + lag + 0.5) / 1000)));
        }
        assertTrue("largest difference " + worst + " mV", worst < 0.01);
    }

    /**
     * The screen going off stops the recording page; the recording goes on in the service while
     * the dongle's audio input is open, and the page shows it again when the screen comes back, and
     * when the app is opened anew from the launcher (the navigator picks the recording page).
     */
    @Test
    public void recordingGoesOnWhileTheScreenIsOff() throws Exception {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.start();
        run.click(R.id.write_eprom);
        assertTrue(recordUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.getStatus().getState() == RecordingState.Saving, 10_000));
        // The session is kept to show later that the same object survives the page's stop and the
        // activity's recreation.
        ResearchSession recording = DongleResearchService.currentJob;

        // Pausing and stopping the activity stands for the screen going off; two seconds of app
        // time then pass with no page shown.
        run.activity.pause().stop();
        run.advance(2_000);
        assertSame(recording, DongleResearchService.currentJob);
        assertTrue(recording.isSaving());

        // Starting and resuming the same activity stands for the screen coming back.
        run.activity.start().resume();
        run.idle();
        assertTrue(run.page() instanceof OngoingResearchFragment);

        // Destroying the activity and starting the app anew stands for opening it from the
        // launcher.
        run.activity.pause().stop().destroy();
        run.start();
        assertTrue(run.page() instanceof OngoingResearchFragment);
        assertSame(recording, DongleResearchService.currentJob);
        assertTrue(recordUntil(() -> run.page() instanceof ExportDialogFragment, 60_000));
    }

    /** Without the permission to record audio the dongle does not start and the microphone stays shut. */
    @Test
    public void refusedMicrophoneKeepsTheStartPage() {
        run.start();
        run.click(R.id.write_eprom);
        answerAudioPermission(false);
        // After one second the start page remains, the service holds no job and
        // run.microphone.rates is empty, so no opening of the made microphone was recorded.
        run.advance(1_000);
        assertTrue(run.page() instanceof LanlavikFragment);
        assertNull(run.service.get().job);
        assertTrue(run.microphone.rates.isEmpty());
    }

    /**
     * A dongle whose audio can't be read: Start tells the user; after that the next Start, with
     * readable audio, records (the failed recording does not hold the service).
     */
    @Test
    public void readErrorLetsTheNextStartRecord() throws Exception {
        // The one-element array lets the lambda below see the flag change later in the test.
        boolean[] failing = {true};
        ShadowAudioRecord.AudioRecordSource unreadable = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        };
        // While failing[0] is true, every AudioRecord gets the unreadable source, whose every read
        // returns ERROR_INVALID_OPERATION. Afterwards run.microphone supplies the made audio
        // again.
        ShadowAudioRecord.setSourceProvider(record -> failing[0] ? unreadable : run.microphone.get(record));
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.start();
        run.click(R.id.write_eprom);
        run.advance(1_000);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must end with the hint text, its _DEVICE_ placeholder removed; endsWith
        // leaves room for the text before it.
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .endsWith(run.app.getString(R.string.str_stick_introduction_research).replace("_DEVICE_", "")));
        // The positive button closes the error before the next Start.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.advance(1_000);

        failing[0] = false;
        run.click(R.id.write_eprom);
        // With the flag cleared, the second Start must record to the end and leave a saved
        // research.
        assertTrue(recordUntil(() -> run.page() instanceof ExportDialogFragment, 60_000));
        assertNotNull(DaoProvider.getInstance().getResearchDao().findLatest());
    }
}
