/*
 * Turns a list of axis-aligned segments into a static grid mesh. Each segment becomes a
 * four-vertex quad, and all quads are joined into one triangle strip through repeated indices. The
 * constructor uploads the vertices and indices into two GL buffer objects, then drops its
 * client-side copies. The index width (byte, short or int) is chosen from the vertex count. draw
 * recomputes two program uniforms from the zoom scale only when it changes and issues a single
 * indexed draw; release deletes the buffers, after which draw throws.
 */
package app.lanlavik.gl;

import android.opengl.GLES20;

import app.gl.ZoomLineProgram;
import app.logging.Logger;

import lanlavik.LanlavikRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * Grid vertex and index buffer that can draw itself
 */
public class GridBuffer {

    /**
     * total number of vertexes stored in buffers
     */
    public final int vertexCount;

    /**
     * Number of indexes
     */
    public final int indexCount;

    /**
     * gl index type
     * ether GLES20.GL_UNSIGNED_BYTE
     * or GLES20.GL_UNSIGNED_SHORT
     * or GLES20.GL_UNSIGNED_INT
     */
    public final int indexType;

    /**
     * index buffer, if created
     */
    public Buffer indexBuffer;

    /**
     * vertex data buffer. format:
     * <p>
     * 4 floats per vertex = position (x, y, depth) + alpha
     * <p>
     * see {@link #writeHorizontalQuad(Segment, float, float[], int)} and
     * {@link #writeVerticalQuad(Segment, float, float[], int)}
     */
    public FloatBuffer vertexData;

    /**
     * gl program
     */
    ZoomLineProgram program;

    /**
     * Sent as one vec2 to the program's visibility uniform: index 0 is the alpha compensation and
     * index 1 the line width relative to pixelHeight, both rewritten by updateScale when the scale
     * changes.
     */
    private final float uniformParams[] = {0.8f, 0.2f};

    /**
     * GL buffer object ids created in uploadBuffers; 0 means not created or already released, and
     * draw throws on 0.
     */
    private int indexVbo, vertexVbo;

    /**
     * Vertical grid unit read once at construction; updateScale multiplies it by 2.5 to get the
     * unscaled line width.
     */
    final float scaleFactor;

    public static class Segment {
        /**
         * x from
         */
        float x1;

        /**
         * y from
         */
        float y1;

        /**
         * x to
         */
        float x2;

        /**
         * y to
         */
        float y2;

        public Segment(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        /**
         * Horizontal when the height is under 1% of the width, e.g. (0,0)-(100,0.5) gives epsilon
         * 1 and height 0.5; a zero-length segment passes the first check because y1 == y2.
         */
        public boolean isHorizontal() {
            if (y1 == y2) return true;
            float height = Math.abs(y2 - y1);
            float width = Math.abs(x2 - x1);
            float epsilon = width / 100; // width --> 100%,  epsilon --> 1%
            return height < epsilon;
        }

        /**
         * Same test with the axes swapped; fillVertices only reaches it after isHorizontal has
         * failed.
         */
        public boolean isVertical() {
            if (x1 == x2) return true;
            float height = Math.abs(y2 - y1);
            float width = Math.abs(x2 - x1);
            float epsilon = height / 100; // height --> 100%,  epsilon --> 1%
            return width < epsilon;
        }

    }

    public GridBuffer(LanlavikRenderer renderer, List<Segment> lines, float lineWidth, float depth, ZoomLineProgram program) {

        // Four vertices per segment, counted before any segment is skipped in fillVertices.
        vertexCount = lines.size() * 4;

        /**
         * number of indexes
         *<pre>
         *  quads are drawn as one triangle strip and joined by repeating
         *  the last index of a quad and the first index of the next one:
         *
         *  0,1,2,3, 3,4, 4,5,6,7
         *
         *  ie    6*n-2 indexes are required to link rectangles
         *</pre>
         */
        indexCount = lines.size() * 6 - 2;

        scaleFactor = renderer.getGridUnitY();

        this.depth = depth;
        this.program = program;

        /**
         * Object has no lines, draw nothing
         */
        if (vertexCount == 0) {
            // An indexType of 0 marks the empty grid: no buffers are created, and draw returns at
            // once.
            indexType = 0;
            return;
        }

        // Byte indices cover up to 254 vertices, so 63 segments (252 vertices) use bytes and 64
        // segments (256 vertices) switch to shorts.
        if (vertexCount < 0xff) { // byte index
            indexType = GLES20.GL_UNSIGNED_BYTE;
            indexBuffer = ByteBuffer
                    .allocateDirect(indexCount)
                    .order(ByteOrder.nativeOrder());
        } else if (vertexCount < 0xffff) { // short index
            indexType = GLES20.GL_UNSIGNED_SHORT;
            indexBuffer = ByteBuffer
                    .allocateDirect(indexCount * 2)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
        } else { // int index
            indexType = GLES20.GL_UNSIGNED_INT;
            indexBuffer = ByteBuffer
                    .allocateDirect(indexCount * 4)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();
        }

        // write vertex data
        vertexData = ByteBuffer
                .allocateDirect(lines.size() * 4 * 4 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Sixteen floats (64 bytes) per segment: 4 vertices of x, y, depth, alpha; this call also
        // sets pixelHeight, which updateScale needs later.
        fillVertices(lines, lineWidth, renderer);

        // write index data
        if (indexBuffer instanceof IntBuffer) {
            // The buffer subtype created above selects the matching fill method; all three write
            // the same index sequence.
            fillIntIndices(lines, (IntBuffer) indexBuffer);
        } else if (indexBuffer instanceof ShortBuffer) {
            fillShortIndices(lines, (ShortBuffer) indexBuffer);
        } else if (indexBuffer instanceof ByteBuffer) {
            fillByteIndices(lines, (ByteBuffer) indexBuffer);
        }

        // Both positions are reset so the upload reads from the start.
        indexBuffer.position(0);
        vertexData.position(0);

        uploadBuffers(vertexData, indexBuffer);
        // After upload the GPU holds the only copy; the fields are nulled so this object no longer
        // keeps the direct buffers.
        vertexData = null;
        indexBuffer = null;
    }

    /**
     * Fill quad 1,2,3,4 values (x, y, depth, alpha)
     *
     * @param line line
     * @param lineWidth  line width
     * @param vertices   vertice data to write to
     * @param d   offset to verticSes array
     */
    void writeHorizontalQuad(Segment line, float lineWidth, float[] vertices, int d) {

        // The quad reaches lineWidth above and below y1 and runs from x1 to x2; y2 is not read.
        float topY = line.y1 - lineWidth;
        float bottomY = line.y1 + lineWidth;

        // Vertex order top-left, top-right, bottom-left, bottom-right gives the strip two
        // triangles that cover the rectangle.
        float left = line.x1;
        float right = line.x2;

        // top left
        vertices[d] = left;
        vertices[d + 1] = topY;
        // The 0.01 lift puts horizontal quads at a different depth from vertical ones, which use
        // plain depth.
        vertices[d + 2] = depth + 0.01f; // correct depth
        // Alpha is -1 on the top edge and +1 on the bottom edge, so it varies across the line's
        // thickness.
        vertices[d + 3] = -1;
        // alpha

        // top right
        vertices[d + 4] = right;
        vertices[d + 5] = topY;
        vertices[d + 6] = depth + 0.01f; // correct depth
        vertices[d + 7] = -1;
        // alpha

        // bottom left
        vertices[d + 8] = left;
        vertices[d + 9] = bottomY;
        vertices[d + 10] = depth + 0.01f; // correct depth
        vertices[d + 11] = 1;
        // alpha

        // bottom right
        vertices[d + 12] = right;
        vertices[d + 13] = bottomY;
        vertices[d + 14] = depth + 0.01f; // correct depth
        vertices[d + 15] = 1;
        // alpha
    }

    /**
     * Fill quad 1,2,3,4 values (x, y, depth, alpha)
     *
     * @param line      line
     * @param lineWidth line width
     * @param vertices  vertice data to writ to
     * @param d         offset to verticSes array
     */
    void writeVerticalQuad(Segment line, float lineWidth, float[] vertices, int d) {

        // Vertical quads read only x1, reach lineWidth left and right, and run from y2 to y1;
        // order top-left, bottom-left, top-right, bottom-right, with alpha -1 on the left and +1
        // on the right.
        float topY = line.y2;
        float bottomY = line.y1;
        float leftX = line.x1 - lineWidth;
        float rightX = line.x1 + lineWidth;

        // top left
        vertices[d] = leftX;
        vertices[d + 1] = topY;
        vertices[d + 2] = depth;
        vertices[d + 3] = -1;
        // alpha

        // bottom left
        vertices[d + 4] = leftX;
        vertices[d + 5] = bottomY;
        vertices[d + 6] = depth;
        vertices[d + 7] = -1;
        // alpha

        // top right
        vertices[d + 8] = rightX;
        vertices[d + 9] = topY;
        vertices[d + 10] = depth;
        vertices[d + 11] = 1;
        // alpha

        // bottom right
        vertices[d + 12] = rightX;
        vertices[d + 13] = bottomY;
        vertices[d + 14] = depth;
        vertices[d + 15] = 1;
        // alpha
    }

    /**
     * For two segments indexCount is 10 and the result is 0,1,2,3,3,4,4,5,6,7; the repeated 3 and
     * 4 form zero-area triangles that bridge the quads.
     */
    void fillByteIndices(List<Segment> lines, ByteBuffer indexes) {

        byte vertices[] = new byte[indexCount];
        int flat = -1;

        byte vertexIndex = 0;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        // Each later quad writes a bridge pair (previous last index, next first index) and then
        // its own four indices, so flat advances by six per quad.
        for (int i = 1; i < lines.size(); i++) {
            // The cast keeps the low 8 bits, which GL reads as unsigned, so indices up to 254 keep
            // their values.
            vertices[flat + 1] = (byte) (vertexIndex - 1);
            flat += 2;
            vertices[flat] = vertexIndex;

            vertices[++flat] = vertexIndex++;

            vertices[++flat] = vertexIndex++;

            vertices[++flat] = vertexIndex++;

            vertices[++flat] = vertexIndex++;
        }
        indexes.position(0);
        indexes.put(vertices);
        indexes.position(0);
    }

    /**
     * Same sequence as fillByteIndices, written as ints.
     */
    void fillIntIndices(List<Segment> lines, IntBuffer indexes) {

        int vertices[] = new int[indexCount];
        int flat = -1;

        int vertexIndex = 0;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        for (int i = 1; i < lines.size(); i++) {
            // Bridge indices stay full ints, so large int-indexed grids keep correct values here.
            vertices[flat + 1] = vertexIndex - 1;
            flat += 2;
            vertices[flat] = (vertexIndex);

            vertices[++flat] = (vertexIndex++);

            vertices[++flat] = (vertexIndex++);

            vertices[++flat] = (vertexIndex++);

            vertices[++flat] = (vertexIndex++);
        }

        indexes.position(0);
        indexes.put(vertices);
        indexes.position(0);
    }

    /**
     * Same sequence as fillByteIndices; the short casts keep the low 16 bits, which GL reads as
     * unsigned.
     */
    void fillShortIndices(List<Segment> lines, ShortBuffer indexes) {

        short vertices[] = new short[indexCount];
        int flat = -1;

        short vertexIndex = 0;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        vertices[++flat] = vertexIndex++;

        for (int i = 1; i < lines.size(); i++) {
            vertices[flat + 1] = (short) (vertexIndex - 1);
            flat += 2;
            vertices[flat] = (vertexIndex);

            vertices[++flat] = (vertexIndex++);

            vertices[++flat] = (vertexIndex++);

            vertices[++flat] = (vertexIndex++);

            vertices[++flat] = (vertexIndex++);
        }

        indexes.position(0);
        indexes.put(vertices);
        indexes.position(0);
    }

    void fillVertices(List<Segment> lines, float lineWidth, LanlavikRenderer renderer) {

        // Both widths are halves, because the quad writers extend them on each side: lineWidth 1
        // and grid unit 2 give (1 + 1.25 * 2) / 2 = 1.75, a quad 3.5 units thick.
        float horizontalLineWidth = (lineWidth + (((2.5f * 0.5f) * renderer.getGridUnitY()))) / 2f;
        float verticalLineWidth = (lineWidth + (((2.5f * 0.5f) * renderer.getGridUnitX()))) / 2f;

        // The full vertical quad thickness, kept as the divisor for updateScale.
        pixelHeight = verticalLineWidth * 2f;

        float vtx[] = new float[lines.size() * 16];
        int flat = 0;

        for (int i = 0; i < lines.size(); i++) {

            Segment line = lines.get(i);
            // Horizontal is tested first, so a zero-length segment becomes a horizontal quad.
            if (line.isHorizontal()) {
                writeHorizontalQuad(line, horizontalLineWidth, vtx, flat);

            } else if (line.isVertical()) {
                writeVerticalQuad(line, verticalLineWidth, vtx, flat);
            } else {
                // Diagonal segments are logged, not thrown; because flat does not advance, later
                // quads move up one slot and the last 16 floats per skipped segment stay zero.
                Logger.logException(new RuntimeException("line is nor horizontal nor vertical"));
                // skipped lines take no slot
                continue;
            }
            flat += 16;
        }
        vertexData.position(0);
        vertexData.put(vtx);
        vertexData.position(0);
    }

    /**
     * Set by fillVertices during construction.
     */
    float pixelHeight;

    /**
     * Sets only the visibility uniform, the two attribute pointers and the buffer bindings;
     * program.bind is not called here.
     */
    public void draw(float scale) {

        if (indexType == 0) return; // no data to draw

        updateScale(scale);

        GLES20.glUniform2fv(program.visibilityHandle, 1, uniformParams, 0);

        if (vertexVbo != 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
        } else {
            throw new RuntimeException("vertexVBO is 0");
        }

        // The 16-byte stride matches the 4-float vertex: position reads floats 0 to 2 and alpha
        // reads float 3 at byte offset 12.
        GLES20.glVertexAttribPointer(program.positionHandle, 3, GLES20.GL_FLOAT, false,
                16, 0);

        GLES20.glVertexAttribPointer(program.alphaHandle, 1, GLES20.GL_FLOAT, false,
                16, 3 * 4);

        if (indexVbo != 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        } else {
            throw new RuntimeException("indexVBO is 0");
        }

        // One strip covers every quad; n segments need 6n - 2 indices, e.g. 10 for two.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, indexType, 0);
        // Unbinding lets later calls that pass client-side arrays read memory instead of these
        // buffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Bytes per index for the chosen indexType, used to size the index upload; type 0 reaches the
     * default branch.
     */
    int indexByteSize() {
        switch (indexType) {
            case GLES20.GL_UNSIGNED_BYTE:
                return 1;
            case GLES20.GL_UNSIGNED_SHORT:
                return 2;
            case GLES20.GL_UNSIGNED_INT:
                return 4;
            default:
                throw new RuntimeException("bad index type");
        }
    }

    /**
     * The zeroed ids make a second call a no-op.
     */
    public void release() {
        if (vertexVbo != 0) {
            int ids[] = new int[]{vertexVbo, indexVbo};
            GLES20.glDeleteBuffers(ids.length, ids, 0);
            vertexVbo = 0;
            indexVbo = 0;
        }
    }


    /**
     * Upload sizes are limit() * 4 bytes for vertices and limit() * indexByteSize for indices,
     * e.g. 10 short indices take 20 bytes; a heap vertex buffer is first copied into a direct one.
     */
    void uploadBuffers(FloatBuffer vertexData, Buffer indexBuffer) {

        if (!vertexData.isDirect()) {
            FloatBuffer direct = ByteBuffer
                    .allocateDirect(vertexData.capacity() * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            direct.put(vertexData.array());
            direct.position(0);
            vertexData = direct;
        }

        // create GL objects
        int buffers[] = new int[2];
        // The first id is used for vertices, the second for indices.
        GLES20.glGenBuffers(2, buffers, 0);
        vertexVbo = buffers[0];
        indexVbo = buffers[1];

        vertexData.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.limit() * 4, vertexData, GLES20.GL_STATIC_DRAW);

        indexBuffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);

        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.limit() * indexByteSize(), indexBuffer,
                GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    int counter = 0;
    float lastScale;
    /**
     * Set by the constructor; horizontal quads add 0.01 to it.
     */
    float depth = 0f;

    /**
     * Recomputes only on a change, and lastScale starts at 0, so a first scale of 0 keeps {0.8,
     * 0.2}. Example: grid unit Y 2, scale 4 and pixelHeight 3.5 give lineWidth 2 * 2.5 / 4 = 1.25,
     * lineWidthGl 1.25 / 3.5 ≈ 0.357 and compensation (1 - 0.357) / 2 ≈ 0.321.
     */
    void updateScale(float scale) {
        if (scale != lastScale) {
            lastScale = scale;

            float lineWidth = scaleFactor * 2.5f;
            lineWidth = lineWidth / scale; // lineWidth in pixels

            float lineWidthGl = lineWidth / pixelHeight;

            double sqrtScale = Math.sqrt(scale);

            float alphaWidthCompensation = (float) ((1f - lineWidthGl) / sqrtScale);

            uniformParams[1] = lineWidthGl;
            uniformParams[0] = alphaWidthCompensation;
        }
    }

}
