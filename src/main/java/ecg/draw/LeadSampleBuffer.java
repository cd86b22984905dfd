/*
 * Copies batches of per-lead samples into a fixed-size array, one row per lead of the session,
 * appending at writePos until the rows are full; reset rewinds both positions. fill copies at most
 * the free space and returns the count, so the caller can pass the offset plus that count to
 * continue the same batch.
 */
package ecg.draw;

import app.buffer.DataSnapshot;
import app.ecg.RecordingSession;

/**
 * Per-lead sample store filled from {@link DataSnapshot} batches.
 * <p>
 * {@link #prevPos} marks where the last copied batch started.
 */
public class LeadSampleBuffer {
    final int half;
    final RecordingSession source;
    final float[][] samples;
    int prevPos, writePos;

    public LeadSampleBuffer(int bufferSize, RecordingSession session) {
        int sampleRows = session.getLeadMapper().getLeads().length;
        this.source = session;
        this.half = bufferSize / 2;
        this.samples = new float[sampleRows][bufferSize];
    }

    public int fill(DataSnapshot dataSnapshot, int offset) {
        // With 100 slots, writePos 90 and 25 samples after offset, only 10 are copied.
        int min = Math.min(dataSnapshot.copiedCount - offset, this.samples[0].length - this.writePos);
        int start = this.writePos;
        dataSnapshot.copyInto(this.samples, offset, start, min);
        this.prevPos = start;
        this.writePos += min;
        return min;
    }

    public void reset() {
        this.prevPos = 0;
        this.writePos = 0;
    }

    public boolean isFull() {
        return this.samples[0].length == this.writePos;
    }
}
