/*
 * Wraps the faded, antialiased zoom line shaders. The useKaa flag picks between two fragment
 * shaders and enables the invertFrontFacingFlag uniform. Call bind first to make the program
 * current and enable position and alpha. setParams and setInvertFlag must come after bind, because
 * glUniform targets the program in use.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import lanlavik.data.layout.ColorSource;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class ZoomFadedLineProgram extends GlProgram {
    /**
     * Fixed at construction; it selects the fragment shader and whether invertFlagHandle is looked
     * up.
     */
    private final boolean useKaa;

    public int alphaHandle;
    public int colorHandle;
    public int faderHandle;
    public int invertFlagHandle;
    public int mvpMatrixHandle;
    public int positionHandle;
    public int visibilityHandle;


    public ZoomFadedLineProgram(Context context,boolean useKaa) {
        super(context);
        this.useKaa = useKaa;
    }

    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError( "before load program");
        createProgram(appContext, "shaders/zoom_aa_faded_line.vert", useKaa ?"shaders/zoom_aa_faded_line_kaa.frag" : "shaders/zoom_aa_faded_line.frag");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        colorHandle = GLES20.glGetUniformLocation(programId, "u_color");
        visibilityHandle = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        faderHandle = GLES20.glGetUniformLocation(programId, "u_fader");
        positionHandle = GLES20.glGetAttribLocation(programId, "a_position");
        alphaHandle = GLES20.glGetAttribLocation(programId, "a_alpha");
        // Without useKaa, invertFlagHandle keeps its default 0, so setInvertFlag should only be
        // called on a program built with useKaa true.
        if (useKaa) {
            invertFlagHandle = GLES20.glGetUniformLocation(programId, "invertFrontFacingFlag");
        }
        GlUtil.checkGlError( "load program");
    }

    /**
     * Enables the attribute arrays only; color, visibility and MVP uniforms are not set here.
     */
    public void bind() {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(alphaHandle);
    }

    /**
     * Uploads exactly six floats; the start values need at least six entries.
     */
    public void setParams(ColorSource lineFader) {
        GLES20.glUniform1fv(faderHandle, 6, lineFader.start, 0);
    }

    /**
     * Sends 1 for true and 0 for false to the int uniform.
     */
    public void setInvertFlag(boolean invert) {
        GLES20.glUniform1i(invertFlagHandle, invert ? 1 : 0);
    }

    public void unbind() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(alphaHandle);
        GLES20.glUseProgram(0);
    }
}
