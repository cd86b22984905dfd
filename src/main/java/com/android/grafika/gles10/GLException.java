/*
 * Exception carrying an OpenGL error code, with a message from GLU's error text.
 */
package com.android.grafika.gles10;

import android.opengl.GLU;

public class GLException extends Exception {

    private final int mError;

    private static String getErrorString(int error) {
        String s = GLU.gluErrorString(error);
        // Codes GLU has no text for get a hex message instead, so an error of 1234 gives "Unknown
        // error 0x4d2".
        if (s == null) {
            s = "Unknown error 0x" + Integer.toHexString(error);
        }
        return s;
    }

    public GLException(int error) {
        super(getErrorString(error));
        mError = error;
    }

    public GLException(int error, String detailedMessage) {
        super(detailedMessage + ": " + getErrorString(error));
        mError = error;
    }

    int getError() {
        return mError;
    }
}
