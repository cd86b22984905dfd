/*
 * Vertex buffer of four-float vertices arranged as stride columns of geometry rows. GL capacity is
 * stride × rows and staging holds timePoints × rows; createIndexBuffer builds indices for the same
 * layout.
 */
package lanlavik.render;

import lanlavik.data.layout.GridGeometry;

import ru.ixrevia.common.lanlavik.gl.GlTask;

public class StripBuffer extends FloatVertexBuffer implements GlTask {
    protected final GridGeometry layout;
    private final int stride;

    public StripBuffer(GridGeometry gridGeometry, int stride, int timePoints) {
        super(4, stride * gridGeometry.rows, timePoints * gridGeometry.rows);
        this.layout = gridGeometry;
        this.stride = stride;
    }

    public IndexBuffer createIndexBuffer() {
        return new IndexBuffer(this.layout, this.stride);
    }

    public int getVertexCount() {
        return this.stride;
    }
}
