/*
 * Renders several waveform channels into an offscreen framebuffer texture, then blends that
 * texture over the current target. There is one WaveStrip per configured filter; the first strip's
 * layouts supply line and marker index buffers that all channels share. getTasks lists the GL
 * objects still missing so a caller can run them with a GL context. updateSettings streams samples
 * into each created strip, and drawSegments clears the offscreen target, draws the visible
 * channels with depth testing, and composites the result through a copy pass. isDone blocks
 * drawing until the framebuffer, program and line indices exist.
 */
package lanlavik.render;

import app.lanlavik.gl.LayerRenderer;
import app.gl.ComponentRegistry;
import app.gl.ZoomSolidLineProgram;

import lanlavik.data.layout.ColorSource;
import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.LayoutCache;
import lanlavik.data.layout.RenderContext;
import lanlavik.data.layout.Segment;

import ru.ixrevia.common.lanlavik.gl.SampleBuffer;
import ru.ixrevia.common.lanlavik.gl.tex.CopyPass;
import ru.ixrevia.common.lanlavik.gl.tex.FramebufferTexture;
import ru.ixrevia.common.lanlavik.gl.tex.TexturePool;

import R.GlUtil;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collection;

public class LanlavikRenderer implements LayerRenderer {
    /**
     * One strip per filter. In drawSegments2 the index j picks the strip, the visibility flag and
     * the matrix slot.
     */
    private final WaveStrip[] segments;
    private final ZoomSolidLineProgram program;
    private final ShaderParams params = new ShaderParams();

    private final DataSeries lineData;
    private final IndexBuffer lineBuffer;
    private final IndexBuffer markerBuffer;

    private final CopyPass textureRenderer;
    /**
     * Shared with frameBuffer; run initialises it before allocating the framebuffer.
     */
    TexturePool texture;
    private final FramebufferTexture frameBuffer;
    private final int segmentCount;
    private final lanlavik.LanlavikRenderer config;
    private final int vertexCount;
    private final float lineWidth;
    private final LayoutCache indexLayout;
    private final int segmentLength;
    /**
     * True only after an updateSettings call in which every strip was already created and updated;
     * cleared whenever isDone fails.
     */
    private boolean ready;

    public LanlavikRenderer(ComponentRegistry registry, lanlavik.LanlavikRenderer config, int segmentLength, DataSeries lineData) {
        this.texture = new TexturePool();
        this.frameBuffer = new FramebufferTexture(this.texture);
        this.ready = false;
        // At least one filter is required, because segments[0] is read below.
        this.segmentCount = config.getFilters().length;
        this.config = config;
        this.segments = new WaveStrip[this.segmentCount];

        for (int i = 0; i < this.segments.length; i++) {
            this.segments[i] = new WaveStrip(config, segmentLength, lineData);
        }

        this.segmentLength = segmentLength;
        this.lineData = lineData;
        this.lineWidth = config.getGridUnitY();
        this.indexLayout = LayoutCache.forStyle(lineData.shade);
        // Taken from the first strip, that is gridColumns + 2; for example, 60 columns give 62.
        this.vertexCount = this.segments[0].getIndex();
        // Both index buffers come from strip 0 and serve every channel, since all strips are built
        // with the same geometry and sizes.
        this.lineBuffer = this.segments[0].getStrip().createIndexBuffer();
        this.markerBuffer = this.segments[0].getRing().createIndexBuffer();
        // The program is shared through the registry by class, with createProgram as the factory.
        this.program = registry.getOrCreate(ZoomSolidLineProgram.class, LanlavikRenderer::createProgram);
        this.params.setColor(lineData.disabledColor);
        this.textureRenderer = new CopyPass(registry);
        float f = config.getGridColumns();
        // With 100 grid columns this sets the scale to 25 and the range end to 140. setOffset
        // later sets the range start to totalCount − 25.
        this.params.setRange(0.25F * f, f * 1.4F);
    }

    /**
     * Draws the line strips per visible range entry, then the markers per channel. Both use the
     * shared program, with params bound once per batch.
     */
    private void drawSegments2(RenderContext rc, boolean[] visible, ColorSource cs, float z) {
        GlUtil.checkGlError("before PolyV2");
        this.updateMatrix(z);
        this.program.bindBatch(this.params);
        Segment[] segments = rc.entries;

        for (int i = 0; i < segments.length; i++) {
            Segment seg = segments[i];
            // Each visible entry draws indices from start up to end, exclusive.
            if (seg.visible) {
                int start = seg.start;
                int count = seg.end - start;
                GlUtil.checkGlError("before draw v2");
                for (int j = 0; j < visible.length; j++) {
                    // Channels that are hidden or whose strip is not yet created are skipped.
                    // visible must not be longer than segments, or this.segments[j] throws.
                    if (visible[j] && this.segments[j].isDone()) {
                        // Sweep mode keeps every range under the first segment's matrices; scroll
                        // mode draws each range with its own.
                        (rc.singlePass ? segments[0] : seg).bind(this.program.mvpMatrixHandle, j);
                        this.program.drawIndexed(this.segments[j].getStrip(), this.lineBuffer, start, count);
                    }
                }
            }
        }

        // The markers always use the first entry's matrices.
        for (int j = 0; j < visible.length; j++) {
            if (visible[j] && this.segments[j].isDone()) {
                segments[0].bind(this.program.mvpMatrixHandle, j);
                RingVertexBuffer buffer = this.segments[j].getRing();
                // The ring is drawn in two pieces: getNewCount points from the tail, and
                // getPendingCount points from readIndex. For example, with 62 slots, tail 5,
                // readIndex 20 and head 40, these are 14 and 19 points.
                int startCount = buffer.getNewCount();
                int endCount = buffer.getPendingCount();
                if (startCount > 0)
                    this.program.drawIndexed(buffer, this.markerBuffer, buffer.getStart(), startCount);
                if (endCount > 0) {
                    this.program.drawIndexed(buffer, this.markerBuffer, buffer.getReadIndex(), endCount);
                }
            }
        }

        GlUtil.checkGlError("after draw v2");
        this.program.unbind();
    }

    private static ZoomSolidLineProgram createProgram(Context ctx) {
        return new ZoomSolidLineProgram();
    }

    private void updateMatrix(float scaleT) {
    }

    @Override
    public void drawSegments(RenderContext context, boolean[] visibility, ColorSource colors, float scaleT) {
        if (!this.isDone()) {
            return;
        }

        // Saves the cull-face state so it can be restored after both passes.
        boolean cullFaceEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        GlUtil.checkGlError("before draw");
        this.frameBuffer.bind();

        // Transparent clear, so pixels the strips do not touch add nothing when flush blends the
        // texture.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // LEQUAL lets geometry at equal depth still pass.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Color and alpha are both scaled by the source alpha and replace what is underneath, so
        // overlapping draws in the offscreen target do not accumulate.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA, GLES20.GL_ZERO);
        this.drawSegments2(context, visibility, colors, scaleT);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        this.frameBuffer.unbind();

        GlUtil.checkGlError("before flush");
        this.flush(this.frameBuffer);
        GlUtil.checkGlError("after flush");
        // Restores ordinary alpha blending for later drawing.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Cull face is re-enabled only if it was on before; otherwise it stays disabled.
        if (cullFaceEnabled) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }
    }

    @Override
    public boolean isDone() {
        // Neither the marker buffer nor the strips are required here; drawSegments2 checks each
        // strip itself.
        return this.frameBuffer.isAllocated() && (this.ready || this.program.isDone() && this.lineBuffer.isDone());
    }

    @Override
    public Collection getTasks() {
        ArrayList list = new ArrayList();
        if (!this.frameBuffer.isAllocated()) {
            // The renderer itself is a task; its run allocates the framebuffer.
            list.add(this);
        }

        if (!this.program.isDone()) {
            list.add(this.program);
        }

        if (!this.lineBuffer.isDone()) {
            list.add(this.lineBuffer);
        }

        if (!this.markerBuffer.isDone()) {
            list.add(this.markerBuffer);
        }

        for (int j = 0; j < this.segments.length; j++) {
            if (!this.segments[j].isDone()) {
                list.add(this.segments[j]);
            }
        }

        return list;
    }

    @Override
    public void run(Context ctx) {
        this.texture.run(ctx);
        // The framebuffer matches the configured view size.
        this.frameBuffer.allocate(this.config.getViewWidth(), this.config.getViewHeight(), 4);
    }

    @Override
    public void updateSettings(SampleBuffer params) {
        if (!this.isDone()) {
            this.ready = false;
        } else {
            GlUtil.checkGlError("before update");
            // Moves the start of the fade range to the new sample total minus the configured
            // scale.
            this.params.setOffset(params.totalCount);
            if (this.ready) {
                for (int i = 0; i < this.segments.length; i++) {
                    this.segments[i].update(params, i);
                }
            } else {
                boolean ok = true;

                // While not ready, only created strips receive samples, and any missing strip
                // keeps ready false. Row i of the samples feeds strip i.
                for (int i = 0; i < this.segments.length; i++) {
                    if (this.segments[i].isDone()) {
                        this.segments[i].update(params, i);
                    } else {
                        ok = false;
                    }
                }

                this.ready = ok;
            }

            GlUtil.checkGlError("after update");
        }
    }

    protected void flush(FramebufferTexture fbt) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // Source alpha weighting lets the copy blend the offscreen image over what is already
        // drawn.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        this.textureRenderer.copy(fbt);
    }

    @Override
    public void release() {
        // Deletes GL objects, so a current GL context is needed.
        this.lineBuffer.delete();
        this.markerBuffer.delete();

        for (WaveStrip segment : this.segments) {
            segment.release();
        }

        this.frameBuffer.release();
    }
}
