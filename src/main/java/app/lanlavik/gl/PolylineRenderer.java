/*
 * Draws each lead as a polyline from GPU buffers, using one of two vertex strategies picked from
 * the style profile. The constructor fixes the profile, strategy and index layout; getTasks and
 * run then build the shader and create the buffers, after which ready is true and updateSettings
 * and drawSegments start doing work. Each update hands the lead buffers to the strategy to refill
 * from new samples, and each draw renders up to two visible index ranges per enabled lead over
 * shared static attributes and indices.
 */
package app.lanlavik.gl;

import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.ColorSource;
import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.IndexBuffer;
import lanlavik.data.layout.LayoutCache;
import lanlavik.data.layout.RenderContext;
import lanlavik.data.layout.Segment;

import app.gl.ComponentRegistry;
import app.gl.ZoomFadedLineProgram;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

public class PolylineRenderer implements LayerRenderer {
    float lineWidth;
    final float scaleFactor;
    private boolean initialized;
    ZoomFadedLineProgram shaderProgram;
    /**
     * Slots per lead buffer, grid columns plus one, so 2501 for 2500 columns.
     */
    int bufferLength;
    LanlavikRenderer source;
    /**
     * Static attribute buffer and index buffer shared by all leads, while leadBufferIds hold
     * per-lead positions; all are created in run and zeroed in release.
     */
    private int vertexBufferId;
    private int indexBufferId;
    private final int[] leadBufferIds;
    private final boolean thickLines;
    final int drawerIndex;
    LayoutCache profile;
    IndexBuffer layout;
    LineRenderer strategy;
    private final DataSeries settings;
    /**
     * Uniform pair written by setLineWidth, alias size then vertical scale; both stay zero until a
     * non-zero width is drawn.
     */
    private float[] scale = new float[]{0.0f, 0.0f};
    /**
     * Set only at the end of run; draws and updates are skipped until then.
     */
    private boolean ready;
    private int sampleOffset = 0;
    final int leadCount;

    public PolylineRenderer(ComponentRegistry registry,
                            LanlavikRenderer source,
                            int drawerIndex,
                            DataSeries settings) {
        this.leadCount = source.getFilters().length;
        this.source = source;
        this.leadBufferIds = new int[leadCount];
        this.drawerIndex = drawerIndex;
        this.settings = settings;
        this.scaleFactor = source.getGridUnitY();
        this.profile = LayoutCache.forStyle(settings.shade);
        // Follows the profile's mirrored flag and decides whether drawSegments toggles the invert
        // flag.
        this.thickLines = profile.mirrored;
        this.bufferLength = source.getGridColumns() + 1;
        // GL_LINES uses PolylineRenderer2 and GL_TRIANGLE_STRIP the vertex builder, which expands
        // each point into five strip vertices.
        switch (profile.pattern.mode) {
            case GLES20.GL_LINES:
                this.strategy = new PolylineRenderer2(source, drawerIndex, bufferLength);
                break;
            case GLES20.GL_TRIANGLE_STRIP:
                this.strategy =
                        new PolylineVertexBuilder(drawerIndex, source, 0.096f, bufferLength,
                                profile.thickness);
                break;
        }
        strategy.attach(settings);
        // The index layout depends on the strategy's stride, so it is built after the strategy.
        this.layout = new IndexBuffer(profile.pattern, bufferLength, strategy.getStride());

        // The program is looked up in the registry by class, with a factory that builds it from a
        // Context using the mirrored flag.
        this.shaderProgram = registry.getOrCreate(ZoomFadedLineProgram.class,
                (context) -> createShaderProgram(context)
        );

        this.initialized = true;
    }

    private ZoomFadedLineProgram createShaderProgram(Context context) {
        return new ZoomFadedLineProgram(context, profile.mirrored);
    }

    @Override
    public void drawSegments(RenderContext ctx, boolean[] mask, ColorSource colorSrc, float width)
            throws GLException {
        if (!ready) {
            return;
        }

        // Uploads settings.disabledColor as the three-float color uniform, then lets the color
        // source set the program's parameters.
        shaderProgram.bind();
        GLES20.glUniform3fv(shaderProgram.colorHandle, 1, this.settings.disabledColor, 0);
        shaderProgram.setParams(colorSrc);

        // lineWidth starts at zero, so the first non-zero width triggers setLineWidth; after that
        // it is recomputed only on change.
        if (width != lineWidth) {
            setLineWidth(width);
        }

        // For line strips the GL width is 0.096 / scaleFactor / 2 * sqrt(width); scaleFactor 0.5
        // and width 4 give 0.096 * 2 = 0.192.
        if (profile.drawMode == GLES20.GL_LINE_STRIP) {
            double tolerance = 0.096f / scaleFactor / 2.f;
            GLES20.glLineWidth((float) (tolerance * Math.sqrt(width)));
        }

        GLES20.glUniform2fv(shaderProgram.visibilityHandle, 1, scale, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Alpha is one float per vertex, stride 4 bytes, from the static buffer; positions come
        // per lead below as two floats, stride 8.
        GLES20.glVertexAttribPointer(shaderProgram.alphaHandle,
                1, GLES20.GL_FLOAT, false, 4, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

        // entries[0] and entries[1] are the left and right ranges, and a hidden range counts as
        // zero. Element counts are range length times layout.vertexCount; byte offsets are start
        // times layout.indexStride.
        Segment leftSegment = ctx.entries[0];
        int leftCount = leftSegment.visible ? leftSegment.end - leftSegment.start : 0;
        int rightCount = ctx.entries[1].visible ? ctx.entries[1].end - ctx.entries[1].start : 0;

        int leftElements = leftCount * layout.vertexCount;
        int rightElements = rightCount * layout.vertexCount;
        int leftOffset = leftSegment.start * layout.indexStride;
        int rightOffset = ctx.entries[1].start * layout.indexStride;

        GlUtil.checkGlError("draw lanlavik polyline");

        // For mirrored profiles, a range starting at a byte offset not divisible by 4 is drawn
        // with the invert flag set, which is cleared right after.
        boolean leftMisc = thickLines && (leftOffset % 4 != 0);
        boolean rightMisc = thickLines && (rightOffset % 4 != 0);
        for (int i = 0; i < leadCount; ++i) {
            if (!mask[i]) {
                continue;
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, leadBufferIds[i]);
            GLES20.glVertexAttribPointer(shaderProgram.positionHandle,
                    2, GLES20.GL_FLOAT, false, 8, 0);
            GlUtil.checkGlError("draw lanlavik polyline");

            // In single-pass mode the left matrix is bound even when the left range is empty and
            // the right matrix never is, so the right range is drawn with the left matrix.
            if (ctx.singlePass || leftCount > 0) {
                ctx.entries[0].bind(shaderProgram.mvpMatrixHandle, i);
            }
            if (leftCount > 0) {
                if (leftMisc) {
                    shaderProgram.setInvertFlag(true);
                    GLES20.glDrawElements(profile.drawMode, leftElements, layout.indexType, leftOffset);
                    shaderProgram.setInvertFlag(false);
                } else {
                    GLES20.glDrawElements(profile.drawMode, leftElements, layout.indexType, leftOffset);
                }
            }

            GlUtil.checkGlError("draw lanlavik polyline");

            if (!ctx.singlePass && rightCount > 0) {
                ctx.entries[1].bind(shaderProgram.mvpMatrixHandle, i);
            }
            if (rightCount > 0) {
                if (rightMisc) {
                    shaderProgram.setInvertFlag(true);
                    GLES20.glDrawElements(profile.drawMode, rightElements, layout.indexType, rightOffset);
                    shaderProgram.setInvertFlag(false);
                } else {
                    GLES20.glDrawElements(profile.drawMode, rightElements, layout.indexType, rightOffset);
                }
            }
            GlUtil.checkGlError("draw lanlavik polyline");
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        shaderProgram.unbind();
        GlUtil.checkGlError("draw lanlavik polyline");
    }

    @Override
    public boolean isDone() {
        // Done only after run has created the buffers and the shader reports done.
        return ready && shaderProgram.isDone();
    }

    @Override
    public Collection getTasks() {
        // Lists the shader first while it still needs building, then this renderer, whose run also
        // builds the shader if it is still pending.
        List components = new ArrayList(2);
        if (!shaderProgram.isDone()) {
            components.add(shaderProgram);
        }
        components.add(this);
        return components;
    }

    @Override
    public void run(Context ctx) throws GLException {
        if (!shaderProgram.isDone()) {
            shaderProgram.run(ctx);
        }

        // Per-lead storage is bufferLength points times 4 bytes times strategy components; with
        // the vertex builder's 10 components and 2501 slots that is 100040 bytes. valueSize covers
        // the static attributes, stride floats per point.
        int resultSize = bufferLength * 4 * strategy.getComponents();
        int valueSize = bufferLength * 4 * strategy.getStride();

        int totalBuffers = leadCount + 2;
        int[] ids = new int[totalBuffers];
        // leadCount + 2 ids: 0 for static attributes, 1 for indices, the rest per lead, the same
        // order release deletes them in.
        GLES20.glGenBuffers(totalBuffers, ids, 0);

        this.vertexBufferId = ids[0];
        this.indexBufferId = ids[1];
        System.arraycopy(ids, 2, this.leadBufferIds, 0, leadCount);

        for (int i = 0; i < leadCount; ++i) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, leadBufferIds[i]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    resultSize,
                    null,
                    GLES20.GL_DYNAMIC_DRAW);
        }

        FloatBuffer valuesBuffer = ByteBuffer.allocateDirect(valueSize)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) valuesBuffer).position(0);
        // For the vertex builder the sample array holds 5 * bufferLength floats, exactly valueSize
        // bytes.
        valuesBuffer.put(strategy.newSampleArray());
        ((Buffer) valuesBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                valueSize,
                valuesBuffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlUtil.checkGlError("aa line values fill");

        // Indices are uploaded last, then ready is set so draws and updates begin.
        layout.upload(indexBufferId);
        ready = true;
    }

    @Override
    public void updateSettings(SampleBuffer data) throws GLException {
        if (!ready) {
            return;
        }

        // Refills every lead buffer from the new samples through the strategy; ignored before run.
        strategy.uploadSamples(leadBufferIds, data);
    }

    @Override
    public void release() {
        // Guarded by the static buffer id, so a second call or a call before run deletes nothing.
        if (vertexBufferId != 0) {
            int totalBuffers = leadCount + 2;
            int[] ids = new int[totalBuffers];
            ids[0] = vertexBufferId;
            ids[1] = indexBufferId;
            System.arraycopy(leadBufferIds, 0, ids, 2, leadCount);

            GLES20.glDeleteBuffers(totalBuffers, ids, 0);
            Arrays.fill(leadBufferIds, 0);

            vertexBufferId = 0;
            indexBufferId = 0;
        }
    }

    /**
     * Computes ratio = scaleFactor * 2.5 / width / 0.096 and alias size (1 - ratio) / 2 /
     * sqrt(width). With scaleFactor 0.096 and width 2.5 the ratio is 1 and the alias size 0; with
     * width 1 the ratio is 2.5 and the alias size -0.75. The vertical scale is the ratio, times
     * settings.scale when settings exist.
     */
    void setLineWidth(float width) {
        this.lineWidth = width;
        float ratio = scaleFactor * 2.5f / width / 0.096f;

        float aliasSize = (float) ((1.f - ratio) / 2.f / Math.sqrt(width));
        float scaleY = ratio;
        if (settings != null) {
            scaleY *= settings.scale;
        }
        scale[0] = aliasSize;
        scale[1] = scaleY;
    }
}
