package ru.ixrevia.ecgdongle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import android.preference.PreferenceManager;

import app.onboarding.LanlavikFragment;
import app.ui3.AppDependencies;
import ru.ixrevia.common.lanlavik.SimpleLanlavikSettingsStorage;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.serdechkotransport.ElectrodePosition;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;
import ru.ixrevia.transport.demo.FakeDevice;
import app.onboarding.OngoingResearchFragment;
import ru.ixrevia.ecgdongle.R;

/**
 * J5: the device checks that the app's pages and its recording service make before and while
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

        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.click(R.id.write_eprom);
        assertTrue(run.page() instanceof OngoingResearchFragment);
    }

    /**
     * A paired dongle must not record while the phone charges: plugging the charger in during a
     * recording tells the user, goes back to the start page and drops the recording.
     */
    @Test
    public void chargerPluggedInStopsARecordingOnAPairedDongle() {
        run.start();
        // the app's devices are never paired; this demo device is
        FakeDevice paired = new FakeDevice(1) {
            @Override
            public boolean isPaired() {
                return true;
            }
        };
        SimpleLanlavikSettingsStorage display = new SimpleLanlavikSettingsStorage(
                PreferenceManager.getDefaultSharedPreferences(run.app));
        AppDependencies.instance.getNavigator().showPage(new Page(new SerdechkoStartConfig(
                30_000, ElectrodePosition.values()[0], paired, false, display)));
        run.idle();
        assertTrue(run.page() instanceof OngoingResearchFragment);
        assertTrue(run.advanceUntil(() -> DongleResearchService.currentJob != null
                && DongleResearchService.currentJob.isSaving(), 10_000));

        run.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        run.advance(1_000);

        assertEquals(run.app.getString(R.string.device_event_charging), lastDialogMessage());
        assertTrue(run.page() instanceof LanlavikFragment);
        assertEquals(null, DongleResearchService.currentJob);
        assertTrue(shadowOf(run.service.get()).isForegroundStopped());
    }
}
