/*
 * Holds uniform values for ZoomSolidLineProgram and uploads them in bind, skipping any uniform
 * whose handle is -1. range is a two-float window: setRange fixes its end and a scale, and
 * setOffset sets its start to offset − scale.
 */
package lanlavik.render;

import app.gl.ZoomSolidLineProgram;

import R.GlUtil;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class ShaderParams {
    public final float[] matrix = new float[16];
    private float[] lightDir = new float[]{0.5F, 0.2F, 0.5F};
    private float[] range = new float[]{0.0F, 2.0F};
    private float[] color = new float[4];
    private float brightness = 1.0F;
    private float contrast = 1.0F;
    private float opacity = 0.0F;
    private float saturation = 0.0F;
    private float gamma = 0.0F;
    private float scale;

    public ShaderParams() {
        Matrix.setIdentityM(this.matrix, 0);
    }

    public void bind(ZoomSolidLineProgram program) {
        GlUtil.checkGlError("bind p0");

        if (program.visibilityHandle != -1) {
            GLES20.glUniform3fv(program.visibilityHandle, 1, this.lightDir, 0);
        }

        GlUtil.checkGlError("bind p1");
        if (program.fadeoutHandle != -1) {
            GLES20.glUniform2fv(program.fadeoutHandle, 1, this.range, 0);
        }

        if (program.colorHandle != -1) {
            GLES20.glUniform4fv(program.colorHandle, 1, this.color, 0);
        }

        GlUtil.checkGlError("bind p3");
    }

    public void setColor(float[] color) {
        // Copies exactly four floats; a shorter array throws IndexOutOfBoundsException.
        System.arraycopy(color, 0, this.color, 0, 4);
    }

    public void setOffset(int offset) {
        // Depends on setRange having set scale first. For example, offset 1000 with scale 25 gives
        // 975.
        this.range[0] = (float) offset - this.scale;
    }

    public void setRange(float from, float to) {
        this.scale = from;
        this.range[1] = to;
    }
}
