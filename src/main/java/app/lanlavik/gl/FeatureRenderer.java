/*
 * Draws per-channel feature markers in two passes, first with the dot program and then with the
 * label program, both reading a texture bound from the layout source. configure stores the data
 * and layout and clears the ready flag. The task system then calls run, which builds the VBOs
 * through FeatureDrawer and fills both uniform arrays, and only after that may draw render.
 * applyState streams new samples into the same FeatureDrawer, whose ring window (head, marker
 * offset, size) decides which index ranges draw issues. For each visible channel drawBuffers binds
 * that channel's y-value VBO and draws through one or two layout segments, splitting any range
 * that crosses the buffer end.
 */
package app.lanlavik.gl;

import lanlavik.LanlavikRenderer;
import app.gl.ComponentRegistry;
import app.gl.FeatureDotProgram;
import app.gl.FeatureLabelProgram;

import lanlavik.data.layout.ColorSource;
import lanlavik.data.layout.DotGeometry;
import lanlavik.data.layout.RenderContext;
import lanlavik.data.layout.Segment;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.gl.GlTask;
import ru.ixrevia.common.lanlavik.gl.SampleBuffer;
import ru.ixrevia.common.lanlavik.gl.TaskProvider;

/**
 * Draws the feature dots and lines of every visible channel from VBOs.
 * */
public class FeatureRenderer implements TaskProvider, GlTask {

    /**
     * Dot uniforms: left, bottom, width and signed height (top minus bottom) of layout rect 1,
     * then a size that draw rescales each frame.
     */
    private final float[] dotUniforms;
    /**
     * The same four rect values for layout rect 2, then a half step and a vertical factor, both
     * rescaled by draw.
     */
    private final float[] lineUniforms;

    private FeatureDrawer buffers;
    private boolean ready;

    private int sampleCount;

    private FeatureDotProgram dotProgram;
    private FeatureLabelProgram lineProgram;
    private int pointCount;

    private DotGeometry dotScale;
    private lanlavik.data.layout.SampleBuffer sampleWindow;
    private lanlavik.data.layout.LanlavikRenderer source;
    private LanlavikRenderer data;

    public FeatureRenderer(ComponentRegistry registry) {
        dotUniforms = new float[5];
        lineUniforms = new float[6];
        buffers = new FeatureDrawer();
        ready = false;

        // Programs come from the shared registry, so other renderers asking for the same class get
        // the same instance; compiling them runs as separate tasks.
        dotProgram = registry.getOrCreate(FeatureDotProgram.class, FeatureDotProgram::new);
        lineProgram = registry.getOrCreate(FeatureLabelProgram.class, FeatureLabelProgram::new);
    }

    public void draw(RenderContext layout, boolean[] visibility, ColorSource plot, float scaleY) throws GLException {
        // Nothing is drawn until run has finished and the layout source reports done; source must
        // already have been set by configure.
        if(!source.isDone() || !isDone()) return;

        if(sampleWindow.getSize() <= 0) return;
        GlUtil.checkGlError("before draw features");

        int tailIdx = sampleWindow.getHead();
        int trailingCount = sampleWindow.getMarkerOffset();
        int windowTotal = sampleWindow.getSize();
        // Example: size 100 and marker offset 30 give 69 leading samples starting at head + 31, so
        // with the 31 trailing samples from the head all 100 are drawn once.
        int leadingCount = windowTotal - trailingCount - 1;
        int leadingStartIdx = sampleWindow.wrap(tailIdx + trailingCount + 1);

        // Sizes grow slower than the vertical zoom: scaleY 8 gives about 1.87, so dots grow by
        // 1.87 while lineUniforms[5] gets 8 / 1.87, about 4.29.
        float visualScale = (float) Math.pow(scaleY, 0.3);

        // Recomputed from the layout each frame instead of scaled in place, so repeated draws do
        // not compound the zoom.
        dotUniforms[4] = source.getHeaderScale() * 2 * visualScale;
        lineUniforms[4] = source.getHalfStep() * visualScale;
        lineUniforms[5] = scaleY/visualScale;
        dotScale.update(visualScale, 1);

        // Bound to unit 0 once; both program binds below read the texture from that unit.
        source.bind(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError("bind texture");

        // draw dots

        dotProgram.bind(GLES20.GL_TEXTURE0, plot, dotScale, dotUniforms);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers.lineVbo);

        // The attribute pointer captures the buffer bound now, so commonHandle keeps reading
        // lineVbo even after drawBuffers binds each channel's VBO for the y attribute.
        GLES20.glVertexAttribPointer(dotProgram.commonHandle, 2, GLES20.GL_FLOAT, false, 0, 0);

        drawBuffers(layout, visibility,
                dotProgram.yPositionHandle, dotProgram.mvpMatrixHandle, tailIdx, trailingCount, windowTotal, leadingCount, leadingStartIdx);

        dotProgram.unbind();
        GlUtil.checkGlError("done draw dots");

        // draw lines

        lineProgram.bind(GLES20.GL_TEXTURE0,plot, lineUniforms);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers.shapeVbo);

        // The line pass reads four floats per vertex from shapeVbo, against two for the dots.
        GLES20.glVertexAttribPointer(lineProgram.commonHandle, 4, GLES20.GL_FLOAT, false, 0, 0);

        drawBuffers(layout, visibility, lineProgram.yPositionHandle, lineProgram.mvpMatrixHandle, tailIdx, trailingCount, windowTotal, leadingCount, leadingStartIdx);

        // The array buffer binding is then reset to 0, so later draws that pass client-side arrays
        // are not read as offsets into a VBO.
        lineProgram.unbind();

        // release vbo binding
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GlUtil.checkGlError("after draw features");
    }

    @Override
    public boolean isDone() {
        return ready;
    }

    @Override
    public Collection getTasks() {
        // Returns only pending work, programs listed ahead of this renderer; an empty list means
        // everything is ready.
        List tasks = new ArrayList<>(3);
        if(!dotProgram.isDone()) tasks.add(dotProgram);
        if(!lineProgram.isDone()) tasks.add(lineProgram);
        if(!ready) {
            tasks.add(this);
        }
        return tasks;
    }

    @Override
    public void run(Context context) throws GLException {
        if(ready) return;
        // The rects and scales read below come from the layout, so it is initialized first when
        // needed.
        if(!source.isLayoutDone()) source.initLayout();

        // create arrays
        buffers.configure(data, source);
        sampleWindow = buffers.queue;
        // Capacity of the ring window; drawRange splits wrapped ranges against it.
        sampleCount = buffers.windowSamples;

        RectF dotRect = source.getRect(1);
        dotUniforms[0] = dotRect.left;
        dotUniforms[1] = dotRect.bottom;
        dotUniforms[2] = dotRect.width();
        dotUniforms[3] = dotRect.top - dotRect.bottom;
        dotUniforms[4] = source.getHeaderScale() * 2;

        RectF lineRect = source.getRect(2);
        lineUniforms[0] = lineRect.left;
        lineUniforms[1] = lineRect.bottom;
        lineUniforms[2] = lineRect.width();
        lineUniforms[3] = lineRect.top - lineRect.bottom;
        lineUniforms[4] = source.getHalfStep();
        lineUniforms[5] = 1;

        // create the scale helper
        dotScale = new DotGeometry(source.getHeaderScale());

        // Set last, so isDone and draw see the renderer ready only once all uniforms and dotScale
        // exist.
        ready = true;
    }

    // alter features according to general algo
    public void applyState(SampleBuffer state) {
        // Samples go straight into the drawer's buffers and ring window; draw picks up the new
        // head and offsets on its next call.
        buffers.draw(state);
    }

    public void configure(LanlavikRenderer data, lanlavik.data.layout.LanlavikRenderer layout) {
        this.data = data;
        // One entry per filter; drawBuffers walks this many channels, so the visibility array
        // given to draw needs at least this length.
        pointCount = data.getFilters().length;
        this.source = layout;
        // Cleared so the next task pass reruns run against the new data and layout.
        this.ready = false;
    }

    // draw features from given start view point for given count of samples
    void drawRange(int start, int count) throws GLException {
        if (count == 0) return;

        // Example with sampleCount 100: start 20, count 30 draws 20..49 in one call; start 90,
        // count 20, with end wrapped to 10, draws 90..99 and then 0..9.
        int end = sampleWindow.wrap(start + count);
        if (start < end) {
            // the range does not wrap around
            GLES20.glDrawArrays(GLES20.GL_POINTS, start, count);
        } else {
            // draw values after start view point
            GLES20.glDrawArrays(GLES20.GL_POINTS, start, sampleCount - start);

            // draw values before start view point
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, end);
        }
        GlUtil.checkGlError("done draw part");
    }

    void drawBuffers(RenderContext layout, boolean[] visibility,
                     int yPosHandle, int mvpMatrixHandle,
                     int tailIdx, int trailingCount, int windowTotal,
                     int leadingCount, int leadingStartIdx) throws GLException {
        // for each channel turn offset and draw the range
        for(int i=0;i<pointCount; i++) {
            // Hidden channels are skipped entirely, their VBOs never bound.
            if(!visibility[i]) continue;

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers.vboIds[i]);
            // One float per vertex, the channel's y value, paired with the common attribute the
            // caller already set.
            GLES20.glVertexAttribPointer(yPosHandle, 1, GLES20.GL_FLOAT, false, 0, 0);

            GlUtil.checkGlError("done bind buffer");

            // In single-pass mode one segment matrix covers the whole window starting at the head.
            if(layout.singlePass) {
                layout.entries[0].bind(mvpMatrixHandle, i);
                drawRange(tailIdx, windowTotal);
            } else {
                // do with scroll
                Segment second = layout.entries[1];
                if(second.visible) {
                    second.bind(mvpMatrixHandle, i);
                    // The trailing part includes the head sample itself, hence trailingCount + 1.
                    drawRange(tailIdx, trailingCount + 1);
                }
                Segment first = layout.entries[0];
                if(first.visible) {
                    first.bind(mvpMatrixHandle, i);
                    drawRange(leadingStartIdx, leadingCount);
                }
            }
        }
    }

    public void release() {
        // Frees only the drawer's buffers; the programs belong to the registry.
        if(buffers != null) buffers.releaseBuffers();
    }
}
