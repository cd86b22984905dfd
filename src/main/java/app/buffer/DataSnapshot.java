/*
 * Reusable destination for RingBuffer.drainTo: one float row per lead plus an object row, each
 * capacity long, with copiedCount giving how many leading entries the last drain filled.
 */
package app.buffer;

import app.ecg.LeadMapper;

public class DataSnapshot {
    public float[][] samples;
    public Object[] objects;

    public int copiedCount;
    public int capacity;
    final LeadMapper source;

    public DataSnapshot(LeadMapper l, int capacity) {
        this.capacity = capacity;
        source = l;
        samples = new float[source.getAllLeads().length][capacity];
        objects = new Object[capacity];
    }

    public void ensureCapacity(int capacity) {
        if (this.capacity < capacity) {
            int channelCount = samples.length;
            this.capacity = capacity;
            // Rows are reallocated without copying, so growing discards the old contents; smaller
            // requests leave the arrays untouched.
            samples = new float[ channelCount ][capacity];
            objects = new Object[this.capacity];
        }
    }

    public void copyInto(float[][] samples, int startFrame, int startSample, int sampleCount) {
        source.mixSamples(this.samples, startFrame, samples, startSample, sampleCount);
    }
}
