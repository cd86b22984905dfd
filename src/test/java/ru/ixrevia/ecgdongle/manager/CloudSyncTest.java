/*
 * Checks the sync of unsent recordings end to end. Recordings saved by SavedRecording start
 * without a measurement id, starting the activity starts the sending, and Poll waits until the
 * stored rows get ids. Each test starts StandInServer afresh and calls FreshProcess.reset before
 * using the application context. Sent notices are read back as JSON files under the server's
 * measurements directory, each named by its measurement id.
 */
package ru.ixrevia.ecgdongle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.network.FreshProcess;
import app.network.Poll;
import app.network.SavedRecording;
import app.network.StandInServer;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;

/**
 * The background sync of unsent recordings: CardioCloudNotifier, started with the app, sends
 * each recording without a measurement id as measurement_notify to the stand-in server and keeps
 * the id the server gives; a failed send is retried while the app is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private Context context;
    /**
     * This is the root directory of what the server stores; notices are found relative to it.
     */
    private Path server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void unsentRecordingsAreSentWhenTheAppComesToFront() throws Exception {
        // Two recordings let the test check that each one gets its own id.
        Research first = SavedRecording.create(context, 60_000);
        Research second = SavedRecording.create(context, 30_000);

        Robolectric.buildActivity(MainActivityEcgStick.class).setup();

        Poll.until("both recordings sent", () -> measurementId(first) != null && measurementId(second) != null);
        JSONObject notice = new JSONObject(read(server.resolve("measurements").resolve(measurementId(first) + ".json")));
        assertEquals(measurementId(first), notice.getString("measurementId"));
        JSONObject device = notice.getJSONArray("devices").getJSONObject(0);
        assertEquals("ecg", device.getString("type"));
        // The serial number sent is the string form of the recording device's uuid.
        assertEquals(first.getResearchConfig().getDevice().getUuidString(), device.getString("serialnum"));
        assertTrue(notice.getBoolean("demo"));
        assertTrue(!measurementId(first).equals(measurementId(second)));
    }

    @Test
    public void failedSendIsRetriedLater() throws Exception {
        Research research = SavedRecording.create(context, 60_000);
        // The server is stopped before the activity starts, so the first send fails.
        StandInServer.stop();
        try {
            Robolectric.buildActivity(MainActivityEcgStick.class).setup();
            // A non-null retryTask in the notifier means a retry was scheduled after the failure.
            Poll.until("the retry after the failed send", () -> retryScheduled());
            assertNull(measurementId(research));
        } finally {
            // finally restarts the server even when the poll fails.
            StandInServer.start();
        }
        Poll.settle();
        // Right after the restart nothing is sent yet, because the retry waits for its delay and
        // not for the server.
        assertNull(measurementId(research));
        // The retry is due 15 s after the failure.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        Poll.until("the retried send", () -> measurementId(research) != null);
        assertTrue(Files.exists(server.resolve("measurements").resolve(measurementId(research) + ".json")));
    }

    private static boolean retryScheduled() {
        try {
            // Reads the field by reflection. A renamed or missing field fails the test with an
            // AssertionError instead of reading as false.
            java.lang.reflect.Field f = CardioCloudNotifier.class.getDeclaredField("retryTask");
            f.setAccessible(true);
            return f.get(CardioCloudNotifier.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String measurementId(Research research) {
        // The row is read again from the DAO on each call, so polls see the id the notifier
        // writes; a missing row gives null.
        Research stored = DaoProvider.getInstance().getResearchDao().get(research.getId());
        return stored == null ? null : stored.getMeasurementId();
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }
}
