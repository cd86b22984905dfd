/*
 * Ring buffer fed from a recording session's chunks: each chunk is converted to floats in a
 * reusable per-lead row, then appended either as a whole frame (DataChunk) or as a single channel.
 * getBufferedCount estimates how many samples remain ahead of playback from the time since the
 * last update, the configured latency and the sample rate.
 */
package app.buffer;

import dongle.ecg.Chunk;
import dongle.ecg.ChunkSink;
import dongle.ecg.DataChunk;
import dongle.ecg.Lead;

import app.ecg.RecordingSession;

import java.util.List;

public class SampleBuffer extends RingBuffer {
    int latency;
    volatile long lastUpdate = 0;
    float[][] samples;
    float samplesPerMs;

    public final Lead[] inputChannels;
    public final Lead[] outputChannels;
    protected final RecordingSession source;

    public void addAll(List<Chunk> chunks) {
        for (int i = 0; i < chunks.size(); i++)
            add2(chunks.get(i));
        // Stamped after every chunk is added, overriding the 0 that addBatch writes.
        lastUpdate = System.currentTimeMillis();
    }
    private int sequence;
    private long lastNanos;
    private long firstNanos;
    private int sampleCount;

    public void add2(Chunk chunk) {
        if (chunk instanceof DataChunk)
            addBatch((DataChunk)chunk);
        else {
            // The chunk's offset picks the channel; slot objects are appended only with the
            // session's lead-index channel, so the object row advances alongside that channel.
            int j = chunk.getOffset();
            chunk.fillFloats(source.getChannel(j).getBandInfo(), samples[0]);
            addSamples(j, samples[0]);
            if (j == source.getLeadIndex()) {
                addObjects(((ChunkSink)chunk).getSlots().slots);
            }
        }
    }

    public synchronized void addBatch(DataChunk batch) {
        lastNanos = System.nanoTime();
        if (firstNanos == 0)
            firstNanos = lastNanos;
        sampleCount++;
        sequence = batch.getChunkNum();
        for (int i = 0; i < channelCount; i++) {
            batch.fillFloats(inputChannels[i], samples[i]);
        }
        if (batch instanceof ChunkSink)
                addFrame(((ChunkSink) batch).getSlots().slots, samples);
        else {
            // Chunks without slot objects get one shared array of nulls, one chunk long, so the
            // object row still advances by as many entries as the samples.
            if (objects2 == null)
                objects2 = new Object[samples[0].length];
            addFrame(objects2, samples);
        }
        // 0 makes getBufferedCount return 0 until addAll stamps a time.
        lastUpdate = 0;
    }

    private Object[] objects2;

    /**
     * Example: samplesPerMs 0.5, 100 ms since the update, latency 200 and size 300 give diff 50,
     * then 150, and a result of 150.
     */
    public int getBufferedCount() {
        if (lastUpdate == 0)
            return 0;
        int diff = (int)( (System.currentTimeMillis() - lastUpdate) * samplesPerMs );
        diff = latency - diff;
        return size - diff;
    }

    public RecordingSession getSource() {
        return source;
    }

    public void setLatency(int l) {

        latency = l;
    }

    public SampleBuffer(RecordingSession source, int capacity) {
        super(capacity, capacity, source.getAllLeads().length);
        this.source = source;
        inputChannels = source.getAllLeads();
        outputChannels = source.getLeadMapper().getLeads();
        // One reusable row per lead, one chunk long.
        samples = new float[inputChannels.length][source.getChannel(0).bufSize];
        // For instance, 500 Hz gives 0.5 samples per millisecond.
        samplesPerMs = (float)source.getFirstChannel().getFrequency()/1000;
    }

    public SampleBuffer(RecordingSession source) {
        // Uses 60000 both as the starting capacity and as the maximum, so the rows never grow.
        super(60000, 60000, source.getAllLeads().length);
        this.inputChannels = source.getAllLeads();
        this.outputChannels = source.getLeadMapper().getLeads();
        this.source = source;
        samples = new float[inputChannels.length][source.getChannel(0).bufSize];
        samplesPerMs = (float)source.getFirstChannel().getFrequency()/1000;
    }
}
