/*
 * Drives the launcher activity MainActivityEcgStick under Robolectric and checks its page
 * navigation. It looks at which fragment fills the R.id.page container, how many back stack
 * entries exist, whether the toolbar menu shows, and when Back finishes the activity. Every action
 * goes through a helper that then idles the main looper for 600 ms, so posted fragment
 * transactions and delayed work run before the next assertion. Each launch builds a new activity,
 * and state crosses launches only where pageStateSurvivesRestarts asks for it.
 */
package ru.ixrevia.ecgdongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.onboarding.BlankPageFragment;
import app.onboarding.LanlavikFragment;
import app.onboarding.OnboardingFragment;
import app.ui3.AppDependencies;
import ru.ixrevia.ecgdongle.router.Page;
import ui.InfoFragment;

/**
 * From the launcher: the start page with its controls, Back, the page kept across a
 * restart, and the instructions / no-dongle help / info pages opened from the start page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPagesTest {

    /** Launched as on a phone: it has a microphone, so the audio dongle is found. */
    private static ActivityController<MainActivityEcgStick> launch() {
        // This must run before buildActivity so that the feature is already present when the
        // activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, postCreate, resume and visible, in
        // that order.
        ActivityController<MainActivityEcgStick> c = Robolectric.buildActivity(MainActivityEcgStick.class, intent).setup();
        settle();
        return c;
    }

    private static void settle() {
        // Idling for 600 ms of clock time also runs messages posted with delays up to 600 ms, not
        // only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static Fragment page(MainActivityEcgStick a) {
        // Returns the fragment currently attached to the page container, or null if none is.
        return a.getSupportFragmentManager().findFragmentById(R.id.page);
    }

    private static void pressBack(MainActivityEcgStick a) {
        // Both events share one timestamp. A down and an up are both sent because an activity acts
        // on Back at the key-up of a tracked key-down.
        long now = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        settle();
    }

    private static void click(MainActivityEcgStick a, int id) {
        View v = a.findViewById(id);
        // The resource entry name in the message tells which view was missing or hidden.
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        assertTrue(a.getResources().getResourceEntryName(id) + " shown", v.isShown());
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails here.
        assertTrue(v.performClick());
        settle();
    }

    /** Chooses an item of the toolbar's options menu, as the overflow popup would. */
    private static void chooseMenu(MainActivityEcgStick a, int id) {
        MenuItem item = a.getToolbar().getMenu().findItem(id);
        assertNotNull(item);
        assertTrue(item.isVisible());
        // The item is dispatched as if it were chosen, and the call returns true only when
        // something handled it. The visibility check above keeps a hidden item from passing.
        assertTrue(a.getToolbar().getMenu().performIdentifierAction(id, 0));
        settle();
    }

    private static boolean menuShown(MainActivityEcgStick a) {
        Menu menu = a.getToolbar().getMenu();
        MenuItem item = menu.findItem(R.id.menu_instructions);
        // The instructions item stands for the whole menu, which is hidden while the instructions
        // page is open.
        return item != null && item.isVisible();
    }

    @Test
    public void startPageOpensWithItsControlsAndBackFinishes() {
        ActivityController<MainActivityEcgStick> c = launch();
        MainActivityEcgStick a = c.get();

        assertTrue(page(a) instanceof LanlavikFragment);
        // The start page is itself one back stack entry, so Back empties the stack and finishes
        // the activity, as checked below.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        Spinner duration = a.findViewById(R.id.spinner);
        Spinner placement = a.findViewById(R.id.empty_spinner);
        // The spinners hold six duration choices and four placement choices.
        assertEquals(6, duration.getCount());
        assertEquals(4, placement.getCount());
        for (int id : new int[]{R.id.write_eprom, R.id.write_file, R.id.write_command}) {
            View button = a.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.isEnabled());
            assertTrue(button.hasOnClickListeners());
        }
        // The version label on the start page is compared exactly.
        assertEquals("1.44-se (98)", ((TextView) a.findViewById(R.id.bonus_desc)).getText().toString());
        assertTrue(menuShown(a));

        pressBack(a);
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void pageStateSurvivesRestarts() {
        // recreated with its saved state (e.g. turned): the same pages, no second start page
        ActivityController<MainActivityEcgStick> first = launch();
        chooseMenu(first.get(), R.id.menu_no_dongle_help);
        // recreate() saves state, destroys the activity and creates a new one. The restored
        // fragment manager must bring back both entries without adding a second start page.
        first.recreate();
        settle();
        assertTrue(page(first.get()) instanceof BlankPageFragment);
        assertEquals(2, first.get().getSupportFragmentManager().getBackStackEntryCount());
        pressBack(first.get());
        assertTrue(page(first.get()) instanceof LanlavikFragment);

        // the app goes to the background; then a page is asked for (as a device event would)
        first.pause().saveInstanceState(new Bundle()).stop();
        // The page is asked for through the process-wide navigator in AppDependencies while no
        // activity is in front.
        AppDependencies.instance.getNavigator().showPage(Page.info());
        settle();
        first.destroy();

        // the next start opens on that page, and it is shown once only
        ActivityController<MainActivityEcgStick> second = launch();
        // Back from this page finishes the activity at once, so it was not pushed on top of a
        // start page.
        assertTrue(page(second.get()) instanceof InfoFragment);
        pressBack(second.get());
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();

        // A later launch opens on the start page again, so the request was used up by the second
        // launch.
        MainActivityEcgStick third = launch().get();
        assertTrue(page(third) instanceof LanlavikFragment);
    }

    @Test
    public void instructionsHelpAndInfoOpenFromTheStartPageAndBackReturns() {
        MainActivityEcgStick a = launch().get();

        // instructions: slides with next / prev, next hidden on the last one, close goes back
        chooseMenu(a, R.id.menu_instructions);
        assertTrue(page(a) instanceof OnboardingFragment);
        assertFalse(menuShown(a));
        ViewPager pager = a.findViewById(R.id.pager);
        int slides = pager.getAdapter().getCount();
        assertEquals(5, slides);
        assertEquals("How to record with the ECG dongle", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // The loop presses next slides - 1 times. With 5 slides it ends on index 4, the last
        // slide, where next is gone; prev then gives index 3, which is slides - 2.
        for (int i = 1; i < slides; i++) {
            click(a, R.id.next);
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
        click(a, R.id.prev);
        assertEquals(slides - 2, pager.getCurrentItem());
        click(a, R.id.close);
        assertTrue(page(a) instanceof LanlavikFragment);
        assertTrue(menuShown(a));

        // prev on the first slide leaves the instructions too
        chooseMenu(a, R.id.menu_instructions);
        // The instructions reopen on their first slide, so prev here closes them.
        click(a, R.id.prev);
        assertTrue(page(a) instanceof LanlavikFragment);

        // no-dongle help, Back returns
        chooseMenu(a, R.id.menu_no_dongle_help);
        assertTrue(page(a) instanceof BlankPageFragment);
        assertNotNull(page(a).getView());
        pressBack(a);
        assertTrue(page(a) instanceof LanlavikFragment);

        // info: version and client id rows, its button goes back
        chooseMenu(a, R.id.menu_info);
        assertTrue(page(a) instanceof InfoFragment);
        assertTrue(((TextView) a.findViewById(R.id.bonus_desc)).getText().toString().endsWith("1.44-se (98)"));
        click(a, R.id.pay_research_upload_data);
        assertTrue(page(a) instanceof LanlavikFragment);
        // Leaving the info page through its button leaves only the start entry on the back stack,
        // and no fragment is left under that page's tag.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(a.isFinishing());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(Page.tagName(25)));
    }
}
