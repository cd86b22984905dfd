/*
 * Draws one textured quad per lead label from a texture that the layer object binds. bind stores
 * the chart and layer and clears ready. run, executed as a GL task, computes each label's size in
 * GL units from the layer's lead sizes and texture bounds, uploads all quads into one VBO and
 * derives a 4 dp margin. draw then places each active label at its segment's centre height with
 * its own translation matrix. getTasks hands out the shader and this object until each reports
 * done.
 */
package app.lanlavik.gl;

import app.gl.ComponentRegistry;
import app.gl.TexturedProgram;

import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.ScaleVector;
import lanlavik.data.layout.ViewSize;

import dongle.ecg.Lead;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.gl.GlTask;
import ru.ixrevia.common.lanlavik.gl.TaskProvider;

/**
 * Draws leads' labels.
 * <p>
 * vertex data array stores 4 vertices per lead label,
 * then GL draws each label using GL_TRIANGLE_STRIP.
 * vertex format is : x, y, texture x, texture y
 */
public class LabelRenderer implements TaskProvider, GlTask {

    TexturedProgram shader;
    /**
     * Reused for every label; draw resets it to identity before translating.
     */
    float[] matrix = new float[16];
    private int vbo;
    /**
     * 16 floats per label: 4 vertices of x, y, texture x, texture y.
     */
    float[] vertexData;

    /**
     * Label sizes in GL units, indexed like the leads; draw reads the width for mirrored
     * placement.
     */
    ScaleVector[] labels;

    LanlavikRenderer chart;

    private Lead[] labelText;

    lanlavik.data.layout.LanlavikRenderer layer;
    int labelCount;
    /**
     * Margin from the view edges in GL units, set by run.
     */
    float labelScaleX;
    float labelScaleY;
    private boolean ready;

    public LabelRenderer(ComponentRegistry registry) {
        shader = registry.getOrCreate(TexturedProgram.class, TexturedProgram::new);
    }

    /**
     * The VBO id is created once and reused; each call replaces its whole contents.
     */
    private void uploadVertices() throws GLException {
        if (vbo == 0) {
            int buffers[] = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            vbo = buffers[0];
        }

        FloatBuffer buffer = ByteBuffer
                .allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(vertexData);
        buffer.position(0);

        // upload data to GPU
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.length * 4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GlUtil.checkGlError("fill labels vbo");
    }

    /**
     * Empty once both the shader and the label layout are ready.
     */
    @Override
    public Collection getTasks() {
        List tasks = new ArrayList<>(2);

        if (!shader.isDone()) {
            tasks.add(shader);
        }

        if (!ready) {
            tasks.add(this);
        }

        return tasks;
    }

    @Override
    public boolean isDone() {
        return ready;
    }

    /**
     * ready is set first, so repeat calls return at once.
     */
    @Override
    public void run(Context context) throws GLException {
        if (ready) {
            return; // already done
        }
        ready = true;

        if (!layer.isLayoutDone()) {
            layer.initLayout();
        }

        // unit size
        ScaleVector scale = new ScaleVector(2f / chart.getViewWidth(), 2f / chart.getViewHeight());
        // 2 / width is the GL size of one pixel, since clip space spans 2 units; a 1080 px wide
        // view gives about 0.00185.
        layoutLabels(scale, chart.getFilters());

        uploadVertices();

        // 4 dp margin: density 2 gives 8 px, so labelScaleX on a 1080 px view is about 0.0148.
        float d4 = (4f * chart.getDisplayMetrics().density);
        labelScaleX = scale.width * d4;
        labelScaleY = scale.height * d4;
    }

    /**
     * Quads start at the left clip edge x = -1 and hang from y = 0 down to -height, so draw's
     * translation places the label's top-left corner.
     */
    void putLabelQuads(ScaleVector labelSize, RectF texture, int labelIndex) {

        int i = labelIndex * 4;

        putVertex(i, -1f, 0, texture.left, texture.bottom);
        putVertex(i + 1, -1f, -labelSize.height, texture.left, texture.top);
        putVertex(i + 2, labelSize.width - 1f, 0, texture.right, texture.bottom);
        putVertex(i + 3, labelSize.width - 1f, -labelSize.height, texture.right, texture.top);
    }

    /**
     * Each point takes four floats, so point 9 (label 2, vertex 1) fills floats 36 to 39.
     */
    void putVertex(int pointIndex, float vx, float vy, float tx, float ty) {
        pointIndex *= 4;
        vertexData[pointIndex] = vx;
        vertexData[pointIndex + 1] = vy;
        vertexData[pointIndex + 2] = tx;
        vertexData[pointIndex + 3] = ty;
    }

    /**
     * Bind to current chart.
     */
    public void bind(LanlavikRenderer chart, lanlavik.data.layout.LanlavikRenderer layer) {
        // Clearing ready makes getTasks return this object again, so run lays out the new chart.
        this.ready = false;
        this.chart = chart;
        this.layer = layer;
        labelCount = chart.getFilters().length;
        labelText = chart.getFilters();

        // The labels array is created on the first bind and recreated when a later chart has
        // more leads than it can hold.
        if (labels == null || labels.length < labelCount) {
            labels = new ScaleVector[labelCount];
        }
    }


    /**
     * The position attribute takes all four floats of each vertex; nothing is drawn until the
     * layer reports done.
     */
    public void draw(float modelMatrix[], boolean segmentActive[], boolean gridMirrored) {

        if (!layer.isDone()) return;

        // layer renderer is responsible for init the texture
        layer.bind(GLES20.GL_TEXTURE0);

        shader.bind(GLES20.GL_TEXTURE0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glVertexAttribPointer(shader.positionLocation, 4, GLES20.GL_FLOAT, false, 0, 0);

        // draw labels
        for (int i = 0; i < labelCount; i++) {
            if (segmentActive[i]) {

                float segmentCenterY = chart.getSegmentCenterY(i);

                float segmentY = chart.getSegmentY(i);

                // Maps the segment centre to clip space with the model matrix's y scale [5] and y
                // translation [13]; values above the top edge are clamped to 1 before shifting
                // down by the margin.
                float yTranslate = segmentCenterY * modelMatrix[5] + modelMatrix[13];

                Matrix.setIdentityM(matrix, 0);

                ScaleVector size = labels[i];

                if (yTranslate > 1f) {
                    yTranslate = 1f;
                }

                yTranslate -= labelScaleY;

                // Mirrored: the left edge becomes -1 + 2 - m - w, so the right edge sits at 1 - m,
                // one margin in from the right clip edge.
                float xTranslate = gridMirrored ? 2f - labelScaleX - size.width : labelScaleX;

                Matrix.translateM(matrix, 0, xTranslate, yTranslate, 0);

                GLES20.glUniformMatrix4fv(shader.mvpMatrixLocation, 1, false, matrix, 0);

                // Label i's four vertices start at i * 4 in the VBO.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
            }
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        shader.unbind();
    }

    /**
     * Prepare lead labels vertex data
     *
     * @param unitSize  gl unit size of 1 pixel
     * @param labelText leads to lay out labels for
     */
    void layoutLabels(ScaleVector unitSize, Lead labelText[]) {

        if (!layer.isLayoutDone()) {
            layer.initLayout();
        }

        int letter = 0;

        // Sized from labelCount set in bind; the loop walks the leads that run passes from
        // getFilters of the same chart.
        vertexData = new float[(labelCount) * 4 * 4
        ];

        for (int i = 0; i < labelText.length; i++) {

            ViewSize leadSize = layer.getLeadSize(labelText[i]);

            // scale label to 1/2 by each axis
            ScaleVector labelSize = new ScaleVector(leadSize);
            labelSize.scaleBy(unitSize);
            // Pixel size times GL units per pixel, then halved: 60 px on a 1080 px view gives
            // 0.111, then about 0.056.
            labelSize.scale(0.5f, 0.5f);

            RectF texture = layer.getLeadBounds(labelText[i]);
            putLabelQuads(labelSize, texture, letter++);
            labels[i] = labelSize;
        }
    }

    /**
     * vbo is zeroed so a later run creates a new buffer.
     */
    public void release() {
        if (vbo != 0) {
            int buffers[] = new int[]{vbo};
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
            vbo = 0;
        }
    }
}
