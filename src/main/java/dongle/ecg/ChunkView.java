package dongle.ecg;

/**
 * In-memory chunk data block.
 */
public interface ChunkView extends DataChunk, ChunkSink {
}
