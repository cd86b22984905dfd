/*
 * Reads the chunk number, offset and duration once at construction into final fields, so later
 * changes to the view do not affect the entry.
 */
package app.renneza.zip;

import dongle.ecg.ChunkView;

/**
 * What a writer remembers of an appended chunk: its number, its offset (the channel of a one-lead
 * chunk) and its time in ms from the session start. The chunk itself may be recycled later.
 */
public class ChunkEntry {
    public final int chunkNum;
    public final int slot;
    private final long duration;

    public ChunkEntry(ChunkView chunk) {
        this.chunkNum = chunk.getChunkNum();
        this.slot = chunk.getOffset();
        this.duration = chunk.getDuration();
    }

    public long getDuration() {
        return duration;
    }
}
