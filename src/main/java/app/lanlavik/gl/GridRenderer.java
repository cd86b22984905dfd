/*
 * Builds and draws a background grid for every channel with one shared ZoomLineProgram. run feeds
 * each channel through GridLineBuilder, which sorts segments by index into batches (every tenth
 * line major, every fifth medium, the rest thin) plus center and baseline batches, and turns each
 * batch into a GridBuffer. draw binds the program once, sets the matrix and draws the batches in
 * three colors taken from the DataSeries. Building is a task listed by getTasks, and draw does
 * nothing until both the grid and the program are ready.
 */
package app.lanlavik.gl;

import android.content.Context;
import android.opengl.GLES20;

import lanlavik.LanlavikRenderer;
import lanlavik.Segment;
import app.gl.ComponentRegistry;
import app.gl.ZoomLineProgram;

import lanlavik.data.layout.DataSeries;

import R.GlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.gl.GlTask;
import ru.ixrevia.common.lanlavik.gl.TaskProvider;

/**
 * Draws the background grid of every channel with one {@link ZoomLineProgram}.
 * */
public class GridRenderer implements GlTask, TaskProvider {

    /**
     * Widths handed to the batches; thickWidth serves both the major batch and the center-line
     * batch.
     */
    float thinWidth = 0.012f, mediumWidth = 0.028f, thickWidth = 0.04f;

    private boolean ready;

    final float left, right, top;

    private GridBuffer verticalLines;
    private GridBuffer thinLines, medianLines, thickLines;
    private GridBuffer baseline;

    LanlavikRenderer data;
    private final ZoomLineProgram program;
    DataSeries settings;

    public GridRenderer(ComponentRegistry registry, LanlavikRenderer ecgPlot, DataSeries series) {
        left = ecgPlot.getWindowWidth() + 1;
        right = ecgPlot.getMinValue() - 0.05f;
        top = ecgPlot.getMaxValue() + 0.05f;
        data = ecgPlot;
        program = registry.getOrCreate(ZoomLineProgram.class, ZoomLineProgram::new);
        settings = series;
    }

    @Override
    public boolean isDone() {
        return ready;
    }

    @Override
    public Collection getTasks() {
        List tasks = new ArrayList<>(2);
        // Only pending work is listed: the grid build and the program, each dropped once done.
        if(!ready) tasks.add(this);
        if(!program.isDone()) tasks.add(program);
        return tasks;
    }

    @Override
    public void run(Context context) {
        // create arrays

        int channels = data.getFilters().length;
        // One builder gathers segments of all channels, so each batch becomes a single buffer
        // whatever the channel count.
        GridLineBuilder builder = new GridLineBuilder(data);
        for(int i=0; i<channels; i++) {
            builder.buildSample(i);
        }

        // Mapping: the thin batch becomes verticalLines, medium becomes thinLines and major
        // becomes medianLines, and all three draw in the first color below.
        verticalLines = builder.thinLines.build(data, program);
        thinLines = builder.mediumLines.build(data, program);
        medianLines = builder.majorLines.build(data, program);
        thickLines = builder.thickLines.build(data, program);
        baseline = builder.baselineLine.build(data, program);

        ready = true;
    }

    // draw the grid lines
    public void draw(float scale, float[] matrix) {
        if(!ready || !program.isDone()) return;

        program.bind();

        // The matrix is set once for all batches; only the color uniform changes between groups.
        GLES20.glUniformMatrix4fv(program.mvpMatrixHandle, 1, false, matrix, 0);
        GLES20.glUniform4fv(program.colorHandle, 1, settings.pressedColor, 0);
        verticalLines.draw(scale);
        thinLines.draw(scale);
        medianLines.draw(scale);

        GLES20.glUniform4fv(program.colorHandle, 1, settings.hoverColor, 0);
        // Center lines of zoomable channels, drawn in the second color after the finer lines.
        thickLines.draw(scale);

        GlUtil.checkGlError("draw grid");

        GLES20.glUniform4fv(program.colorHandle, 1, settings.outlineColor, 0);
        GlUtil.checkGlError("draw grid");
        // Baselines of scrollable channels, drawn last in the third color.
        baseline.draw(scale);

        program.unbind();
        GlUtil.checkGlError("draw grid");
    }

    public void release() {
        if (verticalLines != null) {
            verticalLines.release();
        }
        if (thinLines != null) {
            thinLines.release();
        }
        if (verticalLines != null) {
            medianLines.release();
        }
        if (thickLines != null) {
            thickLines.release();
        }
        if(baseline != null) baseline.release();
    }

    /**
     * For usage of only one {@link ZoomLineProgram} we need to create different batches of lines
     * */
    private class GridLineBuilder {

        /**
         * Each batch gets a width and a second value that GridBuffer receives as yOffset, from
         * -0.9 for thin lines up to -0.5 for the baseline.
         */
        final LineBatch thinLines = new LineBatch(thinWidth, -0.9f);
        final LineBatch mediumLines = new LineBatch(mediumWidth, -0.8f);
        final LineBatch majorLines = new LineBatch(thickWidth, -0.7f);
        final LineBatch thickLines = new LineBatch(thickWidth, -0.6f);
        final LineBatch baselineLine = new LineBatch(0.05f, -0.5f);

        private final LanlavikRenderer data;

        public GridLineBuilder(LanlavikRenderer data) {
            this.data = data;
        }

        // push lines to buffer according to index and preferences
        private void addLine(int i, float startX, float startY, float endX, float endY,
                             float offY) {
            startY += offY;
            endY += offY;
            // Index 0 and multiples of 10 go to major, other multiples of 5 to medium, the rest to
            // thin: 0, 10, 20 major; 5, 15 medium; 3 thin.
            if(i % 10 == 0) {
                majorLines.addSegment(startX, startY, endX, endY);
            } else if(i % 5 == 0) {
                mediumLines.addSegment(startX, startY, endX, endY);
            } else {
                thinLines.addSegment(startX, startY, endX, endY);
            }
        }

        public void buildSample(int channel) {
            float width, bottom, top, step = 0.1f, offset;

            width = data.getWindowWidth() + 1f;
            Segment segment = data.getSegment(channel);

            // When scrollable, bottom is lowered and top raised by 0.05; upperOffset feeds bottom
            // and lowerOffset feeds top as named.
            bottom = segment.upperOffset
                    - (!data.isScrollable() ? 0 : 0.05f);
            top = segment.lowerOffset
                    + (!data.isScrollable() ? 0 : 0.05f);

            offset = segment.center;

            // vertical lines
            for (int i = 0; i * step < width; i++) {
                // Lines at x = 0, 0.1, 0.2 and so on while below width: a window width of 1.5
                // gives width 2.5 and lines for i = 0 to 24.
                addLine(i, i * step, bottom, i * step, top, offset);
            }

            // horizontal lines above the center
            int first = data.isZoomable() ? 1 : 0;
            for (int i = first; i * step < top; i++) {
                addLine(i, 0f, i * step, width, i * step, offset);
            }

            // horizontal lines below the center
            for (int i = 1; i * -step >= bottom; i++) {
                // Lines below the center are placed by shifting the offset rather than y: bottom
                // -0.35 gives i = 1, 2, 3 at offset minus 0.1, 0.2, 0.3, and stops at 0.4.
                addLine(i, 0f, 0f, width, 0f, offset + i * -step);
            }
            if(data.isScrollable()) {
                // add inferior segment line
                float lineY = segment.upperOffset - 0.025f + offset;
                baselineLine.addSegment(0, lineY, width, lineY);
            }
            if(data.isZoomable()) {
                // add center line
                thickLines.addSegment(0, offset, width, offset);
            }
        }
    }
}
