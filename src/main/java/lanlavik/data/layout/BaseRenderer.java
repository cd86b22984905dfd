/*
 * Holds one GL texture and a table of regions within it, keyed by integer id. addRegion turns
 * pixel rectangles into normalized texture coordinates and records each region's pixel size.
 * upload creates the texture from a bitmap, bind attaches it to a texture unit, and release
 * deletes it. Coordinates and frames sit in two sparse arrays under the same id, so getRect and
 * getFrame return matching entries. textureWidth and textureHeight must hold the texture's pixel
 * size before addRegion runs, because every coordinate is divided by them.
 */
package lanlavik.data.layout;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.SparseArray;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtil;

public class BaseRenderer {
    protected Bitmap bitmap;
    protected SparseArray rects;
    protected SparseArray sprites;
    protected int textureId;
    protected int textureWidth;
    protected int textureHeight;

    public BaseRenderer() {
        rects = new SparseArray();
        sprites = new SparseArray();
    }


    /**
     * Shifts the cell by rof's top-left corner and divides by the texture size. For example, with
     * a texture 256 pixels wide, rof.left 64 and cell.left 32, region.left is 96 / 256 = 0.375. An
     * id of -1 leaves the coordinate table alone but still stores the frame under -1.
     */
    public RectF addRegion(Rect cell, Rect rof, int id) {
        RectF region = new RectF();
        int offX = rof.left, offY = rof.top;
        region.left = (float) (offX + cell.left) / textureWidth;
        region.right = (float) (offX + cell.right) / textureWidth;
        // vertical texture coordinates are flipped
        region.top = (float) (offY + cell.bottom) / textureHeight;
        region.bottom = (float) (offY + cell.top) / textureHeight;
        if (id != -1) rects.append(id, region);
        putFrame(new ViewSize(cell), id);
        return region;
    }

    /**
     * SparseArray.append falls back to a keyed put when the key is not the largest, so a repeated
     * id replaces the earlier frame.
     */
    public void putFrame(ViewSize view, int type) {
        sprites.append(type, view);
    }

    public void bind(int slot) {
        glActiveTexture(slot);
        glBindTexture(GL_TEXTURE_2D, textureId);
    }

    /**
     * Needs a current GL context on the calling thread. The new texture is left bound to
     * GL_TEXTURE_2D, with linear filtering and edge clamping on both axes.
     */
    void upload(Bitmap bitmap) throws GLException {
        int[] idholder = new int[1];
        glGenTextures(1, idholder, 0);
        GlUtil.checkGlError("glGenTextures");
        textureId = idholder[0];
        glBindTexture(GL_TEXTURE_2D, textureId);
        GlUtil.checkGlError("glBindTexture " + textureId);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bitmap), bitmap, GL_UNSIGNED_BYTE, 0);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
    }

    public RectF getRect(int type) {
        return (RectF) rects.get(type);
    }

    public ViewSize getFrame(int type) {
        return (ViewSize) sprites.get(type);
    }

    public void release() {
        // Zero marks "no texture", so a second call deletes nothing.
        if (textureId != 0) {
            glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
