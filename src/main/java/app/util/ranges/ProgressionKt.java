/*
 * Finds the last value an arithmetic progression from start with step reaches without passing end.
 * A step of zero throws. Example: start 0, end 10, step 3 gives 10 - 1 = 9.
 */
package app.util.ranges;

public abstract class ProgressionKt {
    public static final int progressionLastInt(int start, int end, int step) {
        if (step > 0) {
            // If start is not below end, end is returned as is; for a negative step, start 10, end
            // 0, step -3 gives 0 + 1 = 1.
            return start < end ? end - modularDistanceInt(end, start, step) : end;
        }
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        return start > end ? end + modularDistanceInt(start, end, -step) : end;
    }

    public static final long progressionLastLong(long start, long end, long step) {
        if (step > 0) {
            return start < end ? end - modularDistanceLong(end, start, step) : end;
        }
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        return start > end ? end + modularDistanceLong(start, end, -step) : end;
    }

    /**
     * Each residue lies in 0 to step-1, so their difference lies strictly between -step and step;
     * the outer floorMod maps it back into 0 to step-1.
     */
    private static final int modularDistanceInt(int from, int to, int step) {
        return floorModInt(floorModInt(from, step) - floorModInt(to, step), step);
    }

    private static final long modularDistanceLong(long from, long to, long step) {
        return floorModLong(floorModLong(from, step) - floorModLong(to, step), step);
    }

    /**
     * Java % keeps the sign of x, so -7 % 3 is -1; adding y gives 2.
     */
    private static final int floorModInt(int x, int y) {
        int r = x % y;
        if (r < 0) r += y;
        return r;
    }

    private static final long floorModLong(long x, long y) {
        long r = x % y;
        if (r < 0) r += y;
        return r;
    }
}
