/*
 * Test-only stand-in for the GLES 2.0 host of the device (android.opengl.GLES20 over the GPU driver),
 * which the JVM test host lacks. Robolectric already runs GLES20 as calls that draw nothing and gives
 * out shader, program, texture and framebuffer names (ShadowGLES20); this shadow adds what the app
 * relies on beyond that: buffer and renderbuffer names (the app checks them for 0) and buffer
 * storage, kept like a driver keeps it (glBufferData / glBufferSubData on the bound buffer), so a
 * test can read back the geometry that was uploaded. It also counts draw calls.
 * Add it with @Config(shadows = GlesHostShadow.class).
 */
package standin.gles;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(GLES20.class)
public class GlesHostShadow extends ShadowGLES20 {
    private static final AtomicInteger names = new AtomicInteger();
    private static final Map<Integer, ByteBuffer> storage = new HashMap<>();
    private static final Map<Integer, Integer> bound = new HashMap<>();
    private static final List<Integer> created = new ArrayList<>();
    private static final AtomicInteger draws = new AtomicInteger();
    private static int error = GLES20.GL_NO_ERROR;

    @Resetter
    public static synchronized void reset() {
        storage.clear();
        bound.clear();
        created.clear();
        draws.set(0);
        error = GLES20.GL_NO_ERROR;
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = names.incrementAndGet();
            created.add(buffers[offset + i]);
        }
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        for (int i = 0; i < n; i++) {
            renderbuffers[offset + i] = names.incrementAndGet();
        }
    }

    @Implementation
    protected static synchronized void glDeleteBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            // Drops the storage but leaves the name bound and listed in createdBuffers; GLES
            // reverts the binding of a deleted buffer to 0.
            storage.remove(buffers[offset + i]);
        }
    }

    @Implementation
    protected static synchronized void glBindBuffer(int target, int buffer) {
        bound.put(target, buffer);
    }

    @Implementation
    protected static synchronized void glBufferData(int target, int size, Buffer data, int usage) {
        ByteBuffer store = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        if (data != null) copy(data, store, 0, size);
        // With no buffer bound to target, the store goes under a null or 0 key, where GLES raises
        // GL_INVALID_OPERATION.
        storage.put(bound.get(target), store);
    }

    @Implementation
    protected static synchronized void glBufferSubData(int target, int offset, int size, Buffer data) {
        ByteBuffer store = storage.get(bound.get(target));
        if (store == null || offset < 0 || offset + size > store.capacity()) {
            // Every failure here is GL_INVALID_VALUE; GLES gives GL_INVALID_OPERATION when buffer
            // 0 is bound.
            error = GLES20.GL_INVALID_VALUE;
            return;
        }
        copy(data, store, offset, size);
    }

    @Implementation
    protected static synchronized int glGetError() {
        // Reports only the errors that this shadow set.
        int e = error;
        error = GLES20.GL_NO_ERROR;
        return e;
    }

    /** size bytes from the buffer's position, as GL reads a client buffer. */
    private static void copy(Buffer data, ByteBuffer store, int offset, int size) {
        ByteBuffer out = store.duplicate().order(ByteOrder.nativeOrder());
        out.position(offset);
        int pos = data.position();
        if (data instanceof FloatBuffer) {
            for (int i = 0; i < size / 4; i++) out.putFloat(((FloatBuffer) data).get(pos + i));
        } else if (data instanceof IntBuffer) {
            for (int i = 0; i < size / 4; i++) out.putInt(((IntBuffer) data).get(pos + i));
        } else if (data instanceof ShortBuffer) {
            for (int i = 0; i < size / 2; i++) out.putShort(((ShortBuffer) data).get(pos + i));
        } else if (data instanceof ByteBuffer) {
            for (int i = 0; i < size; i++) out.put(((ByteBuffer) data).get(pos + i));
        } else {
            throw new IllegalArgumentException("buffer type " + data.getClass());
        }
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        draws.incrementAndGet();
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.incrementAndGet();
    }

    // --- for tests ---

    /** Buffer names in the order they were made. */
    public static synchronized List<Integer> createdBuffers() {
        return new ArrayList<>(created);
    }

    /** Contents of a buffer, or null once it was deleted. */
    public static synchronized ByteBuffer contents(int buffer) {
        ByteBuffer store = storage.get(buffer);
        return store == null ? null : store.duplicate().order(ByteOrder.nativeOrder());
    }

    public static float[] floats(int buffer) {
        ByteBuffer b = contents(buffer);
        float[] out = new float[b.capacity() / 4];
        b.asFloatBuffer().get(out);
        return out;
    }

    public static int drawCalls() {
        return draws.get();
    }
}
