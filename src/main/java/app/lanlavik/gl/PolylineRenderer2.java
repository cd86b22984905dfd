package app.lanlavik.gl;

import android.opengl.GLES20;

import lanlavik.LanlavikRenderer;
import lanlavik.data.layout.DataSeries;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

/**
 * Polyline renderer that uploads lead samples into ring-shaped vertex buffer windows
 */
public class PolylineRenderer2 implements LineRenderer {

    /**
     * x scale  == conversion rate. scale x values of ecg by this value to get gl coords
     */
    private float xScale;
    /**
     * y scale  == gain unit. scale y values of ecg by this value to get gl coords
     */
    private float yScale;
    private final int sampleCount;

    /**
     * vertex data buffer
     */
    private FloatBuffer vertexBuffer;

    /**
     * vertex data array float values
     * <p>
     * vertexValues[vertexPosition] => vertex x
     * vertexValues[vertexPosition+1] => vertex y
     * <p>
     * vertex x = data window index * xScale
     * vertex y = ECG data value * yScale
     */
    float vertexValues[];

    /**
     * last index of data window
     */
    int lastIndex;

    /**
     * The window holds windowSize2 positions; approximateWindowSize sizes the staging array for
     * one upload.
     */
    public PolylineRenderer2(LanlavikRenderer conversionRate,
                             int approximateWindowSize, int windowSize) {
        this.sampleCount = conversionRate.getFilters().length;

        configure(approximateWindowSize, 0, conversionRate.getTimeScale(), windowSize,
                conversionRate.getGainUnit());
    }

    @Override
    public float[] newSampleArray() {
        // One slot per window position, from 0 to lastIndex.
        return new float[lastIndex + 1];
    }

    @Override
    public void uploadSamples(int vertexBuffers[], SampleBuffer base) throws GLException {
        // The staging array is reused for every lead: fill, then upload, one lead at a time.
        for (int i = 0; i < sampleCount; i++) {
            fillSamples(base.frameSampleCount, base.readOffset, base.samples[i]);
            uploadWindow(vertexBuffers[i], base.readOffset, base.frameSampleCount);
        }
    }

    @Override
    public int getStride() {
        return 1; // 1 value for every position
    }

    @Override
    public int getComponents() {
        return 2; // 1 position=x, 1 value=y
    }

    @Override
    public void attach(DataSeries sampleStorage) {
        // do nothing
    }

    /**
     * @param windowSize  number of samples the vertex array can hold, minus one
     * @param lineWidth   unused
     * @param windowSize2 size of the data window in the vbo
     */
    public void configure(int windowSize, float lineWidth, float xScale, int windowSize2, float yScale) {

        // x runs from 0 to lastIndex, e.g. a window of 1000 gives lastIndex 999.
        this.lastIndex = windowSize2 - 1;

        final int byteSize = 4;
        // One extra point because a wrapped upload repeats the point at the window end.
        final int valueCount = (windowSize + 1) * 2; // with jump to next vbo point

        vertexValues = new float[valueCount];

        vertexBuffer = ByteBuffer.allocateDirect(vertexValues.length * byteSize)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        this.xScale = xScale;
        this.yScale = yScale;
    }

    /**
     * Fill vertextValues array with data
     *
     * @param count       number of samples to convert
     * @param sourceStart window index of the first sample
     * @param ecgValues   sample values
     */
    void fillSamples(int count, int sourceStart, float ecgValues[]) {

        int target = 0;
        int source = sourceStart;

        for (int i = 0; i < count; i++) {
            vertexValues[target] = source * xScale;
            vertexValues[target + 1] = ecgValues[i] * yScale;

            target += 2; // fill 1 cord pair
            source += 1;

            // Wraps to 1, not 0, because position 0 takes the repeated end point, whose x offset
            // is set back to 0 in uploadWindow.
            if (source > lastIndex) {
                source = 1; // wrap around to the start of the window
            }
        }
    }

    void addOffset(int offset, float delta) {
        vertexValues[offset * 2] += delta; // we advance on x axis
    }

    /**
     * Fill vbo from previous filled vertexValues
     *
     * @param vbo           vbo index
     * @param startPosition position in flat buffer
     * @param count         count of coordinate pairs to feed to vbo
     */
    void uploadWindow(int vbo, int startPosition, int count) throws GLException {

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        // data runs past the end of the window: upload it in two parts
        if (startPosition + count > lastIndex) {
            int bufferOverlapOffset = lastIndex - startPosition;
            int len1 = bufferOverlapOffset + 1;
            int len2 = count - bufferOverlapOffset;

            // first part runs up to and including the window end
            vertexBuffer.position(0);
            vertexBuffer.put(vertexValues, 0, len1 * 2);
            int bufferPosition = vertexBuffer.position();

            // the point at the window end is used 2 times:
            // once at end and once in beginning of the vbo
            addOffset(bufferOverlapOffset, -(lastIndex * xScale));

            // second part starts again at the beginning of the vbo
            vertexBuffer.put(vertexValues, bufferOverlapOffset * 2, len2 * 2);

            vertexBuffer.position(0);
            // 8 bytes per vertex, which is two floats.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, startPosition * 8,
                    len1 * 8, vertexBuffer);
            vertexBuffer.position(bufferPosition);

            // Reads from bufferPosition, where the second part starts.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0,
                    len2 * 8, vertexBuffer);

            GlUtil.checkGlError("fill vbo polyline calc");
        } else {
            vertexBuffer.position(0);
            vertexBuffer.put(vertexValues, 0, count * 2);
            vertexBuffer.position(0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, startPosition * 8,
                    count * 8, vertexBuffer);

            GlUtil.checkGlError("fill vbo polyline calc");
        }
    }

}
