/*
 * Keeps one float array per lead and one label object per sample, filled from DataSnapshot frames,
 * along with offsets, running totals and the length of each frame in time. appendFrame advances
 * writeOffset by the frame's sample count and wraps it by capacity; startNewFrame does the same
 * wrap without adding data. reset and setCapacity set the counters back to zero.
 */
package ru.ixrevia.common.lanlavik.gl;

import app.ecg.RecordingSession;

import app.buffer.DataSnapshot;

public class SampleBuffer {
    final int channelCount;
    public boolean firstFrame = true;
    public float[][] samples;
    public Object[] labels;
    public double elapsedTime;
    public double samplePeriod;
    public int readOffset;
    public int writeOffset;
    public int capacity;
    public boolean dirty;
    public int prevTotal;
    public int totalCount;
    public int frameSampleCount;
    public boolean wrapped;
    public SampleBuffer(RecordingSession session, int capacity) {
        channelCount = session.getLeadMapper().getLeads().length;
        // The sample period is in nanoseconds and comes from the first channel's frequency; 500 Hz
        // gives 2,000,000 ns.
        samplePeriod = 1_000_000_000.0 / session.getChannels()[0].getFrequency();
        // The arrays are sized from the constructor's capacity argument; the capacity field stays
        // 0 until setCapacity, which also resets the counters.
        samples = new float[channelCount][capacity];
        labels = new Object[capacity];
    }
    public void appendFrame(DataSnapshot snapshot) {
        int totalSamplesIn = snapshot.copiedCount;
        frameSampleCount = totalSamplesIn;
        prevTotal = totalCount;
        totalCount += totalSamplesIn;
        
        // preload the current offset, possibly circle
        readOffset = writeOffset;
        if (writeOffset >= capacity) {
            readOffset -= capacity;
            writeOffset -= capacity;
            firstFrame = false;
            wrapped = true;
        } else
        {
            wrapped = false;
        }
        // apply the position update
        writeOffset = readOffset + totalSamplesIn;
        
        // bookkeeping
        elapsedTime = frameSampleCount * samplePeriod;
        // Copies the snapshot's samples and labels to index 0 of the arrays, as many as the
        // snapshot holds.
        snapshot.copyInto(samples, 0, 0, totalSamplesIn);
        System.arraycopy(snapshot.objects, 0, labels, 0, totalSamplesIn);
    }
    public void reset() {
        writeOffset = frameSampleCount = readOffset = 0;
        elapsedTime = 0;
        wrapped = false;
        firstFrame = true;
        totalCount = 0;
        prevTotal = 0;
    }
    public void startNewFrame() {
        readOffset = writeOffset;
        prevTotal = totalCount;
        frameSampleCount = 0;
        elapsedTime = 0;
        if (writeOffset >= capacity) {
            readOffset -= capacity;
            writeOffset -= capacity;
            firstFrame = false;
            wrapped = true;
        } else {
            wrapped = false;
        }
    }
    public void setCapacity(int newCapacity) {
        capacity = newCapacity;
        reset();
    }
}
