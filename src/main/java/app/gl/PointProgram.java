/*
 * Wraps the main_dot shader pair, which draws points with one uniform color. bind sets the color
 * and a visibility threshold and enables the position array. mvpMatrixHandle is cached but not
 * uploaded by bind.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import lanlavik.data.layout.DotGeometry;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class PointProgram extends GlProgram {
    public int colorHandle;
    public int mvpMatrixHandle;
    public int positionHandle;
    public int visibilityHandle;

    public PointProgram(Context context) {
        super(context);
    }


    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError( "before load program");
        createProgram(appContext, "shaders/main_dot.vert", "shaders/main_dot.frag");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        colorHandle = GLES20.glGetUniformLocation(programId, "u_color");
        visibilityHandle = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        positionHandle = GLES20.glGetAttribLocation(programId, "a_position");
        GlUtil.checkGlError("load program");
    }

    public void bind(DotGeometry geometry, float[] color) {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Reads two floats from geometry.values at offset 0.
        GLES20.glUniform2fv(visibilityHandle, 1, geometry.values, 0);
        // Reads three floats, RGB, from color at offset 0; any fourth entry is ignored.
        GLES20.glUniform3fv(colorHandle, 1, color, 0);
    }

    public void unbind() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
    }
}
