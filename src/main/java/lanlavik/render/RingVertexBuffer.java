/*
 * Keeps marker points in a ring of cacheSize slots. Each point is a fan of geometry rows: one
 * center vertex, then rows − 1 vertices on a circle built from precomputed sin and cos tables.
 * addPoint stages vertices and moves head, and the tail follows when the ring is full. advance
 * uploads the staged vertices at the pending slot. trimTo moves readIndex past points older than a
 * timestamp, and the count getters give the two ranges LanlavikRenderer draws.
 */
package lanlavik.render;

import lanlavik.data.layout.GridGeometry;

import ru.ixrevia.common.lanlavik.gl.GlTask;

/**
 * Точки на экране
 */
public class RingVertexBuffer extends StripBuffer implements GlTask {
    private final int[] timestamps;
    private final int capacity2;
    private final float[] sinTable;
    private final float[] cosTable;
    private int readIndex;
    private int head;
    private int tail;
    private int pending;
    private int lastOffset;

    public RingVertexBuffer(int cacheSize, int timePoints) {
        // GL capacity is cacheSize × rows vertices; staging holds timePoints × rows.
        super(GridGeometry.create(10), cacheSize, timePoints);
        this.head = 0;
        // A tail of -1 means no point has been added yet.
        this.tail = -1;
        this.pending = 0;
        this.timestamps = new int[cacheSize];
        this.capacity2 = cacheSize;

        sinTable = new float[this.layout.rows - 1];
        cosTable = new float[this.layout.rows - 1];

        // Steps of i × angle stop one step short of a full turn, so no rim vertex repeats the
        // first.
        double angle = (Math.PI * 2) / (double) (this.layout.rows - 1);

        for (int i = 0; i < this.sinTable.length; ++i) {
            this.cosTable[i] = (float) Math.cos((double) i * angle);
            this.sinTable[i] = (float) Math.sin((double) i * angle);
        }

    }

    public void addPoint(float x, float y, float size, int time) {
        // Points are ignored once staging is full, until advance uploads and rewinds it.
        if (this.buffer.position() == this.buffer.capacity()) {
            return;
        }

        // индекс вершины на экране
        int index = this.head;
        this.head = (this.head + 1) % this.capacity2;
        this.timestamps[index] = time;
        // A full ring drops its oldest point. With 4 slots and tail 0, the fourth add wraps head
        // to 0, so tail moves to 1.
        if (this.head == this.tail) {
            // Если все точки уже на экране, 'смещаем' начало
            this.tail = (this.tail + 1) % this.capacity2;
        }

        if (this.tail == -1) {
            this.tail = index;
        }

        float t = (float) time;
        // The center vertex carries flag 1 and the rim vertices carry 0, as the strip's center and
        // edge vertices do.
        this.put(x, y, 1.0F, t);

        for (int i = 0; i < this.cosTable.length; ++i) {
            this.put(x + this.cosTable[i] * size, y + this.sinTable[i] * size, 0.0F, t * 1.0F);
        }

    }

    public void advance() {
        // Uploads at vertex offset pending × rows. The upload's own wrap matches the ring wrapping
        // back to slot 0.
        int uploadCount = this.uploadVertices(this.pending * this.layout.rows);
        this.pending += uploadCount / this.layout.rows;
        this.pending %= this.capacity2;
    }

    public int getPendingCount() {
        // Slots from readIndex up to one before head, modulo capacity.
        return (this.head + this.capacity2 - 1 - this.readIndex) % this.capacity2;
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int getNewCount() {
        // Slots from tail up to one before readIndex, modulo capacity.
        return (this.readIndex + this.capacity2 - 1 - this.tail) % this.capacity2;
    }

    public int getStart() {
        return this.tail;
    }

    public void trimTo(int timestamp) {
        // Repeated calls with the same timestamp return early; an empty ring only records the
        // value.
        if (this.lastOffset == timestamp) {
            return;
        }

        this.lastOffset = timestamp;

        int index = this.tail;
        if (index < 0) {
            return;
        }

        // Stops at head or at the first point whose time is at least the given timestamp.
        while (index != this.head && this.timestamps[index] < timestamp) {
            ++index;
            index %= this.capacity2;

        }

        this.readIndex = index;
    }
}
