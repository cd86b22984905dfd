/*
 * Manages one GL array buffer of float vertices. Vertex data is staged with put in a direct,
 * native-order FloatBuffer, and upload copies the staged floats into GL storage at a given float
 * offset, wrapping to the start of the storage when they run past its end. create (also reached
 * through run) generates the handle, and setHandle reserves capacity × componentCount floats of
 * GL_DYNAMIC_DRAW storage. bindAttributeAt then points a vertex attribute at that storage. Every
 * GL call needs a current GL context on the calling thread.
 */
package lanlavik.render;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class FloatVertexBuffer implements GlResource {
    /**
     * Number of vertices the GL storage holds, as opposed to how many can be staged between
     * uploads.
     */
    public final int capacity;
    protected final FloatBuffer buffer;
    protected final int componentCount;
    /**
     * GL storage size in bytes: capacity × componentCount × 4 bytes per float. For example, 4
     * components and 60 vertices give 960 bytes.
     */
    private final int byteSize;
    boolean dirty = true;
    /**
     * Zero until create runs and again after delete; isDone tests it.
     */
    protected int handle;

    public FloatVertexBuffer(int componentCount, int capacity, int count /*initial*/) {
        this.componentCount = componentCount;
        this.capacity = capacity;
        this.byteSize = capacity * componentCount * 4;
        // The staging buffer is sized by the third argument, not by capacity, so it limits how
        // much put can hold between two uploads. Putting more than that throws
        // BufferOverflowException.
        this.buffer = ByteBuffer.allocateDirect(count * componentCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    @Override
    public void create() {
        int[] buf = new int[1];
        GLES20.glGenBuffers(1, buf, 0);
        // setHandle also reserves the GL storage, so the buffer can take uploads as soon as create
        // returns.
        this.setHandle(buf[0]);
    }

    @Override
    public boolean isDone() {
        return this.handle != 0;
    }

    /**
     * Appends at the staging position; nothing reaches GL until upload.
     */
    public void put(float... value) {
        this.buffer.put(value);
    }

    @Override
    public void run(Context context) {
        GlResources.initResource(this, context);
    }

    public void bindAttribute(int program) {
        this.bindAttributeAt(program, 0);
    }

    public void bindAttributeAt(int program, int offset) {
        // An index of -1 skips the whole binding. The stride is one vertex, and the offset is
        // given in vertices and converted to bytes: offset 3 with 4 components gives byte 48.
        if (program != -1) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.handle);
            GLES20.glEnableVertexAttribArray(program);
            GLES20.glVertexAttribPointer(program, this.componentCount, GLES20.GL_FLOAT, false, this.componentCount * 4, offset * this.componentCount * 4);
        }
    }

    /**
     * offset is counted in floats. Returns how many floats were staged, and rewinds staging so
     * that the next put starts over.
     */
    public int upload(int offset) {
        int writePos = this.buffer.position();
        if (writePos > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.handle);
            int byteOffset = offset * 4;
            int byteSize = writePos * 4;
            int remainingByteSize = this.byteSize - byteOffset;
            // Fits case. With 960 bytes of storage, offset 200 and 40 staged floats give bytes 800
            // to 960, which fits exactly.
            if (byteOffset + byteSize <= this.byteSize) {
                ((Buffer) this.buffer).position(0);
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, byteOffset, byteSize, this.buffer);
            } else {
                // данные не помещаются до конца буфера: остаток пишется с начала
                ((Buffer) this.buffer).position(0);
                // Wrap case. With offset 220 and 40 floats, the last 80 bytes (20 floats) go to
                // the tail of the storage.
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, byteOffset, remainingByteSize, this.buffer);
                ((Buffer) this.buffer).position(remainingByteSize / 4);
                // The remaining 20 floats start at staging float 20 and are written from byte 0.
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, byteSize - remainingByteSize, this.buffer);
            }

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        ((Buffer) this.buffer).position(0);
        return writePos;
    }

    public int uploadVertices(int offset) {
        // Converts a vertex offset to floats, and the returned float count back to vertices.
        return this.upload(offset * this.componentCount) / this.componentCount;
    }

    public void setHandle(int handle) {
        this.handle = handle;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle);
        // Passing null reserves byteSize bytes of uninitialised storage that is filled later by
        // upload.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.byteSize, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void delete() {
        int[] buf = new int[]{this.handle};
        GLES20.glDeleteBuffers(1, buf, 0);
        // Clearing the handle makes isDone false again, so the buffer can be created anew.
        this.handle = 0;
    }
}
