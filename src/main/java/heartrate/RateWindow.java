/*
 * Keeps the last five accepted intervals in a ring buffer and turns them into beats per minute.
 * addBeat stores an interval within 30% of the latest one at once. Outliers wait as candidates
 * until three have arrived, and then all three are stored together.
 */
package heartrate;

import java.util.Arrays;

public class RateWindow {
    private int minBound = 200;
    private int maxBound = 2000;
    int[] intervals = new int[5];
    int head;
    int filled;
    int[] candidates = new int[3];
    int pending;
    long lastBeatTime;

    void push(int interval) {
        intervals[head++] = interval;

        if (head == intervals.length) {
            head = 0;
        }

      if (filled < intervals.length) {
        filled++;
      }
    }


    // if filled == 0 we always add to buffer
    public void addBeat(int interval, int now) {
      if (interval < minBound || interval > maxBound) {
        return; //Beat is outside bounds
      }


      if (filled > 0) {
        // an interval more than 30% off the last one stored is held as a candidate
        double trend = Math.abs(intervals[(head + intervals.length - 1) % intervals.length] - interval);
        if (trend / interval > 0.3f) {
          candidates[pending++] = interval;
          if (pending >= candidates.length) {
            for (int i = 0; i < pending; i++) {
              push(candidates[i]);
            }
            pending = 0;
            lastBeatTime = System.currentTimeMillis();
          }
          return;
        }
      }


      // An in-trend interval discards any pending candidates.
      pending = 0;
      push(interval);
      lastBeatTime = System.currentTimeMillis();
    }


    public double beatsPerMinute() {
        long pauseSinceLastBeat = System.currentTimeMillis() - lastBeatTime;

        // After more than five seconds without an accepted beat, the buffer is emptied and the
        // rate reads 0.
        if (pauseSinceLastBeat > 5000) {
            head = 0;
            filled = 0;
            Arrays.fill(intervals, 0);
        }

        int sum = 0;

      // Only a full buffer gives a rate. Five intervals summing to 4000 give 60000 * 5 / 4000 =
      // 75.
      if (filled < intervals.length) return 0;
      for (int i = 0; i < filled; i++) {
        sum += intervals[i];
      }

      return 60_000d * filled / sum;
    }

    public void setBounds(Bounds bounds) {
        minBound = bounds.min;
        maxBound = bounds.max;

    }
}
