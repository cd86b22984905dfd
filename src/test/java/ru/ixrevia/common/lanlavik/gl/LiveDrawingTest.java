/*
 * Three Robolectric tests of ECG drawing on the GL path, with the GLES host shadow counting draw
 * calls. The first two run the whole app through RecordingPage. In the first, the demo's live
 * frames fade the overlay and keep draw calls rising until the surface is destroyed. In the
 * second, the graphics dialog's chosen EGL config and quality are written to glPrefs and taken up
 * by the view. The third drives a Renderer directly on the test thread for styles 0..6 with a
 * MadeSignal buffer, collecting logged exceptions through FailureLog. Render threads are told
 * apart by name and by the set present beforehand, so a thread left by an earlier test is not
 * taken for the new one.
 */
package ru.ixrevia.common.lanlavik.gl;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.common.lanlavik.RecordingPage;
import ru.ixrevia.ecgdongle.R;
import standin.gles.GlesHostShadow;

/**
 * The live ECG of a demo recording on the GL path: recording page -> ActiveResearchJoinedViews ->
 * GlLanlavikView -> RenderThread -> Renderer (over the EGL and GLES stand-ins of stubs/egl).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlesHostShadow.class)
public class LiveDrawingTest {

    @Test
    public void demoRecordingIsDrawnLive() {
        RecordingPage page = new RecordingPage().openDemoRecording();
        View overlay = page.view(R.id.research_overlay);
        // Before any surface exists, the overlay is shown at full opacity.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);

        // Threads that exist before the surface is created are recorded so that
        // waitForRenderThread picks only the new one.
        List<Thread> before = renderThreads();
        page.createSurface();
        Thread renderThread = waitForRenderThread(before);
        assertNotNull("render thread started", renderThread);

        // the overlay fades once a frame with samples of the demo has been drawn
        assertTrue("first frame with data drawn", RecordingPage.waitFor(() -> overlay.getAlpha() == 0f, 10000));
        // Draw calls must keep rising after the first data frame, which shows frames keep coming
        // rather than one being drawn once.
        int draws = GlesHostShadow.drawCalls();
        assertTrue(RecordingPage.waitFor(() -> GlesHostShadow.drawCalls() > draws, 2000));
        assertTrue(renderThread.isAlive());
        assertNotNull(page.lanlavikView().getEglConfig());

        // the window takes the surface away: the render thread ends
        page.glView().surfaceDestroyed(page.surface);
        // Checked with no waiting, so surfaceDestroyed must have ended the render thread by the
        // time it returns.
        assertFalse(renderThread.isAlive());
    }

    /**
     * Graphics settings: a long press on the recording page's button opens the dialog with the
     * EGL configs of the running GL view; Apply sends the choice back to the page, which keeps it
     * (glPrefs) and rebuilds the renderer with it.
     */
    @Test
    public void graphicsDialogKeepsTheChosenConfig() {
        RecordingPage page = new RecordingPage();
        // an unlimited recording (the start page's last duration), so the recording page stays
        // while the dialog is used: a timed demo ends and opens the results page, and under
        // Robolectric the render thread's frames move the app's clock much faster than real time
        ((android.widget.Spinner) page.view(R.id.spinner)).setSelection(5);
        page.openDemoRecording();
        page.createSurface();
        // The EGL configs become known only after the render thread has set up EGL, so the test
        // polls for them.
        assertTrue(RecordingPage.waitFor(() -> page.lanlavikView().getEglConfigs() != null, 5000));
        com.android.grafika.gles10.EglConfigInfo[] configs = page.lanlavikView().getEglConfigs();
        // At least two configs are needed so that index 1 is a real change from the default.
        assertTrue(configs.length > 1);

        page.view(R.id.research_fab).performLongClick();
        // (the dialog listens to its spinners only a second after it opens: the choices below are
        // made before, and taken by Apply)
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment pageFragment = page.page();
        ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment dialog = null;
        // The dialog is a child fragment of the recording page, so it is looked for in the page's
        // child manager, not in the activity's manager.
        for (androidx.fragment.app.Fragment f : pageFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment) dialog = (ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment) f;
        }
        assertNotNull("dialog shown", dialog);
        View root = dialog.getView();
        android.widget.Spinner configSpinner = root.findViewById(R.id.graphicsSettingsDialogConfigSpinner);
        android.widget.Spinner qualitySpinner = root.findViewById(R.id.graphicsSettingsDialogLogQualitySpinner);
        // The config spinner holds one entry per config, in the same order, with toSummary() as
        // the item text.
        assertEquals(configs.length, configSpinner.getCount());
        assertEquals(configs[0].toSummary(), configSpinner.getItemAtPosition(0));
        configSpinner.setSelection(1, false);
        qualitySpinner.setSelection(2, false);

        // Export: a report of the configs is written and offered for sharing
        org.robolectric.Shadows.shadowOf(page.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root.findViewById(R.id.graphicsSettingsDialogExport).performClick();
        // A one-element array lets the lambda store the share intent it finds.
        android.content.Intent[] shared = new android.content.Intent[1];
        assertTrue("report shared", RecordingPage.waitFor(() -> {
            android.content.Intent next = org.robolectric.Shadows.shadowOf(page.app).getNextStartedActivity();
            if (next != null && android.content.Intent.ACTION_SEND.equals(next.getAction())) shared[0] = next;
            else if (next != null) page.controller.newIntent(next); // the dialog's live previews
            return shared[0] != null;
        }, 10000));
        assertEquals("application/zip", shared[0].getType());
        // Only the stream URI's text is checked for report_; the zip's contents are not read.
        assertTrue(String.valueOf(shared[0].getParcelableExtra(android.content.Intent.EXTRA_STREAM)).contains("report_"));
        root.findViewById(R.id.graphicsSettingsDialogApply).performClick();
        // Any activity intents started by Apply reach the running activity before the prefs are
        // read.
        page.deliverStartedActivities();

        SharedPreferences prefs = page.app.getSharedPreferences("glPrefs.xml", Context.MODE_PRIVATE);
        // pos and lod hold the positions chosen above, 1 in the config spinner and 2 in the
        // quality spinner, and eglConfig holds the config at that index.
        GlConfig kept = GlConfig.fromPreferences(prefs);
        assertNotNull(kept);
        assertEquals(configs[1], kept.eglConfig);
        assertEquals(1, kept.pos);
        assertEquals(2, kept.lod);
        // The renderer picks up the new settings later, so the lod is polled for; the EGL config
        // is compared only after that.
        assertTrue(RecordingPage.waitFor(() -> page.lanlavikView().getLod() == 2, 5000));
        assertEquals(configs[1], page.lanlavikView().getEglConfig());
        // Destroying the surface ends the render thread so it does not keep running into the next
        // test.
        page.glView().surfaceDestroyed(page.surface);
    }

    /**
     * The pipeline on the render thread's side, for every line style the skins choose (0..5 the
     * polyline renderer in its strip and line forms, 6 the alternate line renderer into a
     * framebuffer), with beat marks and labels shown: GL is set up, frames of a made signal with
     * R peaks are drawn, the ready listener is told, and nothing fails on the way.
     */
    @Test
    public void everyLineStyleDrawsFrames() throws Exception {
        android.app.Application context = org.robolectric.RuntimeEnvironment.getApplication();
        List<Throwable> failures = new ArrayList<>();
        // Exceptions the app only logs would not fail the test on their own. This backend collects
        // them, and the list is checked once after all styles have run.
        app.logging.Logger.setBackend(new FailureLog(failures));
        app.ecg.RecordingSession session = ru.ixrevia.common.lanlavik.MadeSignal.session(2);
        // Each style gets a new buffer, EglCore and Renderer, so nothing carries over from one
        // style to the next.
        for (int style = 0; style <= 6; style++) {
            app.buffer.SampleBuffer buffer = new app.buffer.SampleBuffer(session);
            // 400 samples of a 1 mV square wave with 100-sample halves: high for 0..99, 0 for
            // 100..199, high for 200..299 and 0 for 300..399.
            float[] signal = ru.ixrevia.common.lanlavik.MadeSignal.square(400, 100, 1f);
            Object[] marks = new Object[signal.length];
            // Marks at 0, 100, 200 and 300, so every edge of the square wave carries an R-peak
            // mark.
            for (int i = 0; i < signal.length; i += 100) marks[i] = ecg.qrs.BeatKind.RPEAK_BIG;
            ru.ixrevia.common.lanlavik.MadeSignal.feed(buffer, signal, marks);

            com.android.grafika.gles10.EglCore egl = new com.android.grafika.gles10.EglCore((javax.microedition.khronos.egl.EGLContext) null, 2);
            Renderer renderer = new Renderer(egl, new ru.ixrevia.common.lanlavik.RecordingPage.Surface(480, 640), context, null);
            final int shade = style;
            // The lambda ignores the requested size and always returns this style's skin. shade is
            // a final copy of the loop variable because the lambda needs an effectively final
            // value.
            renderer.setPresentationState(size -> new lanlavik.data.layout.DefaultSkinProvider().create(shade));
            boolean[] ready = new boolean[1];
            renderer.setReadyListener(() -> ready[0] = true);
            boolean[] all = new boolean[6];
            java.util.Arrays.fill(all, true);
            ru.ixrevia.common.lanlavik.LanlavikParams params = new ru.ixrevia.common.lanlavik.LanlavikParams(
                    buffer, 25, 0.1f, null, all, style % 2 == 0, false, true);
            params.showLabels = true;
            renderer.setParams(params);
            // Size first, then GL setup, then frames; drawFrame runs on the test thread, with no
            // render thread involved.
            renderer.onSurfaceChanged(480, 640);
            renderer.initGl();
            int draws = GlesHostShadow.drawCalls();
            long t = 1_000_000_000L;
            // 12 frames 16,666,667 ns apart (about 60 per second), starting at 1 s: t runs from
            // 1,000,000,000 to 1,183,333,337.
            for (int frame = 0; frame < 12; frame++, t += 16_666_667L) renderer.drawFrame(t);
            // Work posted to the main looper during the frames runs before the checks.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertEquals("style " + style, style, renderer.getFrameRate());
            // More than 48 draw calls in total, which is over four per frame on average across the
            // 12 frames.
            assertTrue("style " + style + " drew", GlesHostShadow.drawCalls() > draws + 12 * 4);
            assertTrue("style " + style + " ready", ready[0]);
            // All fed samples must have been taken from the buffer by the frames.
            assertEquals(0, buffer.getAvailable());
            // The renderer is destroyed first, then the EglCore it was built on is released.
            renderer.destroy();
            egl.release();
        }
        app.logging.Logger.setBackend(null);
        // The message is the list itself, so every logged exception is shown if any were recorded.
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /** Log backend keeping the exceptions the app logs. */
    static class FailureLog implements app.logging.Logger.LogBackend {
        final List<Throwable> failures;

        FailureLog(List<Throwable> failures) {
            this.failures = failures;
        }

        @Override public void log2(String message) {}
        /**
         * Both exception paths add to the same list; plain messages, reports and stream output are
         * dropped.
         */
        @Override public void recordException(Throwable exception, java.util.Map customData, int logBufferLimit) { failures.add(exception); }
        @Override public void writeTo(java.io.OutputStream stream) {}
        @Override public void logMessage(String message) {}
        @Override public void sendException(Context context, Exception exception, int logBufferLimit) { failures.add(exception); }
        @Override public void sendReport(Context context, String str) {}
        @Override public void onStart() {}
        @Override public void onStop() {}
    }

    /** The render thread the page's surface starts (not one left running by an earlier test). */
    private static Thread waitForRenderThread(List<Thread> before) {
        // Each poll adds the live render threads and removes those that existed before the
        // surface, so found becomes non-empty once a new one appears. The first one found is
        // returned, or null after 5 s.
        List<Thread> found = new ArrayList<>();
        RecordingPage.waitFor(() -> {
            found.addAll(renderThreads());
            found.removeAll(before);
            return !found.isEmpty();
        }, 5000);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Thread> renderThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matched by name prefix, and only live threads count.
            if (t.getName().startsWith("surface render thread") && t.isAlive()) threads.add(t);
        }
        return threads;
    }
}
