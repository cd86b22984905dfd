/*
 * Keeps beat chunks in a list ordered by start chunk number. The list sits between lastStart, a
 * trim boundary, and lastEnd, the highest start appended. append puts each beat in order and also
 * records RangeBeats in pending. indexOf and previousIndex find positions, and they treat a
 * RangeBeat as covering every start up to its endSample. trimTo cuts the front of the list up to a
 * position, splitting a RangeBeat that straddles it. It then moves lastStart to that position, so
 * later appends at or below it are ignored.
 */
package app.dallenex;

import app.collections.ExposedArrayList;
import app.ecg.RecordingSession;
import dongle.ecg.Chunk;

import java.util.ArrayList;
import java.util.List;

public class BeatBuffer {
    /**
     * Most recent beat that extended the end of the list; inserts in the middle leave it
     * unchanged.
     */
    Chunk latest;
    Chunk lastRemoved;
    private final ExposedArrayList beats = new ExposedArrayList();
    protected final RecordingSession source;
    /**
     * Starts at -1, so a first beat at chunk 0 is accepted, while indexOf reports anything below
     * it as -2.
     */
    protected int lastStart = -1;
    int lastEnd = -1;
    /**
     * RangeBeats added through append, dropped again when their slot is cut from the list.
     */
    List pending = new ArrayList();

    public BeatBuffer(RecordingSession source) {
        this.source = source;
    }

    /**
     * Removes the half-open slice [startIndex, endIndex) and returns how many beats left. An empty
     * or negative range returns 0 and leaves removed untouched.
     */
    private int removeBeats(int startIndex, int endIndex, ArrayList removed) {
        if (endIndex <= startIndex || startIndex < 0)
            return 0;
        int prevSize = beats.size();
        if (removed != null) {
            removed.clear();
            List removedList = beats.subList(startIndex, endIndex);
            removed.addAll(removedList);
        }

        // Only a cut from the front moves the boundary: to a RangeBeat's end, or else to the last
        // removed start.
        if (startIndex == 0) {
            Chunk item = (Chunk)beats.get(endIndex - 1);
            lastRemoved = item;
            if (item instanceof RangeBeat) {
                RangeBeat item1 = (RangeBeat) item;
                lastStart = item1.getEnd();
            } else {
                lastStart = item.getChunkNum();
            }
        }

        // Must run before removeRange, because it reads the beats at the same indices.
        removePending(startIndex, endIndex);
        beats.removeRange(startIndex, endIndex);
        return prevSize - beats.size();
    }

    private void removePending(int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex; i++) {
            Chunk beat = (Chunk)beats.get(i);
            if (beat instanceof RangeBeat)
                pending.remove(beat);
        }

    }

    public Chunk getBeat(int index) {
        return (Chunk)beats.get(index);
    }

    public Chunk findBeat(int samplePos) {
        int index = indexOf(samplePos);
        if (index < 0)
            return null;
        return (Chunk)beats.get(index);
    }

    public int getLastEnd() {
        return lastEnd;
    }

    public int getLastStart() {
        return lastStart;
    }

    /**
     * Returns the index of the beat starting at samplePos, or of a RangeBeat covering it.
     * Otherwise it returns -2 below lastStart, -3 past lastEnd, and -4 for anything else,
     * including an empty list.
     */
    public int indexOf(int samplePos) {
        if (samplePos < lastStart) {
            return -2;
        }
        if (samplePos > lastEnd) {
            return -3;
        }
        // The starting guess counts back from lastEnd, e.g. lastEnd 100 and samplePos 98 give 2.
        // It is clamped into the list and the scans below correct it.
        int i = lastEnd - samplePos;
        if (i < 0)
            i = 0;
        if (i >= beats.size())
            i = beats.size() - 1;
        if (i < 0)
            return -4;
        Chunk beat = (Chunk)beats.get(i);
        if (beat.getChunkNum() == samplePos) {
            return i;
        }
        // The guess starts too late, so walk back to an equal start. At the first earlier start,
        // accept it only if it is a RangeBeat reaching samplePos.
        if (beat.getChunkNum() > samplePos) {
            i--;
            for (; i >= 0; --i) {
                Chunk beat1 = (Chunk) beats.get(i);
                if (beat1.getChunkNum() == samplePos) {
                    return i;
                }
                if (beat1.getChunkNum() < samplePos) {
                    if (beat1 instanceof RangeBeat && ((RangeBeat) beat1).endSample >= samplePos)
                        return i;
                    return -4;
                }
            }
        } else {
            for (; i < beats.size(); ++i) {
                Chunk beat1 = (Chunk) beats.get(i);
                if (beat1.getChunkNum() == samplePos) {
                    return i;
                }
                if (beat1.getChunkNum() >= samplePos) {
                    break;
                } else if (beat1 instanceof RangeBeat && ((RangeBeat) beat1).endSample >= samplePos){
                    return i;
                }
            }
        }
        return -4;
    }

    /**
     * Returns the index of the last beat starting before samplePos. Returns -2 when there is none,
     * or when samplePos is at or below lastStart.
     */
    public int previousIndex(int samplePos) {
        if (samplePos <= lastStart)
            return -2;

        int index = indexOf(samplePos);
        // samplePos is in range but not found, so a linear scan takes the beat before the first
        // later start. If every start is earlier, it takes the last beat.
        if (index == -4) {
            for (int i = 0; i < beats.size(); i++) {
                Chunk beat = (Chunk)beats.get(i);
                if (beat.getChunkNum() >= samplePos) {
                    if (i == 0) {
                        return -2;
                    } else {
                        return i - 1;
                    }
                }
            }
            return size() - 1;
        }  else if (index == -3) {
            return size() - 1;
        } else if (index >= 0 && ((Chunk)beats.get(index)).getChunkNum() < samplePos) {
            return index;
        } else if (index != -2 && index != 0) {
            return index - 1;
        } else {
            return -2;
        }
    }

    /**
     * Starts past lastEnd go at the end and a start equal to lastEnd is dropped. Earlier starts
     * are inserted in order, so a duplicate start lands before the existing one.
     */
    public void append(Chunk beat) {
        int startSample = beat.getChunkNum();
        if (startSample <= lastStart)
            return;
        if (startSample > lastEnd) {
            lastEnd = startSample;
            latest = beat;
            beats.add(beat);
        } else if (startSample == lastEnd) {
            return;
        } else {
            // Inserts after the last beat that starts earlier. If no beat starts earlier, it goes
            // first.
            for (int i = beats.size() - 1; i >= -1; --i) {
                if (i < 0 || ((Chunk)beats.get(i)).getChunkNum() < startSample) {
                    beats.add(i + 1, beat);
                    break;
                }
            }
        }

        if (beat instanceof RangeBeat) {
            pending.add((RangeBeat)beat);
        }
    }

    public void trimTo(int pos, ArrayList removed) {
        int index = indexOf(pos);

        if (index >= 0) {

            int removedCount = removeBeats(0, Math.min(size(), index + 1), removed);

            if (removedCount > 0) {
                Chunk last = lastRemoved;

                // A RangeBeat running past pos is split. E.g. 10..20 trimmed at 15 gives a head
                // 10..15, reported as removed, and a tail 16..20, put back first.
                if ((last instanceof RangeBeat) && ((RangeBeat) lastRemoved).endSample > pos) {
                    RangeBeat beat1 = new RangeBeat(source, ((RangeBeat) last).leadIndex, ((RangeBeat) last).startSample, pos, ((RangeBeat) last).enabled);
                    RangeBeat beat2 = new RangeBeat(source, ((RangeBeat) last).leadIndex, pos + 1, ((RangeBeat) last).endSample, ((RangeBeat) last).enabled);
                    beats.add(0, beat2);
                    if (removed != null) {
                        removed.remove(removed.size() - 1);
                        removed.add(beat1);
                    }
                    lastRemoved = beat1;
                }
            }
        } else {
            index = previousIndex(pos);
            if (index == -2) {
                lastStart = pos;
                return;
            }

            removeBeats(0, Math.min(size(), index + 1), removed);
        }
        lastStart = pos;
    }

    public int size() {
        return beats.size();
    }
}
