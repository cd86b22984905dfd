/*
 * Drives the app through the demo device under Robolectric and checks each stage of a recording:
 * the page switches, the foreground service and its notification, the running timer and signal
 * panel, the rates shown while recording, the saved zip and database rows, and the results after
 * the end. Every test calls run.start(), presses the demo button, then moves app time with
 * run.advance or run.advanceUntil while polling DongleResearchService.currentJob. That static
 * field is how the tests see the running session, and it is back to null once a recording is over.
 * run.finish() after each test closes what the test opened.
 */
package ru.ixrevia.ecgdongle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dallenex.FeatureDetectorThread;
import app.dallenex.NoOpAnalyzer;
import app.ecg.RecordingState;
import app.onboarding.ExportDialogFragment;
import app.onboarding.LanlavikFragment;
import app.onboarding.OngoingResearchFragment;
import app.renneza.zip.RecordHeader;
import app.renneza.zip.RecordReader;
import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;
import dongle.ecg.ChunkView;
import ecg.qrs.FeatureSummary;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.ecgdongle.R;

/**
 * The demo recording from the start page's demo button (default duration 30 s) on the demo device,
 * through the recording page and the recording service, to the results page.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRecordingTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own host.
     */
    private final AppHost run = new AppHost();

    @After
    public void tearDown() {
        run.finish();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) run.activity().findViewById(id)).getText().toString();
    }

    /** The thread of this name started last (an earlier recording's may still run). */
    private static Thread thread(String namePrefix) {
        // Thread ids are handed out in rising order, so the largest id among the matching threads
        // is the newest. get() throws NoSuchElementException when no thread name has the prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(namePrefix))
                .max(Comparator.comparingLong(Thread::getId)).get();
    }

    /** Start page -> demo -> recording page (service bound and in the foreground) -> results. */
    @Test
    public void demoRecordingRunsFromStartPageToResults() {
        run.start();
        assertTrue(run.page() instanceof LanlavikFragment);

        run.click(R.id.write_file);
        assertTrue(run.page() instanceof OngoingResearchFragment);
        // Waiting for the saving state, not just a non-null job, means the recording proper has
        // begun before the notification is checked.
        assertTrue(run.advanceUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.isSaving(), 10_000));

        // the service runs in the foreground with the recording notification on its channel
        DongleResearchService service = run.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // This is false while the service still holds its foreground state; the same check must
        // turn true at the end of the test.
        assertFalse(shadowOf(service).isForegroundStopped());
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel id must name a channel registered with the
        // NotificationManager, not merely be set.
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));

        // the page shows the chosen duration's timer running and the signal level panel
        assertEquals(View.VISIBLE, run.activity().findViewById(R.id.duration).getVisibility());
        // The timer text is taken before five seconds of app time pass; equal text afterwards
        // would mean the timer is not ticking.
        String before = text(R.id.duration);
        run.advance(5_000);
        assertNotEquals(before, text(R.id.duration));
        assertEquals(View.VISIBLE, run.activity().findViewById(R.id.data_warning_wrapper).getVisibility());

        // the 30 s recording ends by itself and the results page opens
        assertTrue(run.advanceUntil(() -> run.page() instanceof ExportDialogFragment, 40_000));
        // The 40 s limit above leaves 10 s past the default 30 s for saving and opening the
        // results. By then the service has left the foreground and currentJob is cleared.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, DongleResearchService.currentJob);
    }

    /** Back on the recording page ends the recording without results and frees the service. */
    /** The tooltip that opens half a second into a recording shows whole, its text on the page. */
    @Test
    public void recordingPageTooltipShowsWhole() {
        run.start();
        run.click(R.id.write_file);
        // One second of app time passes the half-second point at which the tooltip opens.
        run.advance(1_000);
        TextView tip = run.activity().findViewById(R.id.dialog_popup_text);
        assertEquals(run.app.getString(R.string.signalSaveSwitchHint), tip.getText().toString());
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen. Comparing the
        // visible height with the view's height then shows the text is not cut off at the top or
        // bottom.
        assertTrue(tip.getGlobalVisibleRect(shown));
        assertEquals(tip.getHeight(), shown.height());
    }

    @Test
    public void backDuringTheRecordingDropsIt() {
        run.start();
        run.click(R.id.write_file);
        // Back is pressed only after the minimum duration is reached, so the drop happens to a
        // recording that has passed that point.
        assertTrue(run.advanceUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.isMinDurationReached(), 20_000));
        run.activity().onBackPressed();
        // One second of app time lets the back press take effect. Then the start page, no session
        // and a service out of the foreground must all hold.
        run.advance(1_000);
        assertTrue(run.page() instanceof LanlavikFragment);
        assertEquals(null, DongleResearchService.currentJob);
        assertTrue(shadowOf(run.service.get()).isForegroundStopped());
    }

    /** While the demo records, the page shows the heart rate found in the made ECG (75 bpm). */
    @Test
    public void heartRateOfTheDemoSignalIsShownWhileRecording() {
        run.start();
        // a 60 s recording (second duration choice), long enough for the stress index too
        ((Spinner) run.activity().findViewById(R.id.spinner)).setSelection(1);
        run.click(R.id.write_file);
        // The rate field stays empty until beats have been found; 15 s of app time bounds that
        // wait.
        assertTrue(run.advanceUntil(() -> !text(R.id.signal_rate_primary).isEmpty(), 15_000));
        // 75 bpm is one beat every 60000 / 75 = 800 ms, the period with which the saved samples
        // repeat in the save test.
        assertEquals("75", text(R.id.signal_rate_primary));
        // Still the recording page, since the chosen 60 s recording has not ended.
        assertTrue(run.page() instanceof OngoingResearchFragment);
        // once 30 s of beats are in, the stress index of the (perfectly regular) rhythm shows too
        assertTrue(run.advanceUntil(() -> !text(R.id.signal_rate_secondary).isEmpty(), 30_000));
        assertEquals("62500", text(R.id.signal_rate_secondary));
        assertEquals(View.VISIBLE, run.activity().findViewById(R.id.signal_rate_secondary).getVisibility());
    }

    /**
     * The finished demo recording leaves its zip (samples, header, analysis, chunk numbers, log), its database rows,
     * and reads back: the header through RecordReader, the samples through the research's reader.
     */
    @Test
    public void demoRecordingIsSavedAndReadsBack() throws Exception {
        run.start();
        run.click(R.id.write_file);
        // 45 s covers the default 30 s recording, its saving and the opening of the results page.
        assertTrue(run.advanceUntil(() -> run.page() instanceof ExportDialogFragment, 45_000));

        Research research = DaoProvider.getInstance().getResearchDao().findLatest();
        assertNotNull(research);
        // The delta of 1 lets the stored rate be anywhere from 74 to 76.
        assertEquals(75, research.getHr(), 1);
        List<LanlavikFile> files = new ArrayList<>(research.getFiles());
        // One recording leaves exactly one file, the zip read below.
        assertEquals(1, files.size());
        String path = files.get(0).getPath();

        RecordReader reader = new RecordReader(path);
        RecordHeader header = reader.getHeader();
        assertNotNull(header);
        // Gathering the names into a set lets the check below use containsAll, so the zip may also
        // hold further entries.
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(path)) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // The set's text is the failure message, listing the entries actually found.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(
                header.getFileName(), header.entryName(header.channels[0]), "analysis.json",
                "chunkNumbers.txt", "log.txt")));
        // one analysed span with the made ECG's rate (75 bpm)
        FeatureSummary[] segments = reader.readSegments();
        // The reader is closed once header and segments are read, before the samples are read
        // through the research.
        reader.close();
        // Exactly one analysed span, with an average from 73 to 77 bpm.
        assertEquals(1, segments.length);
        assertEquals(75, segments[0].average, 2);

        // about 30 s of samples come back, repeating every beat (800 samples at 1000 Hz)
        List<Integer> samples = new ArrayList<>();
        // Each ChunkView's getSamples()[0] is the first channel's block; blocks are appended in
        // reading order.
        ClosableIterator chunks = ResearchFactory.getInstance().copy(research).createReader();
        while (chunks.hasNext()) {
            int[] block = ((ChunkView) chunks.next()).getSamples()[0];
            for (int v : block) {
                samples.add(v);
            }
        }
        chunks.close();
        // The count read back must equal the header's length. 30 s at 1000 Hz is 30000, and the
        // 29000 to 31000 range allows for the exact end point.
        assertEquals(header.length, samples.size());
        assertTrue(String.valueOf(samples.size()), samples.size() >= 29_000 && samples.size() <= 31_000);
        int max = 0;
        // Each sample must equal the one 800 samples on, one beat at 75 bpm and 1000 Hz. Stopping
        // at size - 800 keeps i + 800 in range; for 30000 samples that is 29200 comparisons.
        for (int i = 0; i + 800 < samples.size(); i++) {
            assertEquals("sample " + i, (int) samples.get(i), (int) samples.get(i + 800));
            max = Math.max(max, samples.get(i));
        }
        // A flat or all-zero signal would pass the periodicity check, so the peak must also exceed
        // 1000 stored units.
        assertTrue(max > 1000);
    }

    /**
     * The results show the recording's heart rate also when the detector starts anew after the
     * end, before the saver is done.
     */
    @Test
    public void resultsKeepTheHeartRateWhenTheDetectorStartsAnewAfterTheEnd() {
        run.start();
        run.click(R.id.write_file);
        assertTrue(run.advanceUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.isSaving(), 10_000));
        // The saver's HandlerThread looper lets the test queue work onto that thread. thread()
        // picks the newest thread of each name, since threads from an earlier recording may still
        // run.
        Handler saver = new Handler(((HandlerThread) thread("dongle chunk saver thread")).getLooper());
        FeatureDetectorThread detector = (FeatureDetectorThread) thread("feature detector thread");
        // The latch is opened by the detector when it takes the analyzer queued below.
        CountDownLatch restarted = new CountDownLatch(1);
        DongleResearchService.currentJob.getStatus().addObserver(new ResearchObserver() {
            @Override
            public void onResearchEvent(ResearchStatus status, ResearchEvent event) {
                // the end is due (Finishing follows in this main looper pass): the saver waits from
                // before the flush until the detector has started anew
                if (event == ResearchEvent.GotMaxDuration) {
                    // The posted wait holds the saver until the latch opens. The 10 s bound stops
                    // it waiting for ever if the detector never takes the analyzer; the count
                    // check below then fails.
                    saver.post(() -> Uninterruptibles.awaitUninterruptibly(restarted, 10, TimeUnit.SECONDS));
                }
            }

            @Override
            public void onResearchStateChanged(ResearchStatus status, RecordingState from, RecordingState to) {
                // ResearchFeatures (told first) has just queued the flush; a frame after it starts a new
                // analyzer: here a lead change without a lead, which changes nothing
                if (to == RecordingState.Finishing) {
                    // A call to getMode means the detector has taken this analyzer, i.e. started
                    // anew, and that releases the saver.
                    detector.enqueue(new NoOpAnalyzer(NoOpAnalyzer.AnalyzerCommand.ChangeAnalyzeLead) {
                        @Override
                        public AnalyzerCommand getMode() {
                            restarted.countDown();
                            return super.getMode();
                        }
                    });
                }
            }
        });
        assertTrue(run.advanceUntil(() -> run.page() instanceof ExportDialogFragment, 45_000));
        // A zero count shows the restart happened before the saver went on, the order the test
        // sets up.
        assertEquals(0, restarted.getCount());
        // The rate field fills shortly after the page opens. It must still read 75 despite the
        // detector starting anew.
        assertTrue(run.advanceUntil(() -> !text(R.id.linear_layout_today).isEmpty(), 5_000));
        assertEquals("75", text(R.id.linear_layout_today));
    }
}
