/*
 * Maps a GLES index type to its byte width, 1, 2 or 4; any other type throws.
 */
package lanlavik.data.layout;

import android.opengl.GLES20;

public class GlIndexTypes {
	public static int bytesPerIndex(int indexType){
		switch (indexType){
			case GLES20.GL_UNSIGNED_BYTE:  return 1;
			case GLES20.GL_UNSIGNED_SHORT: return 2;
			case GLES20.GL_UNSIGNED_INT:   return 4;
			default: throw new UnsupportedOperationException("Not implemented");
		}
	}
}
