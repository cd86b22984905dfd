/*
 * Draws one ECG chart frame per call on the render thread. View changes arrive through setters
 * that update the params and rerun configure, which lays out the chart, sampler, traces, labels,
 * grid and background once both params and a surface size are known. drawFrame first runs any GL
 * setup still due, then advances the sampler to the frame time, draws the layers under the camera
 * matrix and swaps buffers. After the first frame that took samples it tells the ready listener.
 * The configured flag gates all layout-dependent drawing, and destroy releases GL objects while
 * the context is still current.
 */
package ru.ixrevia.common.lanlavik.gl;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.android.grafika.gles10.EglCore;
import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.WindowSurface;

import java.util.Collection;

import app.gl.ComponentRegistry;
import app.lanlavik.gl.GridRenderer;
import app.lanlavik.gl.LabelRenderer;
import app.lanlavik.gl.QuadRenderer;
import app.lanlavik.gl.TraceRenderer;
import app.logging.Logger;
import app.research.DongleResearchController;
import dongle.ecg.Lead;
import gesture.GestureHelper;
import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.FailReasonStore;
import lanlavik.data.layout.SkinMaker;
import ru.ixrevia.common.lanlavik.LanlavikParams;
import ru.ixrevia.common.lanlavik.LanlavikSampler;
import ru.ixrevia.common.lanlavik.gl.model.GlKnownFailException;

/**
 * The GL drawing pipeline of one EGL context, on the render thread: owns the window surface, the
 * program registry and the layer renderers (background gradient, grid, traces with beat marks
 * and dots, lead labels), lays them out from the view params and draws one frame per call.
 * GL setup runs lazily as the {@link GlTask}s the renderers report.
 */
public class Renderer {
    private final EglCore eglCore;
    private final SurfaceHolder holder;
    private final Context context;
    /**
     * Bound to the main looper so ready callbacks leave the render thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ComponentRegistry registry;
    private final FrameStats stats = new FrameStats();
    private final QuadRenderer background;
    private final TraceRenderer traces;
    private final LabelRenderer labels;
    private final lanlavik.data.layout.LanlavikRenderer atlas;
    private final FailReasonStore failReasons;
    /**
     * Not final because it is rebuilt whenever the layout or the lead flags change, with the old
     * one released first.
     */
    private GridRenderer grid;

    private WindowSurface windowSurface;
    private GestureHelper camera;
    private final Matrix cameraTransform = new Matrix();
    private final float[] cameraValues = new float[9];
    /**
     * A camera-only transform in clip space. Labels draw with this alone, while the grid and
     * traces use mvpMatrix, which is this matrix times the chart projection.
     */
    private final float[] cameraMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Params as the view sent them; their lead arrays index the view's lead flags.
     */
    private LanlavikParams viewParams;
    /**
     * Params drawn with: the leads the buffer delivers, flags mapped onto them.
     */
    private LanlavikParams params;
    private LanlavikRenderer chart;
    private LanlavikSampler sampler;
    private DataSeries series;
    private boolean[] channelsEnabled;
    /**
     * The view's flags as last sent, kept unmapped so they can be mapped again when new params
     * bring different drawn leads.
     */
    private boolean[] requestedChannels;
    /**
     * Boxed so that null can mean no variant was picked; configure passes it to the skin lookup as
     * it is.
     */
    private Integer selection;
    private int width;
    private int height;
    /**
     * False until configure has run with params and a nonzero size, and false again after destroy.
     * Every layer except the background waits for it.
     */
    private boolean configured;
    private boolean showLabels;
    /**
     * While true, drawFrame skips the sampler, so the traces keep their last state.
     */
    private boolean frozen;
    /**
     * Set only by drawFrame and never reset, so drawFrame tells the listener at most once per
     * renderer.
     */
    private boolean firstFrameDrawn;
    private ReadyListener readyListener;
    private DongleResearchController researchController;

    public Renderer(EglCore eglCore, SurfaceHolder holder, Context context, RenderHandler handler) {
        this.eglCore = eglCore;
        this.holder = holder;
        this.context = context;
        registry = new ComponentRegistry(context);
        background = new QuadRenderer(registry);
        traces = new TraceRenderer(registry, stats);
        labels = new LabelRenderer(registry);
        atlas = new lanlavik.data.layout.LanlavikRenderer(context);
        failReasons = new FailReasonStore(context);
    }

    public void setCamera(GestureHelper camera) {
        this.camera = camera;
    }

    /**
     * Skin (colours and line style) maker used instead of the default one.
     */
    public void setPresentationState(SkinMaker skinMaker) {
        failReasons.setSkinProvider(skinMaker);
    }

    /**
     * Line style variant picked in the graphics settings (0..6), used instead of the stored
     * choice.
     */
    public void setSelection(int variant) {
        selection = variant;
        // Reruns the layout so the skin lookup sees the new variant at once. Without params or a
        // size, nothing happens until they arrive.
        configure();
    }

    /**
     * The variant the traces are drawn with, or the chosen one while nothing is drawn yet; 5 by
     * default.
     */
    public int getFrameRate() {
        // For example, with a series in shade 3 this returns 3 whatever selection holds; with no
        // series and a null selection it returns 5.
        if (series != null) return series.shade;
        return selection != null ? selection : 5;
    }

    public void setReadyListener(ReadyListener listener) {
        readyListener = listener;
        // A listener set after the first frame is told at once, so it does not miss the event.
        if (firstFrameDrawn && listener != null) {
            mainHandler.post(listener::onReady);
        }
    }

    public void setResearchController(DongleResearchController controller) {
        researchController = controller;
    }

    public LanlavikRenderer getPainter() {
        return chart;
    }

    /**
     * Lead flags of the drawn leads (after setChannelsEnabled mapped the view's flags onto them).
     */
    public boolean[] getChannelsEnabled() {
        return channelsEnabled;
    }

    /**
     * Makes the window surface current, creating it for a new surface, and runs the GL setup
     * that is due.
     */
    public void initGl() {
        // Failures are logged, not thrown, so the render thread keeps running. If creating the
        // surface fails, windowSurface stays null and drawFrame returns at once.
        try {
            // The surface is reused across calls; a new one is made only when none exists yet or
            // after destroy cleared it.
            if (windowSurface == null) {
                windowSurface = new WindowSurface(eglCore, holder, false);
            }
            windowSurface.makeCurrent();
            runTasks();
        } catch (GLException | RuntimeException e) {
            Logger.logException(e);
        }
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        configure();
    }

    /**
     * New params from the view: new buffer, leads, speed or scale.
     */
    public void setParams(LanlavikParams newParams) {
        viewParams = newParams;
        // Only the first params seed the flags. Later params keep whatever flags the view has
        // chosen since.
        if (requestedChannels == null) {
            requestedChannels = newParams.selectedLeads;
        }
        Lead[] drawn = newParams.dataProcessor.outputChannels;
        // The drawn leads come from the data processor, not the view, so the view's flags go
        // through mapChannels to line up with them.
        params = new LanlavikParams(newParams.dataProcessor, newParams.speed, newParams.voltageScale,
                drawn, mapChannels(requestedChannels), newParams.scrolling, newParams.fromStart,
                newParams.active);
        params.showLabels = newParams.showLabels;
        showLabels = newParams.showLabels;
        channelsEnabled = params.selectedLeads;
        // Every params change builds a new chart and sampler instead of updating the old ones.
        chart = new LanlavikRenderer(newParams.dataProcessor.getSource(), params);
        sampler = new LanlavikSampler(newParams.dataProcessor, stats);
        configure();
    }

    public void setChannelsEnabled(boolean[] enabled) {
        requestedChannels = enabled;
        // Before any params arrive the flags are only stored, and setParams maps them later.
        if (params == null) return;
        params.selectedLeads = channelsEnabled = mapChannels(enabled);
        // Only the segment layout and the grid follow a change of leads; a full configure is not
        // needed.
        if (configured) {
            chart.layoutSegments(channelsEnabled);
            buildGrid();
        }
    }

    public void setScrolling(boolean scrolling) {
        if (params == null) return;
        params.scrolling = scrolling;
        if (configured) traces.setScrolling(scrolling);
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
        // Takes effect in the next frame's traces.draw, with no new layout.
        if (params != null) params.showLabels = show;
    }

    public void setSpeed(int speed) {
        if (params == null) return;
        params.speed = speed;
        // The speed changes the grid columns that pace the sampler, so a full configure runs.
        configure();
    }

    public void setVoltageScale(float voltageScale) {
        if (params == null) return;
        params.voltageScale = voltageScale;
        configure();
    }

    /**
     * Double tap: stops the sweep (data keeps queuing in the buffer) or lets it go on.
     */
    public void toggleAnimation() {
        frozen = !frozen;
    }

    public void pause() {
        if (sampler != null) sampler.pause();
    }

    public void resume() {
        if (sampler != null) sampler.resume();
    }

    /**
     * Draws one frame: takes the samples due from the buffer, then background, grid, traces
     * and labels, and shows the frame.
     */
    public void drawFrame(long frameTimeNanos) throws GLException {
        // Returns when there is no surface to draw into: none was ever made, initGl failed, or
        // destroy ran.
        if (windowSurface == null) return;
        // Setup runs before each frame, so tasks added by configure since the last frame are in
        // place before anything draws.
        runTasks();
        stats.beginRender();

        // Samples are taken only once the traces are set up. Until then they wait in the buffer,
        // and the frame shows only the background and, once configured, the grid.
        boolean tracesReady = configured && traces.isDone();
        int drawnSamples = 0;
        if (tracesReady && !frozen) {
            SampleBuffer state = sampler.advance(frameTimeNanos);
            traces.applyState(state);
            drawnSamples = state.totalCount;
        }

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(1f, 1f, 1f, 1f);
        // The clear is white, and blending is on for alpha lines. Depth testing is off because the
        // layers draw in order: background, grid, traces, labels.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        background.draw();
        if (configured) {
            float zoom = updateMatrix();
            stats.beginGrid();
            grid.draw(zoom, mvpMatrix);
            stats.endGrid();
            try {
                traces.draw(mvpMatrix, channelsEnabled, zoom, showLabels);
            } catch (GlKnownFailException e) {
                // Remembered for this orientation and speed, so the next skin avoids it.
                Logger.logException(e);
                // The frame returns before swapBuffers2, so the failed frame is never shown and
                // stats.endFrame is skipped for it.
                failReasons.addFailReason(params, e.getPayload());
                configure();
                return;
            }
            // Label positions come from the chart in clip space, so only the camera applies.
            if (labels.isDone()) labels.draw(cameraMatrix, channelsEnabled, false);
        }
        windowSurface.swapBuffers2();
        stats.endFrame();

        // drawnSamples stays 0 while frozen or not ready, so the listener waits for a frame that
        // actually took data.
        if (!firstFrameDrawn && drawnSamples > 0) {
            firstFrameDrawn = true;
            ReadyListener listener = readyListener;
            if (listener != null) mainHandler.post(listener::onReady);
        }
    }

    /**
     * Releases every GL object and the window surface; the context must still be current.
     */
    public void destroy() {
        try {
            traces.release();
            labels.release();
            // grid is null when configure never ran.
            if (grid != null) grid.release();
            atlas.release();
            // An exception here is logged and skips the rest of the releases in this block, but
            // the window surface below is released either way.
            registry.recycleAll();
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        // A later initGl makes a new surface, but drawing stays unconfigured until configure runs
        // again.
        configured = false;
    }

    /**
     * Lays everything out for the current params and surface size; needs both.
     */
    private void configure() {
        // A zero size covers the time before the first onSurfaceChanged.
        if (params == null || width == 0 || height == 0) return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // selection is passed as it is, null included.
        series = failReasons.getSkin(params, selection);
        chart.update(metrics, params, width, height, series);
        // Sampler pacing follows the grid columns that chart.update has just computed, so the
        // update must come first.
        sampler.setSpeed(chart.getGridColumns());
        if (!atlas.isLayoutDone()) {
            // The atlas takes its colours from the first skin.
            atlas.setSkin(series);
        }
        // Labels and traces bind to the freshly updated chart. The grid is rebuilt after them
        // because it reads both the chart and the series.
        labels.bind(chart, atlas);
        traces.configure(chart, sampler, atlas, series);
        traces.setScrolling(params.scrolling);
        buildGrid();
        // Eight floats: the four of normalColor, then the four of outlineColor.
        float[] gradient = new float[8];
        System.arraycopy(series.normalColor, 0, gradient, 0, 4);
        System.arraycopy(series.outlineColor, 0, gradient, 4, 4);
        background.setCoordinates(gradient);
        // Set only after every step above has succeeded, so an exception earlier leaves it false.
        configured = true;
    }

    private void buildGrid() {
        if (grid != null) grid.release();
        // The new grid's GL tasks are picked up by the next runTasks.
        grid = new GridRenderer(registry, chart, series);
    }

    /**
     * Flags of the view's leads mapped onto the drawn leads; a lead the view has no flag for is
     * shown.
     */
    private boolean[] mapChannels(boolean[] viewFlags) {
        // Reads viewParams, which setParams always stores before params, so any caller past a
        // params null check finds it set.
        Lead[] drawn = viewParams.dataProcessor.outputChannels;
        Lead[] viewLeads = viewParams.leads;
        boolean[] result = new boolean[drawn.length];
        for (int i = 0; i < drawn.length; i++) {
            // Defaults to true, so a drawn lead the view has no flag for stays visible, and null
            // flags show every lead.
            result[i] = true;
            if (viewFlags == null) continue;
            // Bounded by both arrays. For example, drawn leads A, B, C with view leads A, B, C and
            // flags {false, true} give {false, true, true}.
            for (int k = 0; k < viewLeads.length && k < viewFlags.length; k++) {
                if (viewLeads[k] == drawn[i]) {
                    result[i] = viewFlags[k];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Camera zoom and pan (view pixels) turned into clip space, times the chart projection.
     *
     * @return the zoom factor
     */
    private float updateMatrix() {
        float scale = 1f, tx = 0f, ty = 0f;
        if (camera != null) {
            camera.getTransform(cameraTransform);
            cameraTransform.getValues(cameraValues);
            // Only the x scale is read, and it is used for both axes.
            scale = cameraValues[Matrix.MSCALE_X];
            tx = cameraValues[Matrix.MTRANS_X];
            ty = cameraValues[Matrix.MTRANS_Y];
        }
        android.opengl.Matrix.setIdentityM(cameraMatrix, 0);
        cameraMatrix[0] = scale;
        cameraMatrix[5] = scale;
        // x' = s*x + tx in pixels is s*x + s - 1 + 2tx/w in clip space; y grows the other way.
        cameraMatrix[12] = scale - 1f + 2f * tx / width;
        // With scale 1 and ty 0 this is 0; the sign is flipped because pixel y grows downward
        // while clip y grows upward.
        cameraMatrix[13] = 1f - scale - 2f * ty / height;
        // The camera applies after the chart projection: mvp = camera × projection.
        android.opengl.Matrix.multiplyMM(mvpMatrix, 0, cameraMatrix, 0, chart.getProjectionMatrix(), 0);
        return scale;
    }

    private void runTasks() throws GLException {
        runAll(background.getTasks());
        // Only the background exists before configure; grid is null until then, so this check also
        // guards grid.getTasks.
        if (!configured) return;
        // The atlas is a single task, run here only while it reports not done.
        if (!atlas.isDone()) atlas.run(context);
        runAll(grid.getTasks());
        runAll(labels.getTasks());
        runAll(traces.getTasks());
        // Programs only fetched from the registry (the copy pass of the alternate traces) load
        // here.
        runAll(registry.getTasks());
    }

    private void runAll(Collection tasks) throws GLException {
        for (Object item : tasks) {
            GlTask task = (GlTask) item;
            // Done tasks are skipped, so calling this on every frame costs only the isDone checks.
            // A GLException stops the loop and reaches drawFrame's caller.
            if (!task.isDone()) {
                task.run(context);
            }
        }
    }
}
