/*
 * Runs a dedicated looper thread that owns the EGL core and the Renderer pipeline. run prepares
 * the looper, creates the RenderHandler, and builds the EGL core from the GlConfig set beforehand,
 * falling back to a default core. initPipeline then creates the pipeline and posts the start
 * callback to the main thread, and the looper serves posted work. Other threads reach the pipeline
 * by posting through the handler, as requestRender does, and results return to the main thread via
 * mainHandler. When the looper quits, run releases EGL and clears running.
 */
package ru.ixrevia.common.lanlavik.gl;

import app.logging.Logger;

import gesture.GestureHelper;

import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.SkinMaker;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLException;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.grafika.gles10.CantFindGlConfigException;
import com.android.grafika.gles10.EglConfigInfo;
import com.android.grafika.gles10.EglCore;

import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLContext;

import ru.ixrevia.common.StringPayloadException;

class RenderThread extends Thread implements Choreographer.FrameCallback {
    /**
     * Shared across instances only to number thread names #1, #2 and so on.
     */
    private static volatile int threadCount;
    RenderHandler renderer;
    Renderer pipeline;
    /**
     * Holds the last visible bounds computed on this thread; other threads read it, hence
     * volatile.
     */
    volatile RectF dirtyRect;
    public interface RectConsumer {
        void accept(RectF r);
    }

    /**
     * A handler that lets you safely modify the state of the view.
     */

    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    private volatile boolean running;
    private final SurfaceHolder surfaceHolder;
    private final Context context;
    private final int width;
    private final int height;
    private final GestureHelper surfaceCallbacks;
    private EglCore eglCore;
    private Runnable startCallback;
    private GlConfig config;
    private SkinMaker frameListener;
    private Integer targetFps;
    /**
     * A double tap toggles animation through the render handler; returning false leaves the
     * gesture unconsumed.
     */
    private final GestureDetector.OnDoubleTapListener tapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            RenderHandler renderHandler = renderer;
            if (renderHandler != null) renderHandler.sendToggleAnimation();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    RenderThread(SurfaceHolder holder, Context ctx, GestureHelper callbacks, int width, int height) {
        surfaceHolder = holder;
        context = ctx.getApplicationContext();
        setName(String.format(Locale.US, "%s #%d", "surface render thread", ++threadCount));
        setPriority(3);
        this.width = width;
        this.height = height;
        surfaceCallbacks = callbacks;
        callbacks.setOnDoubleTapListener(tapListener);
    }

    /**
     * Must run on this thread after eglCore exists. running and startCallback are read under the
     * lock setStartCallback uses, so a callback set before this point is posted once per pipeline
     * build. A callback set later waits for the next build, such as one from reconfigure.
     */
    private void initPipeline() {
        pipeline = new Renderer(eglCore, surfaceHolder, context, renderer);
        pipeline.setCamera(surfaceCallbacks);
        if (frameListener != null)
            pipeline.setPresentationState(frameListener);
        Runnable callback;
        synchronized (this) {
            running = true;
            callback = startCallback;
        }
        if (callback != null) {
            mainHandler.post(callback);
        }
        pipeline.onSurfaceChanged(width, height);
        if (targetFps != null)
            pipeline.setSelection(targetFps);
        pipeline.initGl();
    }

    private static void dispatchRect(RectConsumer cc, RectF rect) {
        cc.accept(rect);
    }

    /**
     * Runs on this thread via requestRender. The previous bounds are cleared first, so a missing
     * pipeline or painter, or a null result, sends nothing to the consumer.
     */
    private void renderAndDispatch(boolean[] enabledAx, RectConsumer cc) {
        dirtyRect = null;
        Renderer pipe = pipeline;
        if (pipe != null) {
            pipe.setChannelsEnabled(enabledAx);
            LanlavikRenderer cg = pipe.getPainter();
            if (cg != null)
                dirtyRect = cg.getVisibleBounds(dirtyRect, pipe.getChannelsEnabled());
        }
        // The local copy keeps this result for the posted lambda even if a later request
        // overwrites dirtyRect.
        final RectF rect = dirtyRect;
        if (rect != null)
            mainHandler.post(() -> RenderThread.dispatchRect(cc, rect));
    }

    /**
     * Tears down the pipeline and EGL core before building new ones from the given config. If the
     * new core cannot be created, the error is logged and pipeline stays null. doFrame and
     * renderAndDispatch then skip their work until a later reconfigure succeeds.
     */
    public void reconfigure(GlConfig config) {
        pipeline.destroy();
        pipeline = null;
        eglCore.release();
        try {
            eglCore = new EglCore(config.eglConfig, config.pos);
        } catch (CantFindGlConfigException e) {
            Logger.logException(new StringPayloadException(e, e.description));
            return;
        }
        targetFps = config.lod;
        initPipeline();
    }

    public EglConfigInfo getEglConfigInfo() {
        EglCore core = eglCore;
        if(core == null)
            return null;
        return core.getConfigInfo();
    }

    /**
     * Choreographer frame callback; GL errors from drawing are logged, so a failed frame does not
     * throw out of the callback.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        Renderer pipe = pipeline;
        if (pipe != null) {
            try {
                pipe.drawFrame(frameTimeNanos);
            } catch (GLException | com.android.grafika.gles10.GLException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Returns null when no EGL core exists yet or the core reports no configs.
     */
    public EglConfigInfo[] getEglConfigs() {
        EglCore core = eglCore;
        if (core == null)
            return null;

        List<EglConfigInfo> configs = core.queryConfigs();
        if (configs == null)
            return null;

        return configs.toArray(new EglConfigInfo[0]);
    }

    public RenderHandler getRenderer() {
        return renderer;
    }

    public int getFrameRate() {
        Renderer pipe = pipeline;
        return pipe == null ? 5 : pipe.getFrameRate();
    }

    public synchronized RenderThread setStartCallback(Runnable cb) {
        startCallback = cb;
        return this;
    }

    public void requestRender(boolean[] channelsEnabled, RectConsumer cc) {
        renderer.post(() -> renderAndDispatch(channelsEnabled, cc));
    }

    /**
     * run reads config once when the thread starts, so set it before start; later changes go
     * through reconfigure.
     */
    public synchronized RenderThread setConfig(GlConfig cfg) {
        config = cfg;
        return this;
    }

    /**
     * Requires an existing pipeline, that is, initPipeline has already run.
     */
    public void setPipelineCallback(ReadyListener pipelineCallback) {
        pipeline.setReadyListener(pipelineCallback);
    }

    public void setFrameListener(SkinMaker frameListener){
        this.frameListener = frameListener;
    }

    volatile private boolean stopped = false;

    /**
     * Must run on this thread, because it quits Looper.myLooper(), the looper of whichever thread
     * calls it. Ending the loop lets run go on to release the EGL core.
     */
    void shutdown(boolean unExpectedly) {
        Renderer pipe = pipeline;
        if (pipe != null) {
            pipe.destroy();
            pipeline = null;
            try {
                eglCore.makeNothingCurrent();
            } catch (Exception ignored) {
            }
        }
        renderer.startTicker();
        renderer.pauseTicker();
        // quitSafely, available from API 18, still delivers messages already due; quit drops every
        // pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Looper.myLooper().quitSafely();
        } else Looper.myLooper().quit();
    }

    @Override
    public void run() {
        Looper.prepare();
        renderer = new RenderHandler(this);

        // A failed custom config is only logged, which leaves eglCore null so the default core
        // below is tried.
        GlConfig cfg = config;
        if (cfg != null) {
            try {
                eglCore = new EglCore(cfg.eglConfig, cfg.pos);
            } catch (CantFindGlConfigException e) {
                Logger.logException(new StringPayloadException(e, e.description));
            }
            targetFps = config.lod;
        }

        // If even the default core with no shared context fails, the thread ends before the looper
        // ever starts.
        if (eglCore == null) {
            try {
                eglCore = new EglCore((EGLContext) null, 2);
            } catch (CantFindGlConfigException e) {
                Logger.logWithKeyValue(e, "exceptionPayload", e.description, 0);
                return;
            }
        }

        initPipeline();

        try {
            // Blocks, serving posted messages, until shutdown quits the looper.
            Looper.loop();
        } catch (Exception e) {
            Log.e("surface render thread", "run: exception in looper", e);
        }
        Log.d("surface render thread", "looper quit");
        try {
            renderer.startTicker();
            eglCore.release();
            synchronized (this) {
                running = false;
                renderer.pauseTicker();
            }
        } catch (Exception e) {
            Log.e("surface render thread", "run: ", e);
        }
    }

    void onSurfaceChanged(int width, int height) {
        Log.d("surface render thread", "surfaceChanged " + width + "x" + height);
        Renderer pipeline = this.pipeline;
        if (pipeline != null)
            pipeline.onSurfaceChanged(width, height);
    }

    void drawFrame() {
        pipeline.initGl();
    }
}
