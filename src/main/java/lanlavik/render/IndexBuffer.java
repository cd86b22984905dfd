/*
 * Builds a static element array buffer of indices taken from a GridGeometry. It picks the
 * narrowest GL index type that can address every vertex. The constructor only derives sizes and
 * the index type; create, which run also reaches, generates the handle and calls upload at once.
 * upload fills a native-order direct buffer of the chosen type and hands it to GL with
 * GL_STATIC_DRAW. bind makes this the current element array buffer for indexed draws.
 */
package lanlavik.render;

import android.content.Context;
import android.opengl.GLES20;

import lanlavik.data.layout.GlIndexTypes;
import lanlavik.data.layout.GridGeometry;

import R.GlUtil;

import ru.ixrevia.common.lanlavik.gl.GlTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Буфер с индексами для рисования с анитиализингом
 */
public class IndexBuffer implements GlResource, GlTask {
    public final int byteSize;
    public final int vertexCount;
    public final int stride;
    public final int indicesPerLine;
    public final int segmentCount;
    public final int indexType;
    GridGeometry indexSource;
    int bufferHandle;

    public IndexBuffer(GridGeometry indexSource, int vertexCount) {
        this.indexSource = indexSource;
        this.vertexCount = vertexCount;
        // stride takes the geometry's rows and segmentCount takes the geometry's stride. upload
        // passes this stride to the index getters.
        this.stride = indexSource.rows;
        this.segmentCount = indexSource.stride;
        // upload uses this as the number of indices to allocate and send.
        this.indicesPerLine = indexSource.getVertexCount(vertexCount);
        // Largest vertex number the indices must reach. For example, 62 vertices × 10 rows = 620,
        // which selects GL_UNSIGNED_SHORT.
        int verticesCount = vertexCount * this.stride;

        // The limits are strict: 254 vertices use bytes, and 255 already use shorts.
        if (verticesCount < 255) {
            this.indexType = GLES20.GL_UNSIGNED_BYTE;
        } else if (verticesCount < 65535) {
            this.indexType = GLES20.GL_UNSIGNED_SHORT;
        } else {
            this.indexType = GLES20.GL_UNSIGNED_INT;
        }

        // The geometry's stride multiplied by the byte width of the chosen index type.
        this.byteSize = indexSource.stride * GlIndexTypes.bytesPerIndex(this.indexType);
    }

    @Override
    public void create() {
        int[] bufs = new int[1];
        GLES20.glGenBuffers(1, bufs, 0);
        this.bufferHandle = bufs[0];
        // Uploading right after handle generation leaves the buffer filled in one step, which
        // requires a current GL context.
        this.upload();
    }

    @Override
    public boolean isDone() {
        return this.bufferHandle != 0;
    }

    public void bind(int sourceProgram) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferHandle);
    }

    @Override
    public void run(Context ctx) {
        // Each run generates a fresh handle and uploads again.
        this.create();
    }

    public void upload() {
        Buffer dataBuf;
        int byteSize;

        // The byte size is indicesPerLine × the index width; for example, 300 indices as shorts
        // take 600 bytes.
        switch (this.indexType) {
            case GLES20.GL_UNSIGNED_BYTE:
                byteSize = this.indicesPerLine;
                dataBuf = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder());
                ((ByteBuffer) dataBuf).put(this.indexSource.getByteIndices(this.vertexCount, this.stride));
                break;
            case GLES20.GL_UNSIGNED_SHORT:
                byteSize = this.indicesPerLine * 2;
                ShortBuffer shortDataBuf = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder()).asShortBuffer();
                shortDataBuf.put(this.indexSource.getShortIndices(this.vertexCount, this.stride));
                dataBuf = shortDataBuf;
                break;
            case GLES20.GL_UNSIGNED_INT:
                byteSize = this.indicesPerLine * 4;
                IntBuffer intDataBuf = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder()).asIntBuffer();
                intDataBuf.put(this.indexSource.getIndices(this.vertexCount, this.stride));
                dataBuf = intDataBuf;
                break;
            default:
                // The constructor assigns only the three types above, so this branch throws only
                // for any other value.
                throw new RuntimeException("bad index type");
        }

        // Rewinds after put so that glBufferData reads from the first index. For shorts and ints
        // this is the view buffer, not the backing bytes.
        dataBuf.position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.bufferHandle);
        // GL_STATIC_DRAW matches the single upload made from create.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, byteSize, dataBuf, GLES20.GL_STATIC_DRAW);
        GlUtil.checkGlError("aa line indices fill");
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void delete() {
        int[] buf = new int[]{this.bufferHandle};
        GLES20.glDeleteBuffers(1, buf, 0);
    }
}
