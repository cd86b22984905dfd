/*
 * Builds a GL program from two asset paths. Sources come from the ShaderSource singleton, and each
 * shader is compiled and the pair is linked. Any failure returns 0, and compile and link errors
 * are logged under the tag ESShader.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

public class ShaderLoader {

    public static int linkProgram(Context context, String vertexShaderAssets, String fragmentShaderAssets) {
        int[] linkStatus = new int[1];
        // A null source means the asset could not be loaded; returning 0 here happens before any
        // GL object is created.
        String vertexShader = ShaderSource.getInstance().load(context, vertexShaderAssets);
        if (vertexShader == null) {
            return 0;
        }
        String fragmentShader = ShaderSource.getInstance().load(context, fragmentShaderAssets);
        if (fragmentShader == null) {
            return 0;
        }
        int vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vertexShaderId == 0) {
            return 0;
        }
        int fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fragmentShaderId == 0) {
            // Frees the vertex shader that compiled successfully before the fragment shader
            // failed.
            GLES20.glDeleteShader(vertexShaderId);
            return 0;
        }
        int programObject = GLES20.glCreateProgram();
        if (programObject == 0) {
            return 0;
        }
        GLES20.glAttachShader(programObject, vertexShaderId);
        GLES20.glAttachShader(programObject, fragmentShaderId);
        GLES20.glLinkProgram(programObject);
        GLES20.glGetProgramiv(programObject, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // GL_LINK_STATUS 0 means the link failed; the info log is printed and the program object
        // deleted.
        if (linkStatus[0] == 0) {
            Log.e("ESShader", "Error linking program:");
            Log.e("ESShader", GLES20.glGetProgramInfoLog(programObject));
            GLES20.glDeleteProgram(programObject);
            return 0;
        }
        // Once linked, the shaders can be flagged for deletion; GL frees them when the program
        // that holds them is deleted.
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);
        return programObject;
    }


    public static int compileShader(int type, String shader) {
        int[] compiled = new int[1];
        int shaderId = GLES20.glCreateShader(type);
        if (shaderId == 0) {
            return 0;
        }
        GLES20.glShaderSource(shaderId, shader);
        GLES20.glCompileShader(shaderId);
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed shader is deleted after its info log is printed, and the caller sees 0.
        if (compiled[0] == 0) {
            Log.e("ESShader", GLES20.glGetShaderInfoLog(shaderId));
            GLES20.glDeleteShader(shaderId);
            return 0;
        }
        return shaderId;
    }

}
