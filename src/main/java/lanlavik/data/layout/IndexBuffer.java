/*
 * Chooses the narrowest GL index type for a grid of columns × rows vertices. It then uploads that
 * grid's indices, taken from a GridGeometry, into a GL element array buffer. The constructor fixes
 * the type and sizes. upload must run on a thread with a current GL context.
 */
package lanlavik.data.layout;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Allocate and keep vertex indices for line intervals
 * in format suitable for uploading as OpenGL buffer
 */
public class IndexBuffer {
	GridGeometry source;
	public final int indexType,
		indexStride,
		vertexCount,
		columns,
		rows,
		indexCount;    // total count of indices

	public IndexBuffer(GridGeometry source, int columns, int rows) {
		this.source = source;
		this.columns = columns;
		this.rows    = rows;
		vertexCount  = source.stride;
		indexCount   = source.getVertexCount(columns);
		int maxIndex = columns * rows;
		// For example, 10 × 20 = 200 fits unsigned bytes, 100 × 100 = 10000 needs shorts, and 300
		// × 300 = 90000 needs ints.
		if (maxIndex<255){
			indexType = GLES20.GL_UNSIGNED_BYTE;
		} else if (maxIndex<65535){
			indexType = GLES20.GL_UNSIGNED_SHORT;
		} else {
			indexType = GLES20.GL_UNSIGNED_INT;
		}
		indexStride = source.stride* GlIndexTypes.bytesPerIndex(indexType);
	}

	void uploadIndices(int index_buf) throws GLException {
		Buffer   tmp;
		int      elementBytes;   // buffer size in bytes
		switch (this.indexType) {
			case GLES20.GL_UNSIGNED_BYTE:
				// Each case fills the buffer from the source method whose element width matches
				// indexType, so the byte count and the contents agree.
				elementBytes = indexCount;
				tmp = ByteBuffer.allocateDirect(elementBytes)
					.order(ByteOrder.nativeOrder());
				((ByteBuffer) tmp).put(source.getByteIndices(columns, rows));
				break;
			case GLES20.GL_UNSIGNED_SHORT:
				elementBytes = indexCount * 2;
				tmp = ByteBuffer.allocateDirect(elementBytes)
					.order(ByteOrder.nativeOrder())
					.asShortBuffer();
				((ShortBuffer) tmp).put(source.getShortIndices(columns, rows));
				break;
			case GLES20.GL_UNSIGNED_INT:
				elementBytes = indexCount * 4;
				tmp = ByteBuffer.allocateDirect(elementBytes)
					.order(ByteOrder.nativeOrder())
					.asIntBuffer();
				((IntBuffer) tmp).put(source.getIndices(columns, rows));
				break;
			default:
				throw new RuntimeException("bad index type");
		}
		// put advanced the position; rewinding makes glBufferData read from the start.
		tmp.position(0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, index_buf);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, elementBytes, tmp, GLES20.GL_STATIC_DRAW);
		com.android.grafika.gles10.GlUtil.checkGlError("aa line indices fill");
		// Unbinding keeps later element-array calls from touching this buffer.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	public void upload(int index_buf) throws GLException {
		uploadIndices(index_buf);
	}

}
