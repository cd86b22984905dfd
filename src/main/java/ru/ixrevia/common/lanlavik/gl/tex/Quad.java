/*
 * Abstract quad geometry held as index, position and texture-coordinate arrays. initBuffers copies
 * them into direct native-order buffers. bindAttributes points GL's vertex attributes at those
 * buffers, and draw issues the indexed triangles. initBuffers must run before either.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

abstract public class Quad implements QuadDrawable {
	public FloatBuffer texCoordBuffer;
	private ShortBuffer indexBuffer;
	public FloatBuffer positionBuffer;
	private final short[] indices;
	private final float[] positions;
	private final float[] texCoords;


	public Quad(short[] indices, float[] positions, float[] texCoords) {
		this.indices = indices;
		this.positions = positions;
		this.texCoords = texCoords;
	}

	/**
	 * Texture coordinates are read as 4 tightly packed floats per vertex, positions as 2 floats
	 * with an 8-byte stride. For example, 4 vertices need 8 position floats and 16 coordinate
	 * floats.
	 */
	@Override
	public void bindAttributes(int texCoordLocation, int positionLocation) {
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		GLES20.glVertexAttribPointer(texCoordLocation, 4, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, positionBuffer);
	}

	/**
	 * Draws indices.length indices as triangles, so 6 indices form 2 triangles.
	 */
	@Override
	public void draw() {
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
	}

	/**
	 * Direct buffers in native byte order let GL read client arrays from native memory. Each
	 * buffer is rewound to position 0 after filling so GL reads from the start.
	 */
	public void initBuffers() {
		ByteBuffer byteBuf;

		// Build the index buffer.
		byteBuf = ByteBuffer.allocateDirect(indices.length * 2);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		// Build the vertex buffer
		byteBuf = ByteBuffer.allocateDirect(positions.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		positionBuffer = byteBuf.asFloatBuffer();
		positionBuffer.put(positions);
		positionBuffer.position(0);

		// Build the texture coordinate buffer
		byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
	}
}
