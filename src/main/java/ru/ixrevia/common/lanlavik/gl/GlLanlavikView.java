/*
 * Hosts a GL renderer that runs on its own RenderThread, created when the surface is created. The
 * renderer handle exists only after the thread's start callback, so until then the params,
 * research controller, surface size and drawing-started listener are kept in fields, and
 * applyPendingState replays them. The setters change the held LanlavikParams in place and send the
 * change to the renderer when one exists. surfaceDestroyed posts messages to the renderer and
 * joins the thread. A chosen EGL config can be saved to private preferences and is read back when
 * the next thread is created.
 */
package ru.ixrevia.common.lanlavik.gl;

import lanlavik.data.layout.SkinMaker;

import app.research.DongleResearchController;

import gesture.GestureHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.grafika.gles10.EglConfigInfo;

import ru.ixrevia.common.lanlavik.LanlavikParams;
import ru.ixrevia.common.lanlavik.LanlavikView;

public class GlLanlavikView extends SurfaceView implements SurfaceHolder.Callback, LanlavikView {
    /**
     * glThread is set from surfaceCreated until teardown, and renderer only after the start
     * callback or on reuse; every send below checks renderer for null first.
     */
    RenderThread glThread;
    GestureHelper zoomHelper;
    private RenderHandler renderer;
    private LanlavikParams lanlavikModel;
    private DongleResearchController researchStatus;
    private ReadyListener drawingStartedCallback;
    /**
     * A pendingWidth of 0 means no surface size is waiting to be sent.
     */
    private int pendingWidth, pendingHeight;
    private SkinMaker skinMaker;
    public GlLanlavikView(Context context) {
        this(context, null);
    }
    public GlLanlavikView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GlLanlavikView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGestures();
        getHolder().addCallback(this);
    }
    /**
     * Runs from the thread's start callback and when the surface is created again. It sends the
     * params, asks for a frame, then the controller, then the pending size followed by the lead
     * visibility, and finally the listener.
     */
    private void applyPendingState() {
        renderer = glThread.getRenderer();
        if (lanlavikModel != null) {
            applyParams(lanlavikModel);
        }
        renderer.requestFrame();
        if (researchStatus != null) {
            renderer.setPresentationController(researchStatus);
        }
        if (pendingWidth != 0) {
            renderer.sendSurfaceSize(0,pendingWidth, pendingHeight);
            applyVisibleLeads();
            pendingWidth = pendingHeight = 0;
        }
        if (drawingStartedCallback != null) {
            renderer.postListener(drawingStartedCallback);
        }
    }
    /**
     * Needs a renderer, params and a lead selection; zoomHelper.onLeadsChanged is passed as the
     * callback, so the gesture helper hears about the changed leads.
     */
    private void applyVisibleLeads() {
        if (renderer != null && lanlavikModel != null && lanlavikModel.selectedLeads != null) {
            glThread.requestRender(lanlavikModel.selectedLeads, zoomHelper::onLeadsChanged);
        }
    }
    @Override
    public void applyParams(LanlavikParams params) {
        // The params object itself is held, even without a renderer, so the setters below change
        // the caller's object and applyPendingState can send it later.
        lanlavikModel = params;
        if (renderer != null) {
            renderer.sendLanlavik(params);
            applyVisibleLeads();
        }
    }
    void setupGestures() {
        // Max scale is 30. A confirmed single tap becomes performClick, so click listeners fire; a
        // double tap is consumed and does nothing.
        zoomHelper = new GestureHelper(this, true, null);
        zoomHelper.setZoomEnabled(true);
        zoomHelper.setMaxScale(30);
        zoomHelper.setDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }
    /**
     * A running renderer gets the config at once; a saved config is read back by fromPreferences
     * when surfaceCreated next creates a RenderThread.
     */
    public void applyConfig(GlConfig config, boolean andSave) {
        if (renderer != null) {
            renderer.postConfig(config);
        }
        if (andSave) {
            SharedPreferences prefs = getGlConfigPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            config.saveTo(editor);
            editor.apply();
        }
    }
    public EglConfigInfo getEglConfig() {
        return renderer != null ? renderer.getEglConfig() : null;
    }
    public EglConfigInfo[] getEglConfigs() {
        return renderer != null ? renderer.getEglConfigs() : null;
    }
    public int getLod() {
        // Returns 5 while no renderer exists.
        return renderer != null ? renderer.getFrameRateOrDefault() : 5;
    }
    @Override
    public void onPause() {
        if (renderer != null) {
            renderer.sendTickerStart();
        }
    }
    @Override
    public void onResume() {
        if (renderer != null) {
            renderer.sendTick();
        }
    }
    @Override
    public void setObservableResearchStatus(DongleResearchController researchStatus) {
        this.researchStatus = researchStatus;
        if (renderer != null) {
            renderer.setPresentationController(researchStatus);
        }
    }
    public void setOnDrawingStartedCallback(ReadyListener listener) {
        this.drawingStartedCallback = listener;
        if (renderer != null) {
            renderer.postListener(listener);
        }
    }
    @Override
    public void setScrollingLanlavik(boolean scroll) {
        // Like the setters below, this returns early while no params exist, so a value given
        // before applyParams is dropped.
        if (lanlavikModel == null) return;
        lanlavikModel.scrolling = scroll;
        if (renderer != null) {
            renderer.sendScrolling(scroll);
        }
    }
    @Override
    public void setShowLabels(boolean showLabels) {
        if (lanlavikModel == null) return;
        lanlavikModel.showLabels = showLabels;
        if (renderer != null) {
            renderer.sendPaused(showLabels);
        }
    }
    public void setSkinMaker(SkinMaker skinMaker) {
        this.skinMaker = skinMaker;
    }
    @Override
    public void setSpeed(int speed) {
        if (lanlavikModel == null) return;
        // An unchanged speed sends nothing.
        if (lanlavikModel.speed == speed) return;
        lanlavikModel.speed = speed;
        if (renderer != null) {
            renderer.sendZoom(speed);
        }
    }
    public void setVisibleLeads(boolean[] visibleLeads) {
        if (lanlavikModel != null) {
            lanlavikModel.selectedLeads = visibleLeads;
        }
        applyVisibleLeads();
    }
    @Override
    public void setVoltageScale(float voltageScale) {
        if (lanlavikModel == null) return;
        lanlavikModel.voltageScale = voltageScale;
        if (renderer != null) {
            renderer.sendGain(voltageScale);
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a renderer only the size is remembered; the format is not kept, and the replay
        // sends 0.
        if (renderer != null) {
            renderer.sendSurfaceSize(format, width, height);
            applyVisibleLeads();
        } else {
            pendingWidth = width;
            pendingHeight = height;
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // glThread is still set here only if surfaceDestroyed skipped teardown because no renderer
        // had been obtained; the existing thread's renderer is then reinitialised and the pending
        // state is sent again.
        if (glThread == null) {
            // we have a ready Surface and we didn't have a thread running, so make one
            Rect bounds = holder.getSurfaceFrame();
            glThread = new RenderThread(
                holder,
                getContext(),
                zoomHelper,
                bounds.width(),
                bounds.height()
            ).setConfig(
                GlConfig.fromPreferences(getGlConfigPrefs())/* <- may be null for start */
            ).setStartCallback(() -> applyPendingState());
            // skinMaker reaches a thread only when the thread is created here.
            if (skinMaker != null) {
                glThread.setFrameListener(skinMaker);
            }
            glThread.start();
        } else {
            renderer = glThread.getRenderer();
            renderer.sendInit();
            applyPendingState();
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop the render thread and wait for it to finish
        if (glThread != null && renderer != null) {
            // Teardown runs only once a renderer exists; both fields are cleared after the join,
            // so the next surfaceCreated builds a new thread. An interrupted join is rethrown as a
            // RuntimeException.
            renderer.postTickerStart();
            renderer.sendReady(true);
            try {
                glThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException("join was interrupted", e);
            }
            renderer = null;
            glThread = null;
        }
    }
    private SharedPreferences getGlConfigPrefs() {
        return getContext().getSharedPreferences("glPrefs.xml", Context.MODE_PRIVATE);
    }
}
