/*
 * Contract for a polyline renderer that attaches to a data series, describes its vertex layout and
 * uploads samples into VBOs.
 */
package app.lanlavik.gl;

import lanlavik.data.layout.DataSeries;

import com.android.grafika.gles10.GLException;

import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

/**
 * Renders lanlavik polyline
 */
public interface LineRenderer {
    void attach(DataSeries sampleStorage);

    int getComponents();

    int getStride();

    float[] newSampleArray();

    void uploadSamples(int vertexVbo[], SampleBuffer filteredEcgBuffer) throws GLException;
}
