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
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.onboarding.ExportDialogFragment;
import app.onboarding.LanlavikFragment;
import app.onboarding.OngoingResearchFragment;
import ru.ixrevia.ecgdongle.R;

/**
 * The demo recording from the start page's demo button (default duration 30 s) on the demo device,
 * through the recording page and the recording service, to the results page.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRecordingTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.finish();
    }

    private String text(int id) {
        return ((TextView) run.activity().findViewById(id)).getText().toString();
    }

    /** J3: start page -> demo -> recording page (service bound and in the foreground) -> results. */
    @Test
    public void demoRecordingRunsFromStartPageToResults() {
        run.start();
        assertTrue(run.page() instanceof LanlavikFragment);

        run.click(R.id.write_file);
        assertTrue(run.page() instanceof OngoingResearchFragment);
        assertTrue(run.advanceUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.isSaving(), 10_000));

        // the service runs in the foreground with the recording notification on its channel
        DongleResearchService service = run.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(shadowOf(service).isForegroundStopped());
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));

        // the page shows the chosen duration's timer running and the signal level panel
        assertEquals(View.VISIBLE, run.activity().findViewById(R.id.duration).getVisibility());
        String before = text(R.id.duration);
        run.advance(5_000);
        assertNotEquals(before, text(R.id.duration));
        assertEquals(View.VISIBLE, run.activity().findViewById(R.id.data_warning_wrapper).getVisibility());

        // the 30 s recording ends by itself and the results page opens
        assertTrue(run.advanceUntil(() -> run.page() instanceof ExportDialogFragment, 40_000));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, DongleResearchService.currentJob);
    }
}
