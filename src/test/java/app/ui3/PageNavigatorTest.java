/*
 * Checks the navigation the start pages rest on, using MainActivityEcgStick under Robolectric. It
 * covers which fragment the router gives each page id, which start page the navigator picks with
 * and without a device, how the back stack changes on each navigation, and when PersistentPages
 * stores a page. The helpers keep each step in order: launch and go always end with settle, top
 * reads the fragment in R.id.page, and stack joins the back-stack entry names with commas, oldest
 * first.
 */
package app.ui3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import app.onboarding.BlankPageFragment;
import app.onboarding.ExportDialogFragment;
import app.onboarding.LanlavikFragment;
import app.onboarding.OnboardingFragment;
import app.onboarding.OngoingResearchFragment;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.serdechkotransport.device.SerdechkoDevice;
import ru.ixrevia.transport.demo.FakeDevice;
import ui.InfoFragment;

/**
 * The navigation rules the start pages rest on: which fragment the flavor's router gives a page,
 * which start page the flavor's navigator picks, and how app.ui3.PageNavigator stacks, pops and
 * stores pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PageNavigatorTest {
    /**
     * The key under which the activity's page is stored in PersistentPages.
     */
    private static final String KEY = "MainActivityEcgStick.page";

    private static void settle() {
        // Runs every main-looper task due within the next 600 ms, so delayed fragment transactions
        // have finished before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static ActivityController<MainActivityEcgStick> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivityEcgStick> c = Robolectric.buildActivity(MainActivityEcgStick.class, intent).setup();
        settle();
        return c;
    }

    private static void go(MainActivityEcgStick a, Page page) {
        a.navigateTo(page);
        settle();
    }

    private static Fragment top(MainActivityEcgStick a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.page);
    }

    private static String stack(MainActivityEcgStick a) {
        FragmentManager fm = a.getSupportFragmentManager();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            // An empty back stack gives an empty string; otherwise names are joined oldest first.
            sb.append(i == 0 ? "" : ",").append(fm.getBackStackEntryAt(i).getName());
        }
        return sb.toString();
    }

    @Test
    public void routerGivesEachPageItsFragment() {
        PageRouter router = AppDependencies.instance.getRouter();
        java.util.List<String> route = Collections.singletonList("/");
        assertTrue(router.createFragment(new Page(18), route) instanceof LanlavikFragment);
        assertTrue(router.createFragment(new Page(new StartScanningConfig(new FakeDevice(1), 0)), route)
                instanceof OngoingResearchFragment);
        assertTrue(router.createFragment(new Page(20), route) instanceof ExportDialogFragment);
        assertTrue(router.createFragment(new Page(23), route) instanceof OnboardingFragment);
        assertTrue(router.createFragment(new Page(24), route) instanceof BlankPageFragment);
        assertTrue(router.createFragment(new Page(25), route) instanceof InfoFragment);
        // Pages 21 and 22 have no fragment, so the router returns null for them.
        assertNull(router.createFragment(new Page(21), route));
        assertNull(router.createFragment(new Page(22), route));
    }

    @Test
    public void startPageIsTheRecordingStartUnlessAnOpenDeviceIsFound() {
        // no device: the recording start page, primary, popping back to an existing entry
        Page start = AppDependencies.instance.getNavigator().buildStartPage();
        // With no device found, the start page is 18, an initial start that pops back to its tag,
        // with no scanning config.
        assertEquals(18, start.pageId);
        assertTrue(start.isInitialStart());
        assertTrue(start.isPopToTag());
        assertNull(start.startScanningConfig);

        // a phone with a microphone finds the audio dongle; not open, it leaves the start page
        // (an open one would go straight to a recording page that this flavor cannot show)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Turning on the microphone feature makes findDevice return a SerdechkoDevice; the start
        // page then equals Page.waitForUsbStick().
        assertTrue(AppDependencies.instance.getClient().findDevice(null, true) instanceof SerdechkoDevice);
        assertEquals(Page.waitForUsbStick(), AppDependencies.instance.getNavigator().buildStartPage());
    }

    @Test
    public void backStackRules() {
        MainActivityEcgStick a = launch().get();
        Fragment startFragment = top(a);
        assertEquals("WAIT_FOR_USB_STICK", stack(a));

        // each other page goes on top of the stack under its tag; the same page again only
        // refreshes it; page 22 is ignored
        go(a, new Page(23));
        go(a, new Page(24));
        go(a, new Page(24));
        go(a, new Page(22));
        // 23 and 24 push INSTRUCTIONS and NO_DONGLE_HELP. The second 24 adds no entry, and 22
        // leaves the stack as it was.
        assertEquals("WAIT_FOR_USB_STICK,INSTRUCTIONS,NO_DONGLE_HELP", stack(a));

        // the navigator's start page pops back to the existing start entry
        AppDependencies.instance.getNavigator().showPage(Page.waitForUsbStick());
        settle();
        assertEquals("WAIT_FOR_USB_STICK", stack(a));
        // The pop returns the same fragment instance, not a new one.
        assertSame(startFragment, top(a));

        // a remove-to tag pops that entry (inclusive) and what lies above it
        go(a, new Page(23));
        go(a, new Page(24));
        // Removing back to tag 23 inclusive pops INSTRUCTIONS and NO_DONGLE_HELP, then pushes INFO
        // on the start entry.
        go(a, new Page(25).withRemoveToTag(Page.tagName(23)).withRemoveToTagInclusive(true));
        assertEquals("WAIT_FOR_USB_STICK,INFO", stack(a));

        // a reusable page (the start page as the navigator's host binding shows it) and a
        // clear-stack page replace the whole stack
        AppDependencies.instance.getNavigator().bindHost(null);
        settle();
        assertEquals("WAIT_FOR_USB_STICK", stack(a));
        // bindHost(null) shows the start page again as the only entry, with a LanlavikFragment on
        // top.
        assertTrue(top(a) instanceof LanlavikFragment);
        go(a, new Page(23));
        go(a, new Page(24).withFlags(16));
        // A page with flags 16 replaces the whole stack with NO_DONGLE_HELP alone.
        assertEquals("NO_DONGLE_HELP", stack(a));
    }

    @Test
    public void pageThatCannotBeShownIsStoredUnlessItCannotBeRebuilt() {
        ActivityController<MainActivityEcgStick> c = launch();
        MainActivityEcgStick a = c.get();
        PersistentPages pages = PersistentPages.getInstance(a);
        // Leaves the activity stopped, after its state is saved, so the navigations below store
        // pages instead of showing them.
        c.pause().saveInstanceState(new Bundle()).stop();

        // a recording page carries a live config and is not stored; nor is a no-persist page
        go(a, new Page(new StartScanningConfig(new FakeDevice(1), 0)));
        go(a, new Page(24).withFlags(8));
        // A page with a live StartScanningConfig and a page with flags 8 both leave nothing
        // stored.
        assertNull(pages.load(KEY));

        // a plain page is stored, the latest one wins
        go(a, new Page(23));
        go(a, Page.info());
        // The latest page wins: Page.info() has id 25 and replaces the stored 23.
        assertEquals(25, pages.load(KEY).pageId);
        // While stopped, the back stack is not changed.
        assertEquals("WAIT_FOR_USB_STICK", stack(a));

        // once a page is shown again the stored one is dropped
        c.start().resume();
        settle();
        go(a, new Page(24));
        // After start and resume, showing a page drops the stored one.
        assertNull(pages.load(KEY));
    }
}
