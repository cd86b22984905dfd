/*
 * Collects line segments that share one width and offset pair and wraps them in a GridBuffer;
 * build passes the list itself, not a copy.
 */
package app.lanlavik.gl;

import lanlavik.LanlavikRenderer;

import app.gl.ZoomLineProgram;

import java.util.ArrayList;
import java.util.List;

public class LineBatch {

    private final List segments;

    private float xOffset;
    private float yOffset;

    public LineBatch(float xOffset, float yOffset) {
        segments = new ArrayList<>();
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public void addSegment(float startX, float startY, float endX, float endY) {
        segments.add(new GridBuffer.Segment(startX, startY, endX, endY));
    }

    public GridBuffer build(LanlavikRenderer plotData, ZoomLineProgram program) {
        return new GridBuffer(plotData, segments, xOffset, yOffset, program);
    }
}
