/*
 * A chunk sink that carries only an AnalyzerCommand, so commands like Flush or Dump can travel
 * where chunks do. Every sink method does nothing or returns zero, so the object holds no samples.
 */
package app.dallenex;

import dongle.ecg.Chunk;
import dongle.ecg.ChunkCache;
import dongle.ecg.ChunkSink;
import dongle.ecg.Lead;
import dongle.ecg.Reclaimable;

public class NoOpAnalyzer implements ChunkSink {
    private final AnalyzerCommand mode;

    public NoOpAnalyzer(AnalyzerCommand mode) {
        this.mode = mode;
    }

    @Override
    public void fillFloats(Lead whichChunk2ForNull, float[] output) {

    }

    @Override
    public int getChunkNum() {
        return 0;
    }

    @Override
    public void fillFromConfig(double[] floats3) {

    }

    public AnalyzerCommand getMode() { return mode; }

    @Override
    public ChunkCache getSlots() {
        return new ChunkCache(0);
    }

    @Override
    public void placeInSlot(int itemIndex, int bufferIndex, Reclaimable slot) {
        // NO OPERATION
    }

    @Override
    public long getBaseTime() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public int getSampleRate() {
        return 0;
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public int getUsage() {
        return 0;
    }

    @Override
    public void syncTimeFrom(Chunk c) {

    }

    @Override
    public void flagPrepared(boolean b) {

    }

    @Override
    public void markDirty() {

    }

    /**
     * Reports dirty on every call, unlike the zeroed getters around it.
     */
    @Override
    public boolean isDirty() {
        return true;
    }

    /**
     * Commands an instance can carry; ChangeLeadCommand uses ChangeAnalyzeLead.
     */
    public enum AnalyzerCommand {
        Flush,
        Dump,
        ChangeAnalyzeLead,
    }
}
