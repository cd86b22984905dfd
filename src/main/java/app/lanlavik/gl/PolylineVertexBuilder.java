/*
 * Expands each lead's samples into triangle-strip vertices with mitred joins and uploads them into
 * that lead's ring buffer of segmentCount + 1 point slots. uploadSamples restores a lead's last
 * value and normal into shared fields, buildVertices walks the samples through computeOffsets and
 * writeSegment, and fillBuffer copies the result to the GPU, splitting it when it runs past the
 * last slot; the state is then saved back for that lead. Every point yields 10 floats, a miter
 * pair, the centre and a normal pair, matching 5 strip vertices per point.
 */
package app.lanlavik.gl;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.DataSeries;
import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

public class PolylineVertexBuilder implements LineRenderer {
    private final int leadCount;
    /**
     * Per-lead continuity, last sample value and last normal, carried between uploads so each new
     * batch joins the previous one.
     */
    private final float[] prevValues;
    private final float[] prevXs;
    private final float[] prevYs;
    private DataSeries settings;
    private int segmentCount;
    private float timeScale;
    private float pointSpacing;
    private float totalLength;
    private float halfWidth;
    private float miterLimit;
    /**
     * Scratch of 10 floats per point with room for maxValues + 2 points, plus its direct copy used
     * for upload.
     */
    private float[] vertices;
    private FloatBuffer buffer;
    private float lastValue = 0.0f;
    private int pointIndex;
    private float miterX;
    private float miterY;
    private float normalX;
    private float normalY;
    private float lastX;
    private float lastY;
    private float dirX;
    private float dirY;
    private float nextX;
    private float nextY;

    public PolylineVertexBuilder(int maxValues,
                                 LanlavikRenderer source,
                                 float defaultWidth,
                                 int valuesPerEdge,
                                 float miterLimit) {
        this.leadCount = source.getFilters().length;
        this.prevValues = new float[this.leadCount];
        this.prevXs = new float[this.leadCount];
        this.prevYs = new float[this.leadCount];
        this.miterLimit = miterLimit;

        // Spacing comes from the source's time scale and the value scale from its gain unit;
        // settings is still null here, so halfWidth is 0.048 until attach.
        initialize(maxValues, defaultWidth, source.getTimeScale(), valuesPerEdge,
                source.getGainUnit());
    }

    @Override
    public float[] newSampleArray() {
        // Five values per point, 1, -1, 0, 1, -1, pairing with the order writeSegment writes:
        // miter plus, miter minus, centre, normal plus, normal minus.
        int size = 5 * (segmentCount + 1);
        float[] values = new float[size];

        for (int i = 0; i < size; i += 5) {
            values[i] = 1.0f;
            values[i + 1] = -1.0f;
            values[i + 2] = 0.0f;
            values[i + 3] = 1.0f;
            values[i + 4] = -1.0f;
        }

        return values;
    }

    @Override
    public void uploadSamples(int[] bufferIds, SampleBuffer data) throws GLException {
        // The builder's fields are shared scratch, so leads are processed one at a time, each with
        // its own saved state.
        for (int i = 0; i < leadCount; ++i) {
            lastValue = prevValues[i];
            lastX = prevXs[i];
            lastY = prevYs[i];
            fillBuffer(bufferIds[i], data.samples[i], data.frameSampleCount, data.readOffset);
            prevValues[i] = lastValue;
            prevXs[i] = lastX;
            prevYs[i] = lastY;
        }
    }

    @Override
    public int getStride() {
        return 5;
    }

    @Override
    public int getComponents() {
        return 10;
    }

    @Override
    public void attach(DataSeries settings) {
        this.settings = settings;
        halfWidth = 0.048f;
        if (settings != null) {
            halfWidth *= settings.scale;
        }
    }

    /**
     * dir is the unit normal of segment (pointSpacing, valueDelta) and next sums it with the
     * previous normal. For unit normals cosA = 1 + cos of the turn, from 0 to 2; below miterLimit
     * the join falls back to plain halfWidth offsets on each normal, otherwise both pairs use next
     * scaled by halfWidth / cosA. A flat line gives dir (0, 1), next (0, 2), cosA 2 and offsets of
     * (0, halfWidth) when miterLimit is at most 2.
     */
    void computeOffsets(float valueDelta) {
        float normalLength =
                (float) Math.hypot(pointSpacing, valueDelta);
        dirX = -valueDelta / normalLength;
        dirY = pointSpacing / normalLength;
        nextX = lastX + dirX;
        nextY = lastY + dirY;
        float cosA = nextX * dirX + nextY * dirY;
        if (cosA < miterLimit) {
            normalX = halfWidth * dirX;
            normalY = halfWidth * dirY;
            miterX = halfWidth * lastX;
            miterY = halfWidth * lastY;
        } else {
            float scale = halfWidth / cosA;
            miterX = normalX = scale * nextX;
            miterY = normalY = scale * nextY;
        }
    }

    /**
     * Writes one point per value plus one more: each step writes the previous value's point with
     * the join toward the new value, and the last call writes the final value with the last
     * segment's offsets. The first point thus repeats the previous batch's last sample at
     * startOffset.
     */
    public void buildVertices(float[] values, int valueCount, int startOffset) {
        this.pointIndex = startOffset;
        int vertexOffset = 0;
        for (int i = 0; i < valueCount; ++i) {
            computeOffsets((values[i] - lastValue) * timeScale);
            writeSegment(vertexOffset);
            vertexOffset += 10;
            lastX = dirX;
            lastY = dirY;
            lastValue = values[i];
        }
        writeSegment(vertexOffset);
    }

    /**
     * For 2501 points at spacing 0.01, segmentCount is 2500 and totalLength 25.
     */
    public void setSpacing(float pointSpacing, int pointCount) {
        this.pointSpacing = pointSpacing;
        this.segmentCount = pointCount - 1;
        this.totalLength = segmentCount * pointSpacing;
    }

    public void initialize(int maxValues,
                           float lineWidth,
                           float pointSpacing,
                           int valuesPerEdge,
                           float valueScale) {
        this.halfWidth = 0.048f;
        if (settings != null) {
            halfWidth *= settings.scale;
        }
        this.timeScale = valueScale;
        int bufferSize = 10 * (maxValues + 2);
        this.vertices = new float[bufferSize];
        this.buffer = ByteBuffer
                .allocateDirect(bufferSize * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        setSpacing(pointSpacing, valuesPerEdge);
        // Each lead starts with a previous normal of (0, halfWidth).
        for (int i = 0; i < this.leadCount; ++i) {
            prevXs[i] = 0.f;
            prevYs[i] = halfWidth;
        }
    }

    void writeSegment(int offset) {
        // x comes from the slot index, not a running sum, so points land at fixed ring positions.
        // After slot segmentCount the index wraps to 1, since fillBuffer puts a copy of the last
        // slot, shifted left by totalLength, into slot 0.
        float xPos = pointIndex * pointSpacing;
        float yPos = lastValue * timeScale;

        vertices[offset] = xPos + miterX;
        vertices[offset + 1] = yPos + miterY;
        vertices[offset + 2] = xPos - miterX;
        vertices[offset + 3] = yPos - miterY;

        vertices[offset + 4] = xPos;
        vertices[offset + 5] = yPos;

        vertices[offset + 6] = xPos + normalX;
        vertices[offset + 7] = yPos + normalY;
        vertices[offset + 8] = xPos - normalX;
        vertices[offset + 9] = yPos - normalY;

        ++pointIndex;
        if (pointIndex > segmentCount) {
            pointIndex = 1;
        }
    }

    /**
     * Shifts the five x values of one point, the even indices of its 10 floats.
     */
    void offsetX(int vertexCount, float offset) {
        int end = 10 * (vertexCount + 1);
        int i = 10 * vertexCount;
        while (i < end) {
            vertices[i] += offset;
            i += 2;
        }
    }

    void fillBuffer(int bufferId, float[] values, int valueCount, int writeIndex)
            throws GLException {
        // Writing starts one slot before writeIndex to repeat the last point; results of 0 or
        // below wrap, so writeIndex 1 gives segmentCount and 0 gives segmentCount - 1.
        int startOffset = writeIndex - 1;
        if (startOffset <= 0) {
            startOffset += segmentCount;
        }
        buildVertices(values, valueCount, startOffset);

        int totalPoints = valueCount + 1;

        GlUtil.checkGlError("before fill vbo polyline calc");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        // With segmentCount 2500, startOffset 2490 and 20 values, 21 points end past slot 2500:
        // freePoints is 10, so 11 points fill slots 2490 to 2500 and 11 points, starting again
        // with the slot-2500 point now at x 0, fill slots 0 to 10.
        if (startOffset + totalPoints > segmentCount) {
            // the written range wraps past the end of the ring buffer: upload it in two parts
            int freePoints = segmentCount - startOffset;
            int freeVertices = freePoints + 1;
            int partialVertices = totalPoints - freePoints;

            ((Buffer) buffer).position(0);
            buffer.put(vertices, 0, freeVertices * 10);
            int savedPosition = buffer.position();

            // The shift happens after the first part is copied, so the copy in slot segmentCount
            // keeps x = totalLength and only the second copy starts at 0.
            offsetX(freePoints, -totalLength);
            buffer.put(vertices, freePoints * 10, partialVertices * 10);

            ((Buffer) buffer).position(0);
            // Each point is 40 bytes, so slot offsets and counts are multiplied by 40.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    startOffset * 40,
                    freeVertices * 40,
                    buffer);

            ((Buffer) buffer).position(savedPosition);

            // Reads from savedPosition, right after the first part's floats.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    0,
                    partialVertices * 40,
                    buffer);

            GlUtil.checkGlError("fill vbo polyline calc");
        } else {
            ((Buffer) buffer).position(0);
            buffer.put(vertices, 0, totalPoints * 10);
            ((Buffer) buffer).position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    startOffset * 40,
                    totalPoints * 40,
                    buffer);
            GlUtil.checkGlError("fill vbo polyline calc");
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
