/*
 * A chunk covering an inclusive range of chunk numbers on one lead, which also acts as a sink
 * whose slots land in one cache. Sizes and times come from the session's channel data. The float
 * and config fills only zero the arrays they are given.
 */
package app.dallenex;

import app.ecg.RecordingSession;
import dongle.api.Band;
import dongle.ecg.Chunk;
import dongle.ecg.ChunkCache;
import dongle.ecg.ChunkSink;
import dongle.ecg.Lead;
import dongle.ecg.Reclaimable;

import java.util.Arrays;

public class RangeBeat implements Chunk, ChunkSink {
    /**
     * Inclusive last chunk number; BeatBuffer.trimTo reads it when splitting a span.
     */
    protected int endSample;
    public final int startSample;
    protected int leadIndex;
    public final ChunkCache buffer;
    public boolean enabled;
    final RecordingSession db;
    private final long startTime;
    boolean flagged;
    private int offset;
    private boolean notified;

    public RangeBeat(RecordingSession sessionDb, int channel, int start, int end, boolean enabled) {
        db = sessionDb;
        startSample = start;
        offset = db.getOffset(this);
        leadIndex = channel;
        endSample = end;
        this.enabled = enabled;
        Band chan = sessionDb.getChannel(channel);
        // The cache holds one channel buffer per chunk of the span, capped at 10000 entries.
        int size = chan.getBufSize() * (end - start + 1);
        buffer = new ChunkCache((size > 10000 ? 10000 : size));
        // Chunk 1 starts at the session timestamp, e.g. period 2000 and startSample 4 add 6.
        startTime = sessionDb.getTimestamp(channel) + chan.getPeriodBufferSize() * (startSample - 1) / 1000;
    }

    @Override
    public void fillFloats(Lead whichChunk2ForNull, float[] output) {
        Arrays.fill(output, 0f);
    }

    @Override
    public int getChunkNum() {
        return startSample;
    }

    @Override
    public int getSampleRate() {
        // Span length times the channel period over 1000, e.g. 3 chunks at 2000 give 6.
        int chunkPeriod = db.getChannels()[leadIndex].getPeriodBufferSize();
        return (endSample - startSample + 1)* chunkPeriod / 1000;
    }

    @Override
    public long getDuration() {
        return db.getDurationMs(this);
    }

    @Override
    public ChunkCache getSlots() {
        return buffer;
    }

    @Override
    public void fillFromConfig(double[] doubles) {
        Arrays.fill(doubles, 0);
    }

    @Override
    public void placeInSlot(int itemIndex, int bufIndex, Reclaimable item) {
        final int baseOffset = db.getChannelSize(leadIndex);
        // Each chunk of the span owns a block of channelSize slots. E.g. size 250, item
        // startSample+2 and bufIndex 10 map to slot 510.
        int index = bufIndex + (itemIndex - startSample) * baseOffset;
        buffer.putSlot( index, item);
    }

    /**
     * Samples covered: one channel buffer per chunk of the span.
     */
    @Override
    public int length() {
        return length2() * db.getChannelSize(leadIndex);
    }

    @Override
    public int getUsage() {
        return 0;
    }

    /**
     * The span's start time comes from the session, so another chunk's time does not change it.
     */
    @Override
    public void syncTimeFrom(Chunk c) {
    }

    /**
     * Inclusive chunk count, e.g. 5..7 gives 3.
     */
    public int length2() {
        return endSample - startSample + 1;
    }

    @Override
    public long getBaseTime() {
        return startTime;
    }

    @Override
    public int getOffset() {
        return leadIndex;
    }

    public int getEnd() { return endSample; }

    @Override
    public void flagPrepared(boolean b) {
        notified = b;
    }

    @Override
    public boolean isDirty() {
        return flagged;
    }

    @Override
    public void markDirty() {
        flagged = true;
    }
}
