/*
 * Draws solid lines from a strip buffer with index ranges that may wrap around its end. Use
 * bindBatch first, then one or more drawIndexed calls, then unbind. The program is built in
 * loadProgram from the context passed in, because the no-argument constructor leaves appContext
 * null.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLException;

import lanlavik.render.IndexBuffer;
import lanlavik.render.ShaderParams;
import lanlavik.render.StripBuffer;

import R.GlUtil;

public class ZoomSolidLineProgram extends GlProgram {
    public int colorHandle;
    public int fadeoutHandle;
    public int mvpMatrixHandle;
    public int positionHandle;
    public int solidHandle;
    public int visibilityHandle;

    public ZoomSolidLineProgram() throws GLException {
    }

    /**
     * Overrides loadProgram rather than loadShaders, so loadShaders is never called and the mipmap
     * argument is unused.
     */
    @Override
    public void loadProgram(Context context, int mipmap) {
        GlUtil.checkGlError("before load program");
        createProgram(context, "shaders/zoom_aa_faded_line.2.vert", "shaders/zoom_aa_faded_line.v2.frag");
        this.mvpMatrixHandle = GLES20.glGetUniformLocation(this.programId, "u_mvpMatrix");
        this.visibilityHandle = GLES20.glGetUniformLocation(this.programId, "u_visibility_threshold");
        this.solidHandle = GLES20.glGetUniformLocation(this.programId, "u_solid");
        this.fadeoutHandle = GLES20.glGetUniformLocation(this.programId, "u_fadeout");
        this.colorHandle = GLES20.glGetUniformLocation(this.programId, "u_color");
        this.positionHandle = GLES20.glGetAttribLocation(this.programId, "a_position");
        GlUtil.checkGlError("load program");
    }

    public void bindBatch(ShaderParams params) {
        GLES20.glUseProgram(this.programId);
        params.bind(this);
        // A location of -1 means the uniform is absent from the linked program, so the write is
        // skipped. u_solid starts at 0 for the batch.
        int i = this.solidHandle;
        if (i != -1) {
            GLES20.glUniform1f(i, 0.0f);
        }
    }

    public void drawIndexed(StripBuffer buffer, IndexBuffer indexBuffer, int firstVertex, int vertexCount) {
        // A range that runs past the buffer end is split into a tail and a head. With 100
        // vertices, firstVertex 90 and vertexCount 20, wrapCount is 10, so 90 to 99 are drawn and
        // then 0 to 9.
        if (firstVertex + vertexCount > buffer.getVertexCount()) {
            int wrapCount = buffer.getVertexCount() - firstVertex;
            drawIndexed(buffer, indexBuffer, firstVertex, wrapCount);
            drawIndexed(buffer, indexBuffer, 0, vertexCount - wrapCount);
            return;
        }
        // Example: byteSize 4, segmentCount 2, firstVertex 10 and vertexCount 5 give offset 40 and
        // 10 indices. A negative vertexCount is clamped to 0 indices, which draws nothing.
        int offset = indexBuffer.byteSize * firstVertex;
        int count = indexBuffer.segmentCount * vertexCount;
        if (count < 0) {
            count = 0;
        }
        buffer.bindAttribute(this.positionHandle);
        indexBuffer.bind(0);
        // Written unconditionally, unlike in bindBatch, so drawing assumes u_solid exists.
        GLES20.glUniform1f(this.solidHandle, 1.0f);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, count, indexBuffer.indexType, offset);
    }

    public void unbind() {
        if (this.positionHandle != -1) {
            GLES20.glDisableVertexAttribArray(this.positionHandle);
        }
        // Clears both buffer bindings left by drawIndexed before the program is released.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }
}
