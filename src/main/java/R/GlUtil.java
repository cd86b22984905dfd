/*
 * Static OpenGL ES 2.0 helpers: an identity matrix built once when the class loads, and error
 * checks that read the GL error flag after a named operation. One check throws on the first error,
 * and the other either throws or drains and logs every pending error.
 */
package R;

import app.logging.Logger;

import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

/**
 * Some OpenGL utility functions.
 */
public class GlUtil {
    public static final float[] IDENTITY_MATRIX;
    static {
        IDENTITY_MATRIX = new float[16];
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private GlUtil() {} // do not instantiate

    /**
     * Checks to see if a GLES error has been raised.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e("Grafika", msg);
            // Only the first pending flag is read here; any further flags stay queued for the next
            // glGetError call.
            throw new GLException(error);
        }
    }

    public static void checkGlErrorOptional(String op, boolean breakOnErrors) {
        if (breakOnErrors) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                String msg = op + ": glError " + GLUtils.getEGLErrorString(error);
                Log.e("Grafika", msg);
                throw new RuntimeException(msg);
            }
        } else {
            int error;
            // glGetError returns and clears one flag per call, so looping until GL_NO_ERROR
            // empties every queued error; this branch only logs and never throws.
            while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                String msg = op + ": glError " + GLUtils.getEGLErrorString(error);
                Logger.log(msg);
                Log.e("SurfaceTest", msg);
            }
        }
    }

}
