/*
 * Checks the guards on the dongle's Start button, with Robolectric's shadows standing for the
 * phone. Without a microphone feature, the start page shows the device-not-ready dialog and stays.
 * A charger plugged in during a recording, or still plugged in at Start, brings the charging
 * message and the start page, and leaves DongleResearchService.currentJob null. Dialog texts are
 * read through lastDialogMessage.
 */
package ru.ixrevia.ecgdongle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.onboarding.LanlavikFragment;
import app.onboarding.OngoingResearchFragment;
import ru.ixrevia.ecgdongle.R;

/**
 * The device checks that the app's pages and its recording service make before and while
 * recording, with Robolectric's shadows as the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private final AppHost run = new AppHost();

    @After
    public void tearDown() {
        run.finish();
    }

    private String lastDialogMessage() {
        // The cast expects an androidx AlertDialog; assertNotNull fails first when no dialog has
        // been shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Without an audio input there is no dongle: the start page refuses; with one it starts. */
    @Test
    public void dongleButtonWaitsForTheAudioDongle() {
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        run.start();
        run.click(R.id.write_eprom);
        assertEquals(run.app.getString(R.string.guard_device_not_ready), lastDialogMessage());
        assertTrue(run.page() instanceof LanlavikFragment);

        // Feature and permission are both set before the second press, so Start goes straight to
        // the recording page without a permission request.
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.click(R.id.write_eprom);
        assertTrue(run.page() instanceof OngoingResearchFragment);
    }

    /**
     * The audio dongle is paired to the phone, so it must not record while the phone charges:
     * plugging the charger in during a recording tells the user, goes back to the start page and
     * drops the recording; Start with the charger still in tells the user again and records nothing.
     */
    @Test
    public void chargingStopsTheAudioDongle() {
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.start();
        run.click(R.id.write_eprom);
        assertTrue(run.page() instanceof OngoingResearchFragment);
        assertTrue(run.advanceUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.isSaving(), 10_000));

        // One second of app time lets the app handle the broadcast before the checks.
        run.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        run.advance(1_000);

        // The dialog is kept so it can be dismissed and compared with the next one.
        AlertDialog stopped = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.app.getString(R.string.device_event_charging), lastDialogMessage());
        assertTrue(run.page() instanceof LanlavikFragment);
        assertEquals(null, DongleResearchService.currentJob);
        assertTrue(shadowOf(run.service.get()).isForegroundStopped());

        stopped.dismiss();
        run.click(R.id.write_eprom);
        // assertNotSame shows that the second Start opened a new dialog rather than leaving the
        // old one as the latest.
        assertNotSame(stopped, ShadowDialog.getLatestDialog());
        assertEquals(run.app.getString(R.string.device_event_charging), lastDialogMessage());
        // After a further second there is still no session: the refused Start recorded nothing.
        run.advance(1_000);
        assertEquals(null, DongleResearchService.currentJob);
    }
}
