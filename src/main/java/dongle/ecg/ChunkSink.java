/*
 * Adds duration, neighbour-slot placement, config-driven filling and a prepared flag to a chunk.
 */
package dongle.ecg;

public interface ChunkSink extends Chunk {
    @Override
    int getChunkNum();

    long getDuration();

    void placeInSlot(int idx, int slot, Reclaimable chunk);

    ChunkCache getSlots();

    void fillFromConfig(double[] doubles);

    void flagPrepared(boolean prepared);
}
