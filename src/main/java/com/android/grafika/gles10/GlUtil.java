package com.android.grafika.gles10;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

/**
 * Some OpenGL utility functions.
 */
public class GlUtil {
    /** Identity matrix for general use.  Don't modify or life will get weird. */
    public static final float[] IDENTITY_MATRIX;
    static {
        // One shared array for all callers. Writing to it changes every user's identity matrix.
        IDENTITY_MATRIX = new float[16];
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private GlUtil() {
    } // do not instantiate

    /**
     * Checks for an OpenGL error.  If one has occurred, a GLException is thrown.
     *
     * @param op Label for the operation that just completed, will be used in the
     *     exception message if an error is found.
     */
    public static void checkGlError(String op) throws GLException {
        int error;
        // Throws on the first error read, so any further queued errors remain for the next check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e("Grafika", msg);
            throw new GLException(error, msg);
        }
    }
}
