/*
 * Describes an index pattern that is repeated once per gap between columns to build GL index
 * lists. getIndices copies the top pattern for each of the columns - 1 gaps, adding gap * base to
 * every entry. It then appends the bottom pattern once, offset for the last column. Factories
 * supply fixed patterns or build one from a row count, and the byte and short variants narrow the
 * int result for index buffers.
 */
package lanlavik.data.layout;

import android.opengl.GLES20;

public class GridGeometry {
    public final int rows;
    public final int stride;
    public final int extraCount;
    /**
     * Kind of primitive the pattern builds: a single row is a plain line, several rows a triangle
     * strip around it.
     */
    public final int mode;
    final int[] topIndices;
    final int[] bottomIndices;

    /**
     * The pattern arrays are kept by reference; stride and extraCount are simply their lengths.
     */
    public GridGeometry(int rows, int[] patternTop, int[] patternBot) {
        this.rows = rows;
        this.stride = patternTop.length;
        this.extraCount = patternBot.length;
        this.topIndices = patternTop;
        this.bottomIndices = patternBot;
        this.mode = rows == 1 ? GLES20.GL_LINES : GLES20.GL_TRIANGLE_STRIP;
    }

    public static GridGeometry createPattern1() {
        return new GridGeometry(5, new int[]{1, 4, 2, 0, 3, 5, 2, 7, 4, 6}, new int[]{});
    }

    public static GridGeometry createSingle() {
        return new GridGeometry(1, new int[]{0}, new int[]{0});
    }

    public static GridGeometry createPattern3() {
        return new GridGeometry(5, new int[]{3, 4, 5, 6, 6, 8}, new int[]{});
    }

    public static GridGeometry create(int rowCount) {
        // Builds a leading 0, then groups of a 0 followed by two rising indices. The last two
        // slots are then forced to 1. For example, create(2) has length 3 + 4 = 7 and gives {0, 0,
        // 1, 2, 0, 1, 1} with 3 rows. create(3) has length 8 and gives {0, 0, 1, 2, 0, 3, 1, 1}.
        int length = (rowCount / 2) * 3 + ((rowCount % 2 == 0) ? 4 : 5);
        int[] topPattern = new int[length];
        int pos = 0;
        topPattern[pos++] = 0;
        int index = 1;
        while (pos < length) {
            topPattern[pos++] = 0;
            // For odd row counts the length leaves room for only the 0 of the final group. Without
            // this check, the next two writes would run past the array.
            if (pos >= length) break;
            topPattern[pos++] = index++;
            topPattern[pos++] = index++;
        }
        topPattern[length - 2] = 1;
        topPattern[length - 1] = 1;
        return new GridGeometry(rowCount + 1, topPattern, new int[]{});
    }

    public static GridGeometry createPattern4() {
        return new GridGeometry(5, new int[]{1, 4, 2, 2, 0, 3, 5, 2, 7, 4, 6, 6}, new int[]{});
    }

    public static GridGeometry createPattern5() {
        return new GridGeometry(5, new int[]{1, 4, 2, 2, 0, 3, 3, 4, 5, 6, 6}, new int[]{});
    }

    public static GridGeometry createPattern6() {
        return new GridGeometry(5, new int[]{1, 4, 2, 2, 0, 3, 3, 3, 5, 4, 6, 6}, new int[]{});
    }

    /**
     * Each int is cast to byte, which keeps only its low 8 bits.
     */
    public byte[] getByteIndices(int columns, int baseIndex) {
        int[] raw = getIndices(columns, baseIndex);
        byte[] bytes = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            bytes[i] = (byte) raw[i];
        }
        return bytes;
    }

    /**
     * columns must be at least 1 for a non-negative count. Pattern4 (stride 12, no bottom) with 4
     * columns gives 3 * 12 = 36 indices. A single column yields only the bottom pattern.
     */
    public int getVertexCount(int columns) {
        return (columns - 1) * stride + extraCount;
    }

    /**
     * base is the number of vertices per column, and gap i1 adds i1 * base to each top entry. With
     * pattern3 and base 7, the second block is {10, 11, 12, 13, 13, 15}.
     */
    public int[] getIndices(int columns, int base) {
        final int length = getVertexCount(columns);
        int[] result = new int[length];
        int C = columns - 1;
        for (int i1 = 0; i1 < C; i1++) {
            int I = i1 * stride;
            int B = i1 * base;
            for (int i = 0; i < stride; i++) {
                result[I + i] = topIndices[i] + B;
            }
        }
        // The bottom pattern is offset as column C. For example, createSingle with 3 columns
        // yields {0, base, 2 * base}.
        if (extraCount > 0) {
            int I = C * stride;
            int B = C * base;
            for (int i = 0; i < extraCount; i++) {
                result[I + i] = bottomIndices[i] + B;
            }
        }
        return result;
    }

    /**
     * Same as getByteIndices but narrowed to short, keeping the low 16 bits, for 16-bit index
     * buffers.
     */
    public short[] getShortIndices(int columns, int baseIndex) {
        int[] raw = getIndices(columns, baseIndex);
        short[] result = new short[raw.length];
        for (int i = 0; i < raw.length; i++) {
            result[i] = (short) raw[i];
        }
        return result;
    }
}
