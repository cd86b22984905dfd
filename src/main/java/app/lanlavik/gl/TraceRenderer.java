/*
 * Coordinates a trace renderer with the FeatureRenderer and the DotRenderer axes, sharing a
 * two-entry RenderContext that says which sample ranges each segment matrix covers. configure
 * picks and builds the trace renderer and passes the data to the helpers. applyState forwards each
 * SampleBuffer to all three and records the write head. setScrolling chooses scroll mode, with two
 * translated segments, or sweep mode, with one identity segment. draw recomputes matrices and
 * ranges from the head, then draws traces, optional features and axes in that order. configure
 * must run before getTasks or applyState, which use the renderer it creates.
 */
package app.lanlavik.gl;

import lanlavik.LanlavikRenderer;
import lanlavik.ScaleParams;

import lanlavik.data.layout.ColorSource;
import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.FailReason;
import lanlavik.data.layout.RenderContext;

import app.gl.ComponentRegistry;

import android.opengl.Matrix;

import com.android.grafika.gles10.GLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.LanlavikSampler;
import ru.ixrevia.common.lanlavik.gl.FrameStats;
import ru.ixrevia.common.lanlavik.gl.SampleBuffer;
import ru.ixrevia.common.lanlavik.gl.TaskProvider;
import ru.ixrevia.common.lanlavik.gl.model.GlKnownFailException;

/**
 * Draws the traces with a {@link LayerRenderer}, together with the {@link #features} and the
 * dots, in sweep or in scroll mode.
 * */
public class TraceRenderer implements TaskProvider {

    LanlavikRenderer data;
    LayerRenderer renderer;
    /**
     * Scratch matrix rebuilt per segment in updateLayout and reset by setScrolling; segments
     * receive it through update.
     */
    private final float[] viewMatrix;

    private boolean scrolling;

    /**
     * Index of the next write, taken from the last applied state; every range in updateLayout is
     * derived from it.
     */
    int headIndex;
    int sampleCount;
    ScaleParams sampleLayout;
    ScaleParams bufferLayout;

    float windowStart;
    float sampleSpacing;

    final FrameStats projection;
    private final ComponentRegistry registry;

    DotRenderer axes;

    FeatureRenderer features;

    ColorSource clipState;
    RenderContext segments;
    int visibleCount;
    /**
     * While set, the second segment is hidden in both modes.
     */
    boolean wrapped;
    DataSeries settings;

    public TraceRenderer(ComponentRegistry registry, FrameStats stats) {
        this.viewMatrix = new float[16];
        this.sampleLayout = new ScaleParams();
        this.bufferLayout = new ScaleParams();
        this.clipState = new ColorSource();
        this.projection = stats;
        this.registry = registry;
        this.axes = new DotRenderer(registry);
        this.features = new FeatureRenderer(registry);
    }

    // gen matrix and draw
    public void draw(float[] data, boolean[] channels, float pxPerUnit, boolean drawFeatures) throws GLException, GlKnownFailException {
        updateLayout(data, channels);
        try {
            renderer.drawSegments(segments, channels, clipState, pxPerUnit);
        } catch (GLException e) {
            // Trace draw errors become a known failure tagged FailedIntIndices; errors from
            // features and axes propagate unchanged.
            throw new GlKnownFailException(e, FailReason.FailedIntIndices);
        }
        if(drawFeatures) {
            // Features and axes reuse the segments and clip state just updated, so they line up
            // with the traces.
            features.draw(segments, channels, clipState, pxPerUnit);
        }
        axes.draw(segments, channels, pxPerUnit);
    }

    // get done if poly and features are ready
    public boolean isDone() {
        // Axes are not checked; drawing may start once traces and features are ready.
        return renderer != null && renderer.isDone() && features.isDone();
    }

    @Override
    public Collection getTasks() {
        List tasks = new ArrayList<>();
        tasks.addAll(renderer.getTasks());
        tasks.addAll(axes.getTasks());
        tasks.addAll(features.getTasks());
        return tasks;
    }

    public void configure(LanlavikRenderer data, LanlavikSampler sampler, lanlavik.data.layout.LanlavikRenderer plotData, DataSeries series) {
        // The context is rebuilt only when missing or when the channel count changes; the
        // single-pass flag carries over so the mode survives.
        if(segments == null || this.data == null || this.data.getFilters().length != data.getFilters().length) {
            // Built with two passes; rebuilt when the channel count changes.
            RenderContext previous = segments;
            segments = new RenderContext(2, data.getFilters().length);
            if(previous != null) segments.singlePass = previous.singlePass;
        }
        this.data = data;
        this.settings = series;
        sampleCount = data.getGridColumns();
        // Writing restarts at sample 0 with wrapped set, so the second segment stays hidden until
        // a state says otherwise.
        headIndex = 0;
        sampleSpacing = data.getTimeScale();
        windowStart = data.getWindowWidth();
        wrapped = true;

        // The previous trace renderer's resources are freed before a new one replaces it.
        if(renderer != null) renderer.release();

        // A shade of 6 selects the lanlavik renderer; any other value uses PolylineRenderer.
        if(series.shade == 6) {
            this.renderer = new lanlavik.render.LanlavikRenderer(registry, data, sampler.getMaxSamples(), series);
        } else {
            this.renderer = new PolylineRenderer(registry, data, sampler.getMaxSamples(), series);
        }

        features.configure(data, plotData);
        axes.setData(data, series);
        sampleLayout.configureWithSettings(data, scrolling, series);
    }

    // apply state from buffer
    public void applyState(SampleBuffer state) throws GLException {
        // and finally update the arrays
        projection.beginCalcAALine();
        renderer.updateSettings(state);
        projection.endCalcAALine();

        // update features
        features.applyState(state);
        axes.updateFromState(state);

        // Head and wrap flag are read after all three consumers have the state; updateLayout uses
        // them on the next draw.
        headIndex = state.writeOffset;
        clipState.setProgress(headIndex, scrolling);
        wrapped = state.firstFrame;
    }

    public void release() {
        if(features != null) features.release();
        if(axes != null) axes.onReady();
        if(renderer != null) renderer.release();
    }

    public void setScrolling(boolean scrolling) {
        // Ignored before configure, since the layouts depend on the data.
        if(data == null) return;

        this.scrolling = scrolling;
        sampleLayout.configureWithSettings(data, scrolling, settings);
        bufferLayout.configure(data, scrolling);
        clipState.setBounds(sampleLayout, bufferLayout);
        clipState.setProgress(headIndex, scrolling);

        // Used by sweep mode in updateLayout to find where the visible window ends.
        visibleCount = sampleLayout.getVisibleSamples();

        if(scrolling) {
            segments.singlePass = false;
        } else {
            Matrix.setIdentityM(viewMatrix, 0);
            segments.singlePass = true;
        }
    }

    void updateLayout(float[] scale, boolean[] select) {
        if(scrolling) {
            // translate such as to place first sample before start
            float scrollOffset = -(headIndex - 1) * sampleSpacing;

            // positions the head
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.translateM(viewMatrix, 0, windowStart + scrollOffset, 0, 0);
            segments.entries[0].update(viewMatrix, scale, data, select);

            // positions the tail
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.translateM(viewMatrix, 0, scrollOffset, 0, 0);
            segments.entries[1].update(viewMatrix, scale, data, select);

            // the first segment use head
            segments.entries[0].setRange(0, headIndex-1);
            if(wrapped) {
                // disable second
                segments.entries[1].visible = false;
            } else {
                // positions the tail
                segments.entries[1].setRange(headIndex + 1, sampleCount);
            }
        } else {
            Matrix.setIdentityM(viewMatrix, 0);
            segments.entries[0].update(viewMatrix, scale, data, select);

            segments.singlePass = true;

            // With 1000 samples and 200 visible: head 900 gives ahead 1100, so the range is 100 to
            // 899; head 300 gives 0 to 299, plus 500 to 1000 once wrapped is false.
            int ahead = headIndex + visibleCount;
            if(ahead >= sampleCount) {
                // window crossed the end wrap
                int startIdx = ahead - sampleCount;
                // A head at or past sampleCount keeps the range running to the end instead.
                if(headIndex < sampleCount) {
                    // but the trailing part can be drawn with the stream
                    segments.entries[0].setRange(startIdx, headIndex-1);
                } else {
                    segments.entries[0].setRange(startIdx, sampleCount);
                }
                segments.entries[1].visible = false;
            } else {
                segments.entries[0].setRange(0, headIndex - 1);
                if(wrapped) {
                    segments.entries[1].visible = false;
                } else {
                    segments.entries[1].setRange(ahead, sampleCount);
                }
            }
        }
    }
}
