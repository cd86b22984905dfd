/*
 * Wraps the feature_dot shader pair. loadShaders compiles and links it and caches uniform and
 * attribute locations. bind uploads the texture unit, six fader values, a two-float visibility
 * threshold and color parameters, and enables two vertex attributes. unbind disables them and
 * clears the program. bind does not upload mvpMatrixHandle; that handle is only exposed publicly.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import lanlavik.data.layout.ColorSource;
import lanlavik.data.layout.DotGeometry;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class FeatureDotProgram extends GlProgram {
    public int commonHandle;
    public int mvpMatrixHandle;
    public int faderHandle;
    /**
     * Private, unlike the other handles, because only bind writes this uniform.
     */
    private int visibilityHandle;

    public int texParamHandle;
    public int texParam2Handle;

    public int textureHandle;
    public int yPositionHandle;

    public FeatureDotProgram(Context context) {
        super(context);
    }

    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError("before load program");
        createProgram(appContext, "shaders/feature_dot.vert", "shaders/feature_dot.frag");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        faderHandle = GLES20.glGetUniformLocation(programId, "u_fader");

        texParamHandle = GLES20.glGetUniformLocation(programId, "u_texParam");
        texParam2Handle = GLES20.glGetUniformLocation(programId, "u_texParam2");
        textureHandle = GLES20.glGetUniformLocation(programId, "s_texture");

        visibilityHandle = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");

        yPositionHandle = GLES20.glGetAttribLocation(programId, "a_y");
        commonHandle = GLES20.glGetAttribLocation(programId, "a_common");
        GlUtil.checkGlError("load program");
    }

    public void bind(int textureNumber, ColorSource lineFader, DotGeometry geometry, float[] colorParams) {
        GLES20.glUseProgram(programId);
        // textureNumber is a GL_TEXTUREn enum, and the sampler needs the unit index; for example,
        // GL_TEXTURE2 minus GL_TEXTURE0 gives 2.
        GLES20.glUniform1i(textureHandle, textureNumber - GLES20.GL_TEXTURE0);
        // Dots use the end values, not the start values; six floats are read.
        GLES20.glUniform1fv(faderHandle, 6, lineFader.end, 0);
        // Uploads one vec2 from geometry.values, so that array needs at least two entries.
        GLES20.glUniform2fv(visibilityHandle, 1, geometry.values, 0);

        // colorParams must have at least five floats. Entries 0 to 3 go to u_texParam and entry 4
        // goes to u_texParam2.
        GLES20.glUniform1fv(texParamHandle, 4, colorParams, 0);
        GLES20.glUniform1fv(texParam2Handle, 1, colorParams, 4);

        // These enabled arrays stay on until unbind, so each bind must be paired with an unbind.
        GLES20.glEnableVertexAttribArray(yPositionHandle);
        GLES20.glEnableVertexAttribArray(commonHandle);
    }


    public void unbind() {
        GLES20.glDisableVertexAttribArray(yPositionHandle);
        GLES20.glDisableVertexAttribArray(commonHandle);
        GLES20.glUseProgram(0);
    }
}
