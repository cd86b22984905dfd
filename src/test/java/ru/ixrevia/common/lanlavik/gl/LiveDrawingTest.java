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
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);

        page.createSurface();
        Thread renderThread = waitForRenderThread();
        assertNotNull("render thread started", renderThread);

        // the overlay fades once a frame with samples of the demo has been drawn
        assertTrue("first frame with data drawn", RecordingPage.waitFor(() -> overlay.getAlpha() == 0f, 10000));
        int draws = GlesHostShadow.drawCalls();
        assertTrue(RecordingPage.waitFor(() -> GlesHostShadow.drawCalls() > draws, 2000));
        assertTrue(renderThread.isAlive());
        assertNotNull(page.lanlavikView().getEglConfig());

        // the window takes the surface away: the render thread ends
        page.glView().surfaceDestroyed(page.surface);
        assertFalse(renderThread.isAlive());
    }

    /**
     * Graphics settings: a long press on the recording page's button opens the dialog with the
     * EGL configs of the running GL view; Apply sends the choice back to the page, which keeps it
     * (glPrefs) and rebuilds the renderer with it.
     */
    @Test
    public void graphicsDialogKeepsTheChosenConfig() {
        RecordingPage page = new RecordingPage().openDemoRecording();
        page.createSurface();
        assertTrue(RecordingPage.waitFor(() -> page.lanlavikView().getEglConfigs() != null, 5000));
        com.android.grafika.gles10.EglConfigInfo[] configs = page.lanlavikView().getEglConfigs();
        assertTrue(configs.length > 1);

        page.view(R.id.research_fab).performLongClick();
        // (the dialog listens to its spinners only a second after it opens: the choices below are
        // made before, and taken by Apply)
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment pageFragment = page.page();
        ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment dialog = null;
        for (androidx.fragment.app.Fragment f : pageFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment) dialog = (ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment) f;
        }
        assertNotNull("dialog shown", dialog);
        View root = dialog.getView();
        android.widget.Spinner configSpinner = root.findViewById(R.id.graphicsSettingsDialogConfigSpinner);
        android.widget.Spinner qualitySpinner = root.findViewById(R.id.graphicsSettingsDialogLogQualitySpinner);
        assertEquals(configs.length, configSpinner.getCount());
        assertEquals(configs[0].toSummary(), configSpinner.getItemAtPosition(0));
        configSpinner.setSelection(1, false);
        qualitySpinner.setSelection(2, false);
        root.findViewById(R.id.graphicsSettingsDialogApply).performClick();
        page.deliverStartedActivities();

        SharedPreferences prefs = page.app.getSharedPreferences("glPrefs.xml", Context.MODE_PRIVATE);
        GlConfig kept = GlConfig.fromPreferences(prefs);
        assertNotNull(kept);
        assertEquals(configs[1], kept.eglConfig);
        assertEquals(1, kept.pos);
        assertEquals(2, kept.lod);
        assertTrue(RecordingPage.waitFor(() -> page.lanlavikView().getLod() == 2, 5000));
        assertEquals(configs[1], page.lanlavikView().getEglConfig());
        page.glView().surfaceDestroyed(page.surface);
    }

    private static Thread waitForRenderThread() {
        List<Thread> found = new ArrayList<>();
        RecordingPage.waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("surface render thread") && t.isAlive()) found.add(t);
            }
            return !found.isEmpty();
        }, 5000);
        return found.isEmpty() ? null : found.get(0);
    }
}
