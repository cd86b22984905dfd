package app.lanlavik.gl;

import app.gl.ComponentRegistry;
import app.gl.PointProgram;

import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.DataSeries;
import lanlavik.data.layout.DotGeometry;
import lanlavik.data.layout.RenderContext;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.gl.SampleBuffer;
import ru.ixrevia.common.lanlavik.gl.TaskProvider;

/**
 * Renders conversion dots
 */
public class DotRenderer implements TaskProvider {

    private PointProgram program;

    private DotGeometry shape;

    /**
     * main dot center x position
     */
    private float offsetX;

    /**
     * x scale  == conversion time scale. scale x values of ecg by this value to get gl coords
     */
    private float scaleX;

    /**
     * y scale  == gain unit. scale y values of ecg by this value to get gl coords
     */
    private float scaleY;

    /**
     * base dot size
     */
    private float baseSize;

    /**
     * main dot vertex data, one vertex per lead
     */
    private float[] vertexData;

    /**
     * main dot vertex buffer
     */
    private FloatBuffer vertexBuffer;

    private int dotCount;

    /**
     * y position offset in GL coords for each lead
     */
    private float[] dotValues;

    /**
     * distance between 2 frames fo each lead
     */
    private float[] dotDeltas;

    private DataSeries dataSource;

    public DotRenderer(ComponentRegistry registry) {
        program = registry.getOrCreate(PointProgram.class, PointProgram::new);
    }

    /**
     * Arrays are sized on the first call and again when a later renderer has another lead count.
     */
    public void setData(LanlavikRenderer renderer, DataSeries sampleStorage) {

        dotCount = renderer.getFilters().length;

        if (dotValues == null || dotValues.length != dotCount) {
            // Three floats per dot: x, y and point size.
            vertexData = new float[dotCount * 3];
            vertexBuffer = ByteBuffer
                    .allocateDirect(vertexData.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            dotValues = new float[dotCount];
            dotDeltas = new float[dotCount];
        }

        this.dataSource = sampleStorage;

        scaleX = renderer.getTimeScale();
        scaleY = renderer.getGainUnit();

        baseSize = renderer.getDisplayMetrics().density * 8f;

        shape = new DotGeometry(baseSize);

        vertexBuffer.position(0);
        vertexBuffer.put(vertexData);
    }

    public void draw(RenderContext renderContext, boolean segmentActive[], float scale) throws GLException {

        if (!program.isDone()) return;

        GlUtil.checkGlError("main dot draw start");

        // Dot size grows with the square root of the zoom, e.g. a scale of 4 doubles it.
        scale = (float) Math.pow(scale, 0.5);
        shape.update(scale, 1 / 1f);
        fillVertices(scale);

        program.bind(shape, dataSource.disabledColor);

        vertexBuffer.position(0);
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);

        // Client-side array pointer with no VBO; the 12-byte stride matches 3 floats.
        GLES20.glVertexAttribPointer(program.positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

        GlUtil.checkGlError("main dot bind");

        for (int i = 0; i < dotCount; i++) {
            if (segmentActive[i]) {
                // Each lead uses its own transform, so all dots share vertex x but land in their
                // own segments.
                renderContext.entries[0]
                        .bind(program.mvpMatrixHandle, i);

                GLES20.glDrawArrays(GLES20.GL_POINTS, i, 1);
            }
        }

        GlUtil.checkGlError("main dot draw end");
        program.unbind();
    }

    @Override
    public Collection getTasks() {
        List tasks = new ArrayList<>(1);
        if (!program.isDone()) {
            tasks.add(program);
        }
        return tasks;
    }

    public void onReady() {

    }

    public void updateFromState(SampleBuffer sampleBase) {

        // With no new samples the dot stays put; with no data at all it is moved to x=-10, off
        // screen.
        if (sampleBase.frameSampleCount == 0) {
            if (sampleBase.totalCount == 0) {
                offsetX = -10;
            }
            return;
        }

        // The dot sits at the write position, in GL x units.
        offsetX = sampleBase.writeOffset * scaleX;

        if (sampleBase.frameSampleCount == 1) {
            // 1 sample per frame
            for (int i = 0; i < dotCount; i++) {
                float curvalue = sampleBase.samples[i][0] * scaleY;
                // With one sample per frame, the delta is measured against the value from the
                // previous frame.
                dotDeltas[i] = Math.abs(dotValues[i] - curvalue);
                dotValues[i] = curvalue;
            }
        } else {
            // many samples per frame
            int current = sampleBase.frameSampleCount - 1;
            int last = current - 1;
            for (int i = 0; i < dotCount; i++) {
                float result[] = sampleBase.samples[i];

                float curvalue = result[current] * scaleY;
                float preValue = result[last] * scaleY;
                dotDeltas[i] = Math.abs(preValue - curvalue);
                dotValues[i] = curvalue;
            }
        }
    }

    /**
     * Fill vertex data: x offset, lead value and point size for each dot
     */
    void fillVertices(float pointSizeScale) {

        for (int i = 0; i < dotCount; i++) {
            int dotPosition = i * 3;

            vertexData[dotPosition] = offsetX;
            vertexData[dotPosition + 1] = dotValues[i];
            vertexData[dotPosition + 2] = baseSize * pointSizeScale;
        }
    }
}
