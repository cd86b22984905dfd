/*
 * Turns beat labels attached to incoming samples into marker vertices and streams them into GPU
 * ring buffers that hold a fixed window of features. configure sizes the window from the grid and
 * the first channel's frequency, creates the buffers and reads layout sizes; it must run before
 * draw, which relies on the queue, buffer ids and scales it sets. Each draw scans the frame's
 * labels, collects one feature per BeatKind through addFeature into shared arrays, then writes
 * positions, shape values and one value per lead starting at the queue's tail, wrapping at the
 * window end.
 */
package app.lanlavik.gl;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import lanlavik.LanlavikRenderer;
import ecg.qrs.BeatKind;
import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

public class FeatureDrawer {
    /**
     * Ring capacity in features, set by configure; 2500 grid columns with a first-channel
     * frequency of 250 give 2500 / 250 * 80 = 800.
     */
    int windowSamples;
    /**
     * Grid column count, used by addFeature to wrap a sample index that has run past the end of
     * the grid.
     */
    int sampleRate;
    private int leadCount;
    private float yScale;
    private float xStep;
    private float amplitude;
    private float magnitude;
    private float gain;
    /**
     * Per-lead buffer ids, with lineVbo and shapeVbo holding the two shared buffers; all are zero
     * after releaseBuffers.
     */
    int[] vboIds;
    int lineVbo;
    int shapeVbo;
    /**
     * Per-draw scratch: at most 200 features fit in one draw, with 2 line floats and 4 shape
     * floats each; lineVertices is reused for per-lead values once the positions are uploaded.
     */
    final int[] indices = new int[200];
    final float[] lineVertices = new float[400];
    final float[] shapeVertices = new float[800];
    /**
     * Features collected in the current draw; reset to zero at the start of each draw.
     */
    int featureCount;
    lanlavik.data.layout.SampleBuffer queue;
    /**
     * Direct staging buffer of 800 floats, enough for a full shapeVertices upload.
     */
    final FloatBuffer scratchBuffer = ByteBuffer.allocateDirect(3200)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Appends a feature at slot featureCount: x from the sample position, y from the kind's
     * ordinal, four shape values, the frame index for the later per-lead lookup, and the absolute
     * index pushed to the queue.
     */
    void addFeature(int sampleIndex, int sourceIndex, int readIndex, BeatKind kind) {
        // Subtracts the grid length once, so with 1000 columns index 1020 becomes 20, while an
        // index of 2000 or more stays beyond the grid.
        if (sampleIndex >= sampleRate) {
            sampleIndex -= sampleRate;
        }
        lineVertices[2 * featureCount] = sampleIndex * xStep;
        lineVertices[2 * featureCount + 1] = kind.ordinal() * yScale;

        shapeVertices[4 * featureCount] = sampleIndex * xStep;
        shapeVertices[4 * featureCount + 1] = amplitudeOf(kind);
        shapeVertices[4 * featureCount + 2] = xOffsetOf(kind);
        shapeVertices[4 * featureCount + 3] = yOffsetOf(kind);

        indices[featureCount] = sourceIndex;
        ++featureCount;

        queue.push(readIndex);
    }

    public void configure(LanlavikRenderer source, lanlavik.data.layout.LanlavikRenderer layout)
            throws GLException {
        // Layout is initialized first so the rects and scales read below are valid.
        if (!layout.isLayoutDone()) {
            layout.initLayout();
        }
        // Release runs before leadCount changes, because it deletes leadCount + 2 ids taken from
        // the old arrays.
        releaseBuffers();
        leadCount = source.getFilters().length;
        // Reallocated when the lead count changes, after the old buffers are deleted.
        if (vboIds == null || vboIds.length != leadCount) {
            vboIds = new int[leadCount];
        }
        gain = source.getGainUnit();

        sampleRate = source.getGridColumns();
        // The division is integer division, so 2500 columns at frequency 300 give 8 * 80 = 640,
        // dropping the remainder.
        windowSamples = (int) (((float) (source.getGridColumns() /
                (int) source.getSession().getChannels()[0].getFrequency()) * 80.0f));
        // A new queue is made on every configure, discarding features tracked before.
        queue = new lanlavik.data.layout.SampleBuffer(windowSamples, sampleRate);

        xStep = source.getTimeScale();

        // Needs windowSamples and a vboIds array of leadCount entries, both set above.
        createBuffers();

        // These three values feed only addFeature and the offset helpers, so they are read after
        // configure returns.
        yScale = layout.getRect(1).width();
        amplitude = Math.abs(layout.getRect(2).height());
        magnitude = (layout.getHeaderScale() + layout.getHalfStep() / 2.f) * source.getGridUnitX();
    }

    /**
     * Scales the layout amplitude by kind: Q 1x, R 2x, S 3x, T 4x, P 0, and -1 for any other kind.
     */
    float amplitudeOf(BeatKind beatKind) {
        float amplitude;
        switch (beatKind) {
            case QPEAK_SMALL:
            case QPEAK_BIG:
                amplitude = this.amplitude * 1.f;
                break;
            case RPEAK_SMALL:
            case RPEAK_BIG:
                amplitude = this.amplitude * 2.f;
                break;
            case SPEAK_SMALL:
            case SPEAK_BIG:
                amplitude = this.amplitude * 3.f;
                break;
            case PWAVE_PEAK:
                amplitude = 0.f;
                break;
            case TWAVE_PEAK:
                amplitude = this.amplitude * 4.f;
                break;
            default:
                amplitude = -1.f;
                break;
        }
        return amplitude;
    }

    /**
     * Horizontal offset as a fraction of magnitude: Q -0.7, S 0.7, R, P and T 0.6; other kinds get
     * -1000000.
     */
    float xOffsetOf(BeatKind beatKind) {
        float offset;
        switch (beatKind) {
            case QPEAK_SMALL:
            case QPEAK_BIG:
                offset = magnitude * -1.f * 0.7f;
                break;
            case RPEAK_SMALL:
            case RPEAK_BIG:
                offset = magnitude * 1.f * 0.6f;
                break;
            case SPEAK_SMALL:
            case SPEAK_BIG:
                offset = magnitude * 1.f * 0.7f;
                break;
            case PWAVE_PEAK:
                offset = magnitude * 1.f * 0.6f;
                break;
            case TWAVE_PEAK:
                offset = magnitude * 1.f * 0.6f;
                break;
            default:
                offset = -1000000.f;
                break;
        }
        return offset;
    }

    /**
     * Vertical offset as a fraction of magnitude: Q and S -0.5, R, P and T 0.9; other kinds get
     * -1000000.
     */
    float yOffsetOf(BeatKind beatKind) {
        float offset;
        switch (beatKind) {
            case QPEAK_SMALL:
            case QPEAK_BIG:
                offset = magnitude * -1.f * 0.5f;
                break;
            case RPEAK_SMALL:
            case RPEAK_BIG:
                offset = magnitude * 1.f * 0.9f;
                break;
            case SPEAK_SMALL:
            case SPEAK_BIG:
                offset = magnitude * -1.f * 0.5f;
                break;
            case PWAVE_PEAK:
                offset = magnitude * 1.f * 0.9f;
                break;
            case TWAVE_PEAK:
                offset = magnitude * 1.f * 0.9f;
                break;
            default:
                offset = -1000000.f;
                break;
        }
        return offset;
    }


    /**
     * Generates leadCount + 2 ids in one call: index 0 for positions, 1 for shapes, the rest per
     * lead. Storage is reserved without data at 8, 16 and 4 bytes per window slot, matching 2, 4
     * and 1 floats per feature.
     */
    void createBuffers() throws GLException {
        releaseBuffers();
        int totalBuffers = leadCount + 2;
        int[] ids = new int[totalBuffers];
        GLES20.glGenBuffers(totalBuffers, ids, 0);
        this.lineVbo = ids[0];
        this.shapeVbo = ids[1];
        System.arraycopy(ids, 2, this.vboIds, 0, leadCount);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, lineVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                8 * windowSamples,
                null,
                GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, shapeVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                16 * windowSamples,
                null,
                GLES20.GL_DYNAMIC_DRAW);

        for (int i = 0; i < leadCount; ++i) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[i]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    4 * windowSamples,
                    null,
                    GLES20.GL_DYNAMIC_DRAW);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlUtil.checkGlError("feature drawer init VBO");
    }

    /**
     * Does nothing while lineVbo is zero, so repeated calls and calls before createBuffers delete
     * nothing.
     */
    public void releaseBuffers() {
        if (lineVbo != 0) {
            int totalBuffers = leadCount + 2;
            int[] ids = new int[totalBuffers];
            ids[0] = lineVbo;
            ids[1] = shapeVbo;
            System.arraycopy(vboIds, 0, ids, 2, leadCount);

            GLES20.glDeleteBuffers(totalBuffers, ids, 0);

            lineVbo = 0;
            shapeVbo = 0;
            Arrays.fill(vboIds, 0);
        }
    }

    public void draw(SampleBuffer samples) {
        queue.dropBelow(samples.totalCount - samples.capacity, samples.wrapped);
        int sampleOffset = samples.readOffset;
        int readOffset = samples.prevTotal;
        // The tail is taken before any push in this draw, and all three uploads below start at
        // this slot.
        int sdfOffset = queue.getTailIndex();

        featureCount = 0;

        // Only the frame's own samples are scanned; a label is a single BeatKind or a List whose
        // BeatKind entries each become a separate feature at the same x, and anything else is
        // ignored.
        for (int i = 0; i < samples.frameSampleCount; ++i) {
            Object label = samples.labels[i];
            if (label == null) {
                continue;
            }
            if (label instanceof BeatKind) {
                addFeature(sampleOffset + i, i, readOffset + i, (BeatKind) label);
            } else if (label instanceof List) {
                List labels = (List) label;
                for (int j = 0; j < labels.size(); ++j) {
                    label = labels.get(j);
                    if (label instanceof BeatKind) {
                        addFeature(sampleOffset + i, i, readOffset + i, (BeatKind) label);
                    }
                }
            }
        }

        if (samples.wrapped) {
            queue.selectMarker(featureCount);
        }

        // With no features nothing is uploaded and no buffer has been bound.
        if (featureCount == 0) {
            return;
        }

        // Offsets and sizes are in floats, 2 per feature for lines, 4 for shapes and 1 per lead;
        // the final 4 is the byte size of a float.
        uploadWindow(lineVbo,
                lineVertices,
                sdfOffset * 2,
                featureCount * 2,
                windowSamples * 2,
                4);
        uploadWindow(shapeVbo,
                shapeVertices,
                sdfOffset * 4,
                featureCount * 4,
                windowSamples * 4,
                4);

        // lineVertices is overwritten with each lead's gain-scaled samples, looked up by the frame
        // index kept in indices; its positions were already uploaded above.
        for (int i = 0; i < leadCount; ++i) {
            for (int j = 0; j < featureCount; ++j) {
                lineVertices[j] = gain * samples.samples[i][indices[j]];
            }
            uploadWindow(vboIds[i],
                    lineVertices,
                    sdfOffset,
                    featureCount,
                    windowSamples,
                    4);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Stages written floats and copies them into vbo at offset within a ring of windowSize floats,
     * splitting at the end. For windowSize 800, offset 790 and written 20, the first call copies
     * 10 floats to byte 3160 and the second the other 10 to byte 0. offset + written equal to
     * windowSize also takes the split path, with an empty second write.
     */
    void uploadWindow(int vbo, float[] content, int offset, int written, int windowSize,
                      int vertexSize) {
        ((Buffer) scratchBuffer).position(0);
        scratchBuffer.put(content, 0, written);
        ((Buffer) scratchBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        if (offset + written < windowSize) {
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    offset * vertexSize,
                    written * vertexSize,
                    scratchBuffer);
        } else {
            int overflow = windowSize - offset;
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    offset * vertexSize,
                    overflow * vertexSize,
                    scratchBuffer);

            // The second write uploads from where the first part ended.
            ((Buffer) scratchBuffer).position(overflow);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                    0,
                    (written - overflow) * vertexSize,
                    scratchBuffer);
        }
    }

}
