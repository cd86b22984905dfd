/*
 * A fixed-capacity ring buffer of ints with a movable anchor slot. head is the slot of the oldest
 * value and size the count, so slot (head + i) mod capacity holds the i-th oldest. push appends
 * and, when full, drops the oldest value. dropBelow removes a leading run of values under a
 * threshold, stopping at the first value it keeps. selectMarker sets the anchor and
 * getMarkerOffset reads it relative to head. anchor is -1 when unset and is cleared whenever its
 * slot is discarded.
 */
package lanlavik.data.layout;

public class SampleBuffer {
    int anchor = -1;
    final int capacity;
    final int elementSize;
    final int[] data;
    int head;
    int size;

    public SampleBuffer(int capacity, int elementSize) {
        this.capacity = capacity;
        this.elementSize = elementSize;
        data = new int[capacity];
    }

    public void push(int value) {
        // When full, the oldest slot is freed first. With capacity 4, head 0 and size 4, head
        // moves to 1 and the new value lands in slot (1 + 3) mod 4 = 0.
        if (size >= capacity) {
            if (anchor == head) anchor = -1;
            if (++head == capacity) head = 0;
            size--;
        }
        int offset = head + size;
        if (offset >= capacity) offset -= capacity;
        data[offset] = value;
        size++;
    }

    public void dropBelow(int x, boolean clearMark) {
        if (size == 0) return;
        if (clearMark) anchor = -1;
        // If the live range wraps past the array end, slots from head to capacity are scanned
        // first. Scanning then resumes from slot 0 up to the wrapped end e.
        int e = head + size, b;
        if (e >= capacity) {
            b = head;
            e -= capacity;
            while (b < capacity) {
                if (data[b] >= x) return;
                if (anchor == b) anchor = -1;
                b++;
                head = b;
                size--;
            }
            // Reached only when every value in the upper part was dropped.
            head = b = 0;
        } else b = head;
        while (b < e) {
            if (data[b] >= x) break;
            if (anchor == b) anchor = -1;
            b++;
            head = b;
            size--;
        }
    }

    /**
     * Corrects by at most one capacity, so pos must lie between -capacity and 2 * capacity - 1.
     */
    public int wrap(int pos) {
        if (pos >= capacity) pos -= capacity;
        else if (pos < 0) pos += capacity;
        return pos;
    }

    public int getTailIndex() {
        int t = head + size;
        return t < capacity ? t : t - capacity;
    }

    public int getSize() {
        return size;
    }

    public int getNewestIndex() {
        int index = head + size - 1;
        if (index >= capacity) index -= capacity;
        return index;
    }

    public int getHead() {
        return head;
    }

    /**
     * Accepts an index up to one capacity outside the array on either side, as selectMarker's
     * backward walk produces.
     */
    public int get(int index) {
        if (index >= capacity) index -= capacity;
        else if (index < 0) index += capacity;
        return data[index];
    }

    public int getMarkerOffset() {
        if (anchor == -1) return 0;
        int newest = anchor != -1 && (getNewestIndex() > head) ? anchor : anchor;
        // Gives how many slots the anchor lies after head. For example, capacity 8, head 6 and
        // anchor 1 give wrap(-5) = 3.
        return wrap(anchor - head);
    }

    /**
     * Offset 0 anchors the newest value. Otherwise the walk goes back up to offset values from the
     * newest, anchoring the first whose value / elementSize is below the newest's. If none is, it
     * anchors offset slots back. With elementSize 10 and values 25, 28, 31 (newest), offset 2
     * stops at 28 because 2 < 3. An empty buffer leaves the anchor unchanged.
     */
    public void selectMarker(int offset) {
        if (size > 0) {
            if (offset == 0) {
                anchor = wrap(head + size - 1);
                return;
            }
            int newest = head + size - 1;
            int delta = get(newest) / elementSize;
            for (int i = 1; i <= offset; i++) {
                int index = newest - i;
                if ((get(index) / elementSize) < delta) {
                    anchor = wrap(index);
                    return;
                }
            }
            anchor = wrap(newest - offset);
        }
    }
}
