/*
 * Contract for renderers that run as GL tasks, supply tasks and can be released; they take sample
 * state, then draw active segments.
 */
package app.lanlavik.gl;

import app.gl.Releasable;

import lanlavik.data.layout.ColorSource;
import lanlavik.data.layout.RenderContext;

import com.android.grafika.gles10.GLException;

import ru.ixrevia.common.lanlavik.gl.GlTask;
import ru.ixrevia.common.lanlavik.gl.SampleBuffer;
import ru.ixrevia.common.lanlavik.gl.TaskProvider;

/**
 * Layer renderer that draws the active segments
 */
public interface LayerRenderer extends GlTask, TaskProvider, Releasable {
    void updateSettings(SampleBuffer sampleBase) throws GLException;

    /**
     * Draws only segments whose segmentActive entry is true, coloured from colorSource.
     */
    void drawSegments(RenderContext context, boolean[] segmentActive, ColorSource colorSource, float scale)
            throws GLException;
}
