/*
 * Wraps the gradient shader pair, which reads position and color per vertex. bind makes the
 * program current, enables both attributes and uploads the MVP matrix. unbind reverses that.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class GradientProgram extends GlProgram {
    public int colorHandle;
    public int mvpMatrixHandle;
    public int positionHandle;


    public GradientProgram(Context context) {
        super(context);
    }

    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError( "before load program");
        createProgram(appContext, "shaders/gradient.vert","shaders/gradient.frag");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        positionHandle = GLES20.glGetAttribLocation(programId, "a_position");
        colorHandle = GLES20.glGetAttribLocation(programId, "a_color");
        GlUtil.checkGlError( "load program");
    }

    /**
     * The matrix is uploaded after glUseProgram, because glUniform writes to the program currently
     * in use. p_mvpMatrix is read as 16 floats from offset 0, column-major since transpose is
     * false.
     */
    public void bind(float[] p_mvpMatrix) {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(colorHandle);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, p_mvpMatrix, 0);
    }

    /**
     * Disables both arrays enabled in bind and leaves no program current.
     */
    public void unbind() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(colorHandle);
        GLES20.glUseProgram(0);
    }
}
