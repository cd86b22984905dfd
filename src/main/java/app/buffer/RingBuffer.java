/*
 * Circular store of per-channel float samples plus one parallel row of objects, written one row at
 * a time and read together by drainTo. Each row keeps its own write position (readStarts) and fill
 * count, and the last slot of both arrays belongs to the object row. head is the shared read
 * position, and size is the minimum fill count, so a drain never passes the slowest row. Every add
 * calls ensureCapacity first, which grows all rows up to maxCapacity and, beyond that, skips the
 * oldest samples and marks the gap with a Block at the new head.
 */
package app.buffer;

import java.util.ArrayList;
import java.util.List;

public abstract class RingBuffer {
    /**
     * Gap marker stored in the object row where samples were dropped; length counts the skipped
     * samples.
     */
    public static class Block {
        public final int length;

        public Block(int samplesCount) {
            this.length = samplesCount;
        }
    }

    /**
     * capacity is the current row length; ensureCapacity never raises it above maxCapacity.
     */
    protected int maxCapacity = 20_000,
            capacity;

    protected final float[][] channels;
    protected Object[] objects;

    final int channelCount;

    // ------------------ samples --------------

    // per channel, the last slot is for the objects
    protected final int[] fillCounts;
    // per channel, the next write position
    final int[] readStarts;
    /**
     * A resize copies the live data to the start of the new arrays, so it resets head to 0;
     * drainTo and appendBlock move it forward.
     */
    volatile int head = 0;

    public RingBuffer(int capacity, int maxCapacity, int channels) {
        super();
        this.capacity = capacity;
        this.maxCapacity = maxCapacity;
        this.channelCount = channels;
        this.channels = new float[channels][capacity];
        objects = new Object[capacity];
        fillCounts = new int[channels+1];
        readStarts = new int[channels+1];
    }

    private void appendChannel(int channel, float[] array) {
        int l = array.length;
        int start = readStarts[channel];
        int end = start + l;
        // Wraps when the write would reach the end: with capacity 100, start 90 and length 20, 10
        // values go to slots 90..99 and 10 to slots 0..9, leaving the write position at 10.
        if (end < capacity) {
            System.arraycopy(array, 0, channels[channel], start, l);
            readStarts[channel] = end;
        } else {
            float[] buf = channels[channel];
            int localStart = buf.length - start;
            System.arraycopy(array, 0, buf, start, localStart);
            System.arraycopy(array, localStart, channels[channel], 0, l - localStart);
            readStarts[channel] = end - capacity;
        }
        // The fill count is not bounded here; callers rely on ensureCapacity having made room
        // first.
        int newFillCount = fillCounts[channel] + l;
        fillCounts[channel] = newFillCount;

    }

    /**
     * Same wraparound write as appendChannel, applied to the object row, whose bookkeeping sits at
     * index channelCount.
     */
    private void appendObjects(Object[] array) {
        int l = array.length;
        int channel = channelCount;
        int start = readStarts[channel];
        int end = start + l;
        if (end < capacity) {
            System.arraycopy(array, 0, objects, start, l);
            readStarts[channel] = end;
        } else {
            Object[] buf = objects;
            int localStart = buf.length - start;
            System.arraycopy(array, 0, buf, start, localStart);
            System.arraycopy(array, localStart, objects, 0, l - localStart);
            readStarts[channel] = end - capacity;
        }
        int newFillCount = fillCounts[channel] + l;
        fillCounts[channel] = newFillCount;

    }


    /**
     * needed is the fill the coming write would reach. With capacity 100 and maxCapacity 150,
     * needed 120 grows the rows to 120, while needed 180 grows them to 150 and then drops the 30
     * oldest entries through appendBlock.
     */
    private void ensureCapacity(int needed) {
        if (needed > capacity) {
            int newCap = Math.min(needed, maxCapacity);
            if (newCap > capacity) {
                for (int i = 0; i < channelCount; i++)
                    resizeChannel(i, newCap);
                resizeObjects(newCap);
                head = 0; // after resize readStart = fillCount
                capacity = newCap;
            }
            // drop the oldest samples that no longer fit
            if (capacity < needed) {
                int blockLength = needed - capacity;
                appendBlock(blockLength);
            }
        }
    }

    // Skips blockLength samples at the head and marks the gap with a Block
    private void appendBlock(int blockLength) {
        Block block;
        // If the head slot already holds a Block, or a list containing one, the new Block adds
        // that length, so consecutive drops become one larger gap marker.
        if (objects[head] != null) {
            Object prevObject1 = objects[head];
            if (prevObject1 instanceof Block) {
                block = new Block(((Block)prevObject1).length + blockLength);
            } else if (prevObject1 instanceof List) {
                @SuppressWarnings("unchecked")  List<Object> list = (List<Object>) prevObject1;
                block = null;
                for (Object o : list) {
                    if (o instanceof Block) {
                        block = new Block(((Block)o).length + blockLength);
                        // Breaking right after the removal is required: continuing the for-each
                        // over a modified ArrayList would throw ConcurrentModificationException.
                        list.remove(o);
                        break;
                    }
                }
                if (block == null) {
                    block = new Block(blockLength);
                }
            } else { // sample
                block = new Block(blockLength);
            }
        } else
        {
            block = new Block(blockLength);
        }
        // Example: capacity 100, head 95 and blockLength 10 give head 5.
        head += blockLength;
        if (head >= capacity)
            head %= capacity;
        putBlock(head, block);
        // Every row, objects included, loses blockLength; a row that held fewer than that is
        // emptied and its write position moves to the new head, so later writes start there.
        for (int i = 0; i < fillCounts.length; i++) {
            fillCounts[i] -= blockLength;
            if (fillCounts[i] < 0) {
                fillCounts[i] = 0;
                readStarts[i] = head;
            }
        }
    }

    /**
     * A slot holds null, a single object, or a List when several objects share one index; a second
     * object turns the slot into a list holding both.
     */
    private void putBlock(int index, Object block) {
        Object o2 = objects[index];
        if (o2 == null) {
            objects[index] = block;
        }
        else
        if (o2 instanceof List) {
            ((List<Object>) o2).add(block);
        }
        else {
            @SuppressWarnings("unchecked")  List<Object> list = new ArrayList<>(channelCount);
            list.add(objects[index]);
            list.add(block);
            objects[index] = list;
        }

    }

    private void resizeObjects(int newLength) {
        Object[] newObjects = new Object[newLength];
        // Data wraps when the write position is at or behind head and the slot is not empty;
        // head 0 is always one block.
        if (readStarts[channelCount] <= head && head != 0 && fillCounts[channelCount] != 0) {
            // (two blocks) data wraps around the end
            int localEnd = objects.length-head;
            // Example: old length 100, head 80 and fill 30 move slots 80..99 to 0..19 and slots
            // 0..9 to 20..29.
            System.arraycopy(objects, head, newObjects,0, localEnd);
            System.arraycopy(objects, 0, newObjects, localEnd, fillCounts[channelCount] -localEnd);
        } else // (one block)
            System.arraycopy(objects, head,newObjects,0, fillCounts[channelCount]);
        // Live data now starts at 0, so the write position equals the fill count; ensureCapacity
        // sets head to 0 to match.
        readStarts[channelCount] = fillCounts[channelCount] ;
        objects = newObjects;
    }

    /**
     * Same relocation as resizeObjects, for one float row.
     */
    private void resizeChannel(int channel, int newLength) {
        float[] newSamples = new float[newLength];
        if (readStarts[channel] <= head && head != 0 && fillCounts[channel] != 0) {
            // (two blocks) data wraps around the end
            int localEnd = channels[channel].length-head;
            System.arraycopy(channels[channel], head, newSamples,0, localEnd);
            System.arraycopy(channels[channel], 0, newSamples, localEnd, fillCounts[channel] -localEnd);
        } else // (one block)
            System.arraycopy(channels[channel], head,newSamples,0, fillCounts[channel]);
        readStarts[channel] = fillCounts[channel] ;
        channels[channel] = newSamples;
    }

    public synchronized void addSamples(int channel, float[] samples) {
        // Room is measured against this channel's own fill, so one channel running ahead can grow
        // or trim every row.
        ensureCapacity(samples.length + fillCounts[channel]);
        appendChannel(channel, samples);
        updateAvailable();
    }

    public synchronized void addObjects(Object[] objects) {
        ensureCapacity(objects.length + fillCounts[channelCount]);
        appendObjects(objects);
        updateAvailable();
    }

    public synchronized void addFrame(Object[] objects, float[]... samples) {
            // Only samples[0].length and channel 0's fill size the buffer, and the loop reads
            // samples[i] for each of channelCount channels, so fewer arrays than channels throws.
            ensureCapacity((samples.length > 0 ? samples[0].length : 0) + fillCounts[0]);
        for (int i = 0; i < channelCount; i++)
            appendChannel(i, samples[i]);
        appendObjects(objects);
        updateAvailable();
    }

    /**
     * Example: fills 50, 40 and 45 (the last being the object row) give size 40.
     */
    private void updateAvailable() {
            size = fillCounts[0];
            for (int i = 1; i < fillCounts.length; i++) {
                size = size > fillCounts[i] ? fillCounts[i] : size;
            }
    }

    public int getAvailable() {
            return size;
    }

    volatile int size=0; // minimum of fillCounts

    /**
     * Copies up to max entries from head into copy, clamped to size, then advances head and lowers
     * every fill count; copy's rows must hold at least that many. Example: capacity 100, head 90
     * and max 15 copy 10 entries from slots 90..99 and 5 from slots 0..4, leaving head at 5.
     */
    public synchronized void drainTo(int max, DataSnapshot copy) {
            if (max > size) {
                max = size;
            }
            int newHead1 = head + max;
            // A drain ending exactly at capacity takes the second branch with subMax 0, which
            // wraps head to 0.
            if (newHead1 < capacity) {
                for (int j = 0; j < channelCount; j++) {
                    System.arraycopy(channels[j], head, copy.samples[j], 0, max);
                }
                System.arraycopy(objects, head, copy.objects, 0, max);
                head += max;
            } else {
                int localMax = capacity - head;
                int subMax = max - localMax;
                for (int j = 0; j < channelCount; j++) {
                    System.arraycopy(channels[j], head, copy.samples[j], 0, localMax);
                    System.arraycopy(channels[j], 0, copy.samples[j], localMax, subMax);
                }
                System.arraycopy(objects, head, copy.objects, 0, localMax);
                System.arraycopy(objects, 0, copy.objects, localMax, subMax);
                head = subMax;
            }
            size -= max;
            for (int i = 0; i <= channelCount; i++)
                fillCounts[i] -= max;
            copy.copiedCount = max;

    }

    /**
     * Only the counters and positions are cleared; the old array contents are overwritten by later
     * writes.
     */
    public synchronized void reset() {
        for (int i = 0; i<=channelCount; i++) {
            fillCounts[i] = readStarts[i] = 0;
        }
        head = size = 0;
    }
}
