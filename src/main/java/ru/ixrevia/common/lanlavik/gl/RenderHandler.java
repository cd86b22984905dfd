/*
 * Turns main-thread calls into runnables posted to the render looper, so every change to the
 * renderer and the render thread's state happens on one thread, in posting order. Most runnables
 * read thread.pipeline when they run, not when they are posted, and drop the change if no renderer
 * exists at that moment. The three query methods at the end instead call the thread directly on
 * the caller's thread. The ticker is scheduled and unscheduled only from code running on the
 * render looper.
 */
package ru.ixrevia.common.lanlavik.gl;

import android.os.Handler;

import com.android.grafika.gles10.EglConfigInfo;

import app.research.DongleResearchController;

import ru.ixrevia.common.lanlavik.ChoreographerScheduler;
import ru.ixrevia.common.lanlavik.LanlavikParams;

/**
 * Handler of the render thread's looper: the view calls it from the main thread and every change
 * runs later on the render thread, where the {@link Renderer} lives. It also owns the frame
 * ticker, the Choreographer callback of the render thread that draws one frame per vsync.
 */
public class RenderHandler extends Handler {
    private final RenderThread thread;
    private final ChoreographerScheduler ticker;

    /**
     * Must be made on the render thread after Looper.prepare, so the handler and the ticker's
     * Choreographer belong to that looper.
     */
    RenderHandler(RenderThread thread) {
        this.thread = thread;
        this.ticker = new ChoreographerScheduler(thread);
    }

    // --- called on the render thread ---

    /**
     * Starts drawing one frame per vsync; render thread only.
     */
    public void startTicker() {
        ticker.schedule();
    }

    /**
     * Stops the frame callbacks; render thread only.
     */
    public void pauseTicker() {
        ticker.unschedule();
    }

    // --- called from the main thread, run on the render thread ---

    /**
     * The renderer exists: frames start.
     */
    public void requestFrame() {
        // startTicker is for the render thread only, so even this plain start goes through post.
        post(this::startTicker);
    }

    /**
     * The view is paused: frames stop and the sampler waits.
     */
    public void sendTickerStart() {
        // Both steps run in one runnable, so no frame callback on this looper can fall between
        // stopping the ticker and pausing the sampler.
        post(() -> {
            pauseTicker();
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.pause();
        });
    }

    /**
     * The view is resumed: the sampler goes on and frames start again.
     */
    public void sendTick() {
        post(() -> {
            // The sampler resumes before the ticker restarts, so the first new frame already finds
            // a running sampler.
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.resume();
            startTicker();
        });
    }

    /**
     * The surface is going away: no frame may be drawn into it any more.
     */
    public void postTickerStart() {
        post(this::pauseTicker);
    }

    /**
     * Ends the render thread: the pipeline and EGL are released and the looper quits.
     */
    public void sendReady(boolean unexpectedly) {
        // Queued behind earlier posts, so changes sent before it still reach the pipeline before
        // the thread shuts down.
        post(() -> thread.shutdown(unexpectedly));
    }

    /**
     * A new surface for a thread that kept running: the window surface and GL state are set up
     * again.
     */
    public void sendInit() {
        post(thread::drawFrame);
    }

    /**
     * Double tap: the sweep stops or goes on.
     */
    public void sendToggleAnimation() {
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.toggleAnimation();
        });
    }

    public void sendSurfaceSize(int format, int width, int height) {
        // format is dropped; only the width and height reach the thread.
        post(() -> thread.onSurfaceChanged(width, height));
    }

    /**
     * The params are copied, so later changes on the main thread do not reach the renderer
     * unannounced.
     */
    public void sendLanlavik(LanlavikParams params) {
        // The copy is made on the calling thread before posting, so it captures the params as they
        // stood at this call.
        final LanlavikParams copy = params.copy();
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.setParams(copy);
        });
    }

    public void sendScrolling(boolean scrolling) {
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.setScrolling(scrolling);
        });
    }

    /**
     * Shows or hides the beat labels on the traces.
     */
    public void sendPaused(boolean showLabels) {
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.setShowLabels(showLabels);
        });
    }

    /**
     * New paper speed in mm/s.
     */
    public void sendZoom(int speed) {
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.setSpeed(speed);
        });
    }

    public void sendGain(float voltageScale) {
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.setVoltageScale(voltageScale);
        });
    }

    /**
     * The controller is not copied; the renderer only stores the reference.
     */
    public void setPresentationController(DongleResearchController controller) {
        post(() -> {
            Renderer pipeline = thread.pipeline;
            if (pipeline != null) pipeline.setResearchController(controller);
        });
    }

    /**
     * The listener is told on the main thread once the first frame with data is drawn.
     */
    public void postListener(ReadyListener listener) {
        post(() -> {
            // Goes through thread.setPipelineCallback rather than the renderer. A listener posted
            // while no pipeline exists is dropped, not kept for later.
            if (thread.pipeline != null) thread.setPipelineCallback(listener);
        });
    }

    /**
     * A new EGL config and quality: the pipeline is built again with them.
     */
    public void postConfig(GlConfig config) {
        post(() -> {
            if (thread.pipeline != null) thread.reconfigure(config);
        });
    }

    // --- queries from the main thread ---

    public EglConfigInfo getEglConfig() {
        // These queries call the thread on the caller's thread with no post, so they do not wait
        // for changes still in the queue.
        return thread.getEglConfigInfo();
    }

    public EglConfigInfo[] getEglConfigs() {
        return thread.getEglConfigs();
    }

    public int getFrameRateOrDefault() {
        return thread.getFrameRate();
    }
}
