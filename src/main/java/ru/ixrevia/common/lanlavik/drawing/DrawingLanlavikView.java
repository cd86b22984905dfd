/*
 * Draws a lanlavik onto this SurfaceView through a DrawThread, and pinch zoom and scrolling go
 * through a GestureHelper. Three things must all hold before startRendering creates a thread or
 * refreshes an existing one: the surface exists, the view is active and a data processor has come
 * in through applyParams. surfaceCreated and applyParams call startRendering, and surfaceDestroyed
 * stops the thread and waits for it to end. The setters store their value in a field first, then
 * pass it to the running thread if one exists, so a thread created later picks it up.
 */
package ru.ixrevia.common.lanlavik.drawing;

import ecg.draw.DrawThread;
import ecg.draw.ScaleConfig;

import dongle.ecg.Lead;

import app.ecg.RecordingSession;

import app.buffer.SampleBuffer;

import app.research.DongleResearchController;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

import ru.ixrevia.common.lanlavik.LanlavikParams;
import ru.ixrevia.common.lanlavik.LanlavikView;
import gesture.GestureHelper;

/**
 * Surface-backed lanlavik view that draws on its own DrawThread; the thread exists only while
 * the surface is alive, a data processor has been supplied and the view is active.
 */
public class DrawingLanlavikView extends SurfaceView implements LanlavikView, SurfaceHolder.Callback, GestureHelper.GestureListener {
    /**
     * surfaceReady follows the surface callbacks and is one of the three conditions that
     * startRendering checks, together with active and a non-null lanlavikModel.
     */
    boolean surfaceReady;
    DrawThread renderThread;
    /**
     * speed and voltageScale feed both the ScaleConfig and the overlay text, so changing either
     * while a thread exists goes through relayout.
     */
    int speed;
    float voltageScale;
    /**
     * At each startRendering, labelsEnabled is handed to the thread as its FPS display flag and
     * paused as its suspended state.
     */
    boolean labelsEnabled;
    boolean active = true;
    boolean paused = false;
    private boolean scrolling = false;
    private GestureHelper gestureController;
    /**
     * Holds one flag per lead in Lead.ALL, all true at construction; applyParams and
     * setVisibleLeads replace the whole array, and the array itself is passed to the thread, not
     * copied here.
     */
    private boolean[] visibleLeads;
    private boolean showLabels = false;
    private SampleBuffer lanlavikModel;
    /**
     * A double tap toggles the thread's pause; all three callbacks return false, so none reports
     * the tap as handled.
     */
    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public boolean onDoubleTap(MotionEvent e) {
            if (renderThread != null) {
                renderThread.togglePause();
            }
            return false;
        }
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    };
    public DrawingLanlavikView(Context context) {
        this(context, null);
    }
    public DrawingLanlavikView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public DrawingLanlavikView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        visibleLeads = new boolean[Lead.ALL.length];
        Arrays.fill(visibleLeads, true);
        getHolder().addCallback(this);
        // This view is both the gesture target and the listener; zoom is allowed up to a maximum
        // scale of 10.
        gestureController = new GestureHelper(this, true, this);
        gestureController.setMaxScale(10);
        gestureController.setZoomEnabled(true);
        gestureController.setDoubleTapListener(doubleTapListener);
    }
    /**
     * Builds the overlay line from speed, voltage scale and the device id if known, e.g. "мм/сек
     * 25,  мВ/мм: 10.0, <id>"; requires lanlavikModel to be set whenever a render thread exists.
     */
    private void updateStatusText() {
        if (renderThread == null) return;
        renderThread.getSettings();
        RecordingSession session = lanlavikModel.getSource();
        StringBuilder text = new StringBuilder();
        text.append(String.format("мм/сек %d, ", speed));
        text.append(String.format(" мВ/мм: %.1f", voltageScale));
        String deviceId = session.getDeviceId();
        if (deviceId != null) {
            text.append(", ").append(deviceId);
        }
        renderThread.setOverlayText(text.toString());
    }
    @Override
    public void setShowLabels(boolean showLabels) {
    }
    @Override
    public void applyParams(LanlavikParams params) {
        // Every field is taken from params, with showLabels coming from params.fromStart;
        // startRendering then builds the thread or rebinds the existing one to this data
        // processor.
        lanlavikModel = params.dataProcessor;
        visibleLeads = params.selectedLeads;
        scrolling = params.scrolling;
        speed = params.speed;
        voltageScale = params.voltageScale;
        showLabels = params.fromStart;
        startRendering();
    }
    @Override
    public void setTransform(Matrix transform) {
        if (renderThread != null) {
            renderThread.setMatrix(transform);
        }
    }
    /**
     * Pushes fresh scale settings, then sizes the scrollable content to at least the view height
     * so a short lanlavik still fills the surface.
     */
    void relayout() {
        updateRenderParams();
        updateStatusText();
        int surfaceHeight = getHeight();
        // renderThread must be non-null here, and every caller checks it. Example: content 800 px
        // high in a 1200 px view gives a content size of 1200, so there is nothing to scroll.
        int renderHeight = renderThread.getContentHeight();
        gestureController.setContentSize(getWidth(), Math.max(renderHeight, surfaceHeight));
    }
    void updateRenderParams() {
        RecordingSession data = lanlavikModel.getSource();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScaleConfig settings = new ScaleConfig(showLabels, data, metrics, speed, voltageScale);
        settings.setPaused(scrolling);
        renderThread.setSettings(settings);
    }
    public void startRendering() {
        boolean shouldRender = surfaceReady && active && lanlavikModel != null;
        // the exception only makes the log carry the caller's stack trace
        Log.d("ecgDongleX", "ActiveResearchJoinedViews startThread, play = " + Boolean.toString(shouldRender), new Exception());
        if (shouldRender) {
            // A new thread gets its suspension, FPS flag, leads and scale settings before start(),
            // so its first frame already uses them; an existing thread is instead rebound through
            // setResources to the current data processor and display metrics.
            if (renderThread == null) {
                renderThread = new DrawThread(getHolder(), lanlavikModel, getResources().getDisplayMetrics());
                renderThread.setSuspended(paused);
                renderThread.setShowFps(labelsEnabled);
                renderThread.setLeadEnabled(visibleLeads);
                relayout();
                renderThread.start();
            } else {
                renderThread.setResources(lanlavikModel, getResources().getDisplayMetrics());
                renderThread.setSuspended(paused);
                renderThread.setShowFps(labelsEnabled);
                renderThread.setLeadEnabled(visibleLeads);
                relayout();
            }
        }
    }
    /**
     * stopDrawing asks the loop to end, and join is retried after each interrupt until the thread
     * has really finished. The field is then cleared, so the next startRendering creates a fresh
     * thread.
     */
    void stopRendering() {
        if (renderThread != null) {
            renderThread.stopDrawing();
            boolean retry = true;
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            renderThread = null;
        }
    }
    @Override
    public void onPause() {
        // onPause and onResume only suspend or resume an existing thread; the paused field is left
        // unchanged, so a thread created later starts with paused's value.
        if (renderThread != null) {
            renderThread.setSuspended(true);
        }
    }
    @Override
    public void onResume() {
        if (renderThread != null) {
            renderThread.setSuspended(false);
        }
    }
    @Override
    public void setObservableResearchStatus(DongleResearchController researchStatus) {
    }
    @Override
    public void setScrollingLanlavik(boolean scroll) {
        scrolling = scroll;
        if (renderThread != null) {
            renderThread.setFiltered(scrolling);
        }
    }
    @Override
    public void setSpeed(int speed) {
        // The value is kept even without a thread, so a later startRendering uses it.
        this.speed = speed;
        if (renderThread != null) {
            relayout();
        }
    }
    public void setVisibleLeads(boolean[] visibleLeads) {
        this.visibleLeads = visibleLeads;
        if (renderThread != null) {
            renderThread.setLeadEnabled(visibleLeads);
        }
    }
    @Override
    public void setVoltageScale(float voltageScale) {
        this.voltageScale = voltageScale;
        if (renderThread != null) {
            relayout();
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change reruns relayout, so the content height is measured again against the new
        // view height.
        if (renderThread != null) {
            relayout();
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startRendering();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceReady is cleared first, so a later startRendering creates nothing until
        // surfaceCreated runs again.
        surfaceReady = false;
        stopRendering();
    }
}
