/*
 * Draws a full-screen quad as two triangles with GradientProgram, from client-side direct buffers
 * instead of VBOs. The four vertices span clip space from -1 to 1 under an identity matrix.
 * setCoordinates supplies eight floats, copied to both top vertices and both bottom vertices as
 * the colorHandle attribute, so values blend vertically. draw does nothing until setCoordinates
 * has succeeded and the program has an id; compiling the program is exposed as a task.
 */
package app.lanlavik.gl;

import app.gl.ComponentRegistry;
import app.gl.GradientProgram;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ixrevia.common.lanlavik.gl.TaskProvider;

public class QuadRenderer implements TaskProvider {

    private final GradientProgram program;

    // draw the quad 2 triangles
    private static short[] indices = { 0, 2, 1, 1, 2, 3 };

    private final FloatBuffer vertexBuffer;

    private final ShortBuffer indexBuffer;

    /**
     * Serves only as a 16-float staging array for the four vertex values before they go into
     * texCoordBuffer.
     */
    private final float[] mvpMatrix = new float[16];

    float[] identityMatrix = new float[16];

    float[] vertices = {
            -1, 1, 0, 1,
            1, 1, 0, 1,
            -1, -1, 0, 1,
            1, -1, 0, 1};

    private final FloatBuffer texCoordBuffer;

    private boolean ready = false;

    public QuadRenderer(ComponentRegistry res) {
        program = res.getOrCreate(GradientProgram.class, GradientProgram::new);

        Matrix.setIdentityM(identityMatrix, 0);

        // init buffers
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        // Direct buffers in native byte order, since GL reads client arrays straight from native
        // memory.
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // Sized for 16 floats, four per vertex, filled by setCoordinates.
        bb = ByteBuffer.allocateDirect(mvpMatrix.length * 4);
        bb.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb.asFloatBuffer();

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);
    }

    public void draw() {
        // Skips until setCoordinates has filled the values and the program has been compiled.
        if(!ready || program.programId == 0) return;

        // do with program
        program.bind(identityMatrix);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(
                program.positionHandle, 4, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        // Stride 16 bytes is four floats per vertex; these client pointers only work while no
        // array buffer is bound, which FeatureRenderer restores after its draw.
        GLES20.glVertexAttribPointer(
                program.colorHandle, 4, GLES20.GL_FLOAT, false, 16,  texCoordBuffer);
        // draw quad
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT,
                indexBuffer);
        // pop program
        program.unbind();
    }

    public void setCoordinates(float[] coord) {
        // Fewer than eight values disables drawing instead of reading past the array.
        if(coord.length < 8) {
            ready = false;
            return;
        }
        // the first four values go to the two top vertices,
        // the next four to the two bottom vertices
        System.arraycopy(coord, 0, mvpMatrix, 0, 4);
        // Example: coord {a0..a3, b0..b3} yields a0..a3, a0..a3, b0..b3, b0..b3 for vertices 0 to
        // 3.
        System.arraycopy(coord, 0, mvpMatrix, 4, 4);
        System.arraycopy(coord, 4, mvpMatrix, 8, 4);
        System.arraycopy(coord, 4, mvpMatrix, 12, 4);

        ((Buffer) texCoordBuffer).position(0);
        // The position is reset before and after the put so writing starts at 0 and GL reads from
        // the first float.
        texCoordBuffer.put(mvpMatrix);
        ((Buffer) texCoordBuffer).position(0);

        ready = true;
    }

    @Override
    public Collection getTasks() {
        List tasks = new ArrayList<>(1);
        if(!program.isDone()) {
            tasks.add(program);
        }
        return tasks;
    }
}
