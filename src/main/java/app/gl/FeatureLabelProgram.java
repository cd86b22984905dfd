/*
 * Wraps the feature_label shader pair. loadShaders compiles and links it and caches locations.
 * bind uploads the texture unit, six fader floats and six color parameters, and enables the y and
 * common attributes. It has no visibility threshold, and mvpMatrixHandle is not set by bind.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import lanlavik.data.layout.ColorSource;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class FeatureLabelProgram extends GlProgram {
    public int commonHandle;
    public int mvpMatrixHandle;
    public int faderHandle;

    public int texParamHandle;
    public int texParam2Handle;

    public int textureHandle;
    public int yPositionHandle;

    public FeatureLabelProgram(Context context) {
        super(context);
    }

    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError("before load program");
        createProgram(appContext, "shaders/feature_label.vert", "shaders/feature_label.frag");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        faderHandle = GLES20.glGetUniformLocation(programId, "u_fader");

        texParamHandle = GLES20.glGetUniformLocation(programId, "u_texParam");
        texParam2Handle = GLES20.glGetUniformLocation(programId, "u_texParam2");
        textureHandle = GLES20.glGetUniformLocation(programId, "s_texture");


        yPositionHandle = GLES20.glGetAttribLocation(programId, "a_y");
        commonHandle = GLES20.glGetAttribLocation(programId, "a_common");
        GlUtil.checkGlError("load program");
    }

    public void bind(int textureNumber, ColorSource lineFader, float[] colorParams) {
        GLES20.glUseProgram(programId);
        // Converts a GL_TEXTUREn enum into the unit index the sampler expects, for example
        // GL_TEXTURE1 to 1.
        GLES20.glUniform1i(textureHandle, textureNumber - GLES20.GL_TEXTURE0);
        // Reads six floats from lineFader.start at offset 0.
        GLES20.glUniform1fv(faderHandle, 6, lineFader.start, 0);

        // colorParams needs at least six floats. Entries 0 to 3 go to u_texParam and entries 4 and
        // 5 go to u_texParam2.
        GLES20.glUniform1fv(texParamHandle, 4, colorParams, 0);
        GLES20.glUniform1fv(texParam2Handle, 2, colorParams, 4);

        GLES20.glEnableVertexAttribArray(yPositionHandle);
        GLES20.glEnableVertexAttribArray(commonHandle);
    }


    /**
     * Disables the attributes enabled in bind and clears the current program.
     */
    public void unbind() {
        GLES20.glDisableVertexAttribArray(yPositionHandle);
        GLES20.glDisableVertexAttribArray(commonHandle);
        GLES20.glUseProgram(0);
    }
}
