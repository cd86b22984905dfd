/*
 * Holds model-view-projection matrices for one view, one per renderer segment. update multiplies
 * projection by view into combined, then combines that with each segment matrix that mask selects.
 * bind uploads one of the stored matrices as a shader uniform. The class also records the view's
 * size, its orientation and the sample range to draw.
 */
package lanlavik.data.layout;

import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.Matrix.multiplyMM;

import lanlavik.LanlavikRenderer;

public class Segment {
    private final int count;
    private final float[] matrices;
    public int viewHeight;
    public int viewWidth;
    public float[] combined = new float[16];
    public boolean portrait;
    /**
     * Sample range drawn with these matrices, start inclusive, end exclusive; visible is cleared
     * when the pass has nothing to draw.
     */
    public int start;
    public int end;
    public boolean visible;

    public Segment(int count) {
        this.count = count;
        // 16 floats per matrix, stored back to back and addressed by index * 16.
        matrices = new float[count * 16];
    }

    /**
     * matrix is a uniform location; -1, which GL reports for an unknown uniform, skips the upload.
     */
    public void bind(int matrix, int index) {
        if (matrix != -1)
            glUniformMatrix4fv(matrix, 1, false, matrices, index * 16);
    }

    public void update(float[] view, float[] proj, LanlavikRenderer renderer, boolean[] mask) {
        // The product is proj * view, so view is applied to vertices first.
        multiplyMM(combined, 0, proj, 0, view, 0);
        for (int i = 0; i < count; ++i) {
            // mask needs at least count entries. Unselected slots keep their previous product
            // until a later update selects them.
            if (mask[i]) {
                float[] result = matrices;
                multiplyMM(result, i * 16, combined, 0, renderer.getSegmentMatrix(i), 0);
            }
        }
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        visible = true;
    }

    public void setSize(int x, int y) {
        this.viewWidth = x;
        this.viewHeight = y;
        // A square view counts as landscape.
        this.portrait = x < y;
    }
}
