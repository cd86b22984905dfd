package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

/**
 * OpenGL ES 2.0 program that draws a texture through an MVP matrix. loadShaders compiles the
 * "textured" shader pair and stores its uniform and attribute locations. bind and unbind bracket
 * the draw calls, and all of them need a current GL context.
 */
public class TexturedProgram extends GlProgram {
    public int mvpMatrixLocation;
    public int textureLocation;
    public int positionLocation;

    public TexturedProgram(Context context) {
        super(context);
    }

    @Override
    public void loadShaders() throws GLException {
        GlUtil.checkGlError("before load program");
        // Must run before the lookups below, which query the programId it sets.
        createProgram(appContext, "shaders/textured.vert", "shaders/textured.frag");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        textureLocation = GLES20.glGetUniformLocation(programId, "s_texture");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        GlUtil.checkGlError("load program");
    }

    /**
     * Takes a GL_TEXTUREn unit constant, not a texture name. The caller binds the texture to that
     * unit, and the position attribute stays enabled until unbind.
     */
    public void bind(int textureId) {
        GLES20.glUseProgram(programId);
        // GL_TEXTUREn -> sampler unit index n
        GLES20.glUniform1i(textureLocation, textureId - 0x84c0);
        GLES20.glEnableVertexAttribArray(positionLocation);
    }

    public void unbind() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        // Program 0 leaves no program current, undoing bind.
        GLES20.glUseProgram(0);
    }
}
