/*
 * Wraps the antialiased zoom line shaders. bind makes the program current and enables the position
 * and alpha arrays, and unbind disables them. The mvp, color and visibility locations are cached
 * publicly, but no method here writes those uniforms.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class ZoomLineProgram extends GlProgram {
    public int alphaHandle;
    public int colorHandle;
    public int mvpMatrixHandle;
    public int positionHandle;
    public int visibilityHandle;

    public ZoomLineProgram(Context context) {
        super(context);
    }

    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError("before load program");
        createProgram(appContext, "shaders/zoom_aa_line.vert","shaders/zoom_aa_line.frag");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        colorHandle = GLES20.glGetUniformLocation(programId, "u_color");
        visibilityHandle = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        positionHandle = GLES20.glGetAttribLocation(programId, "a_position");
        alphaHandle = GLES20.glGetAttribLocation(programId, "a_alpha");
        GlUtil.checkGlError( "load program");
    }

    /**
     * Uniform writes for this program have to follow this call, because GL applies them to the
     * program in use.
     */
    public void bind() {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(alphaHandle);
    }

    /**
     * Leaves no program current and the two arrays disabled.
     */
    public void unbind() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(alphaHandle);
        GLES20.glUseProgram(0);
    }
}
