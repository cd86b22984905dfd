/*
 * Drives the real app under Robolectric for the GL drawing tests. The constructor clears the
 * service's static job, registers a real service binder and sets up the launcher activity.
 * openDemoRecording then clicks through to the recording page, and createSurface hands the GL view
 * a fake surface so its render thread can start. waitFor is the shared polling loop that also
 * advances the main looper's clock. job() and recording() read the service's static currentJob
 * field by reflection. The expected order is constructor, then openDemoRecording, then
 * createSurface.
 */
package ru.ixrevia.common.lanlavik;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.ixrevia.common.lanlavik.gl.GlLanlavikView;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.service.DongleResearchService;

/**
 * Test harness: starts the app from its launcher activity, as Android does, and opens the
 * recording page of a demo recording with the start page's demo button. Android's parts that
 * Robolectric leaves out are played here: the research service's binder, and the surface of the
 * ECG view (created, sized, destroyed).
 */
public class RecordingPage {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivityEcgStick> controller;
    public final MainActivityEcgStick activity;
    /** Surface holder of the GL view with the frame a real window would give. */
    public final Surface surface = new Surface(480, 640);

    /** The surface a window gives a SurfaceView: a frame of the view's size. */
    public static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        private final int width, height;

        public Surface(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Rect getSurfaceFrame() {
            // The frame is always anchored at the origin with the constructor's size, so the
            // page's surface reports 480 by 640.
            return new Rect(0, 0, width, height);
        }

        @Override
        public android.view.Surface getSurface() {
            // A new Surface object is returned on every call; the holder keeps none.
            return new android.view.Surface();
        }
    }

    public RecordingPage() {
        // a new app process: no recording left over from an earlier test of the same JVM
        setJob(null);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A real service instance is built first so that its onBind binder can be registered; a
        // bindService for that component then receives this binder.
        DongleResearchService service = Robolectric.buildService(DongleResearchService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DongleResearchService.class), service.onBind(new Intent()));
        // The binding is registered before setup(), so it is already in place during the
        // activity's create, start and resume.
        controller = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        activity = controller.get();
        // Runs the main-thread work that setup() left posted.
        ShadowLooper.idleMainLooper();
    }

    /** The start page's demo button, then the page opens and the demo starts sending data. */
    public RecordingPage openDemoRecording() {
        activity.findViewById(R.id.write_file).performClick();
        // The page counts as open only when the fragment in R.id.page has the tag STICK_RESEARCH
        // and the ECG view is in the hierarchy.
        waitFor(() -> page() != null && "STICK_RESEARCH".equals(page().getTag())
                && activity.findViewById(R.id.research_dongle_view) != null, 5000);
        return this;
    }

    public Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page);
    }

    public ActiveResearchJoinedViews lanlavikView() {
        return activity.findViewById(R.id.research_dongle_view);
    }

    public GlLanlavikView glView() {
        // The GL view is taken to be the first child of the joined view; the cast throws if it is
        // anything else.
        return (GlLanlavikView) lanlavikView().getChildAt(0);
    }

    /** The window gives the GL view its surface. */
    public void createSurface() {
        // Same order a window follows: surfaceCreated, then surfaceChanged with the size that
        // matches the Surface frame.
        glView().surfaceCreated(surface);
        glView().surfaceChanged(surface, 1, 480, 640);
    }

    public <V extends View> V view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper (with its clock, which paces the render thread's frames) until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time, while each pass also moves the looper clock by 16 ms, so
        // simulated time runs far ahead. For example, 5000 ms at roughly 5 ms per pass allows up
        // to about 1000 passes, which is about 16 s of simulated time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                // The short real sleep gives background threads time to run between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // After the deadline, one last full idle and check, so work that is still queued can meet
        // the condition.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** The service's current job, or null. */
    public static ru.ixrevia.ecgdongle.model.ResearchSession job() {
        try {
            // currentJob is read as a static field (null target); if the field is renamed, this
            // fails with an AssertionError.
            java.lang.reflect.Field f = DongleResearchService.class.getDeclaredField("currentJob");
            f.setAccessible(true);
            return (ru.ixrevia.ecgdongle.model.ResearchSession) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setJob(ru.ixrevia.ecgdongle.model.ResearchSession job) {
        try {
            java.lang.reflect.Field f = DongleResearchService.class.getDeclaredField("currentJob");
            f.setAccessible(true);
            f.set(null, job);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running recording, or null. */
    public static app.research.DongleResearchController recording() {
        ru.ixrevia.ecgdongle.model.ResearchSession job = job();
        return job == null ? null : job.getStatus();
    }

    /** Delivers the activity intents the app started (singleTop: to the running activity). */
    public void deliverStartedActivities() {
        Intent next;
        // Drains every started intent and hands each one to the existing activity through
        // newIntent; no new activity is ever built here.
        while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            controller.newIntent(next);
        }
        ShadowLooper.idleMainLooper();
    }
}
