/*
 * Checks under Robolectric that the app's resources load. A generated view binding must inflate
 * its layout with the app theme, and numeric resource ids written as literals in code must still
 * equal the generated R constants.
 */
package ru.ixrevia.ecgdongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.binding.SpinnerCardBinding;
import app.util.DurationFormatter;
import heartrate.DistressLabels;

/** The app's resources load, and the numeric ids the code holds resolve to their pinned resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The Robolectric application is enough to reach the merged resources, so no activity is
     * built.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void layoutsInflateAndPinnedIdsResolve() {
        // a binding of the app inflates its layout and finds every view it binds
        SpinnerCardBinding card = SpinnerCardBinding.inflate(
                LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme)), null, false);
        assertNotNull(card.getRoot().findViewById(R.id.write_file));

        // holder classes (app.resources4.StringIds, dongle.transport.StringIds) and literal ids in code
        assertEquals(0x7f12000b, R.string.Hz);
        assertEquals(context.getString(R.string.distress_compensated), DistressLabels.distressLabel(120, context));
        assertEquals("1 min 5 s", DurationFormatter.formatDuration(context.getResources(), 65_000));
        // The literal must give the same text as the named id, which shows it still points to that
        // string.
        assertEquals(context.getString(R.string.intent_security_error), context.getString(2131886357));
        assertEquals(R.style.DeviceGuardDialog, 2131951914);
    }
}
