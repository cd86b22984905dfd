package ecg.qrs;

import java.util.ArrayList;

/**
 * A source of peaks.
 */

public interface PeakSource {
    public void reset();

    public ArrayList getPeaks();

    public int getCount();

    /*
     * Gets the index of the peak for the given position.
     */
    public int indexOf(double position);

    public int getMinimum();

    public int getMaximum();

    public int getStart();

    public int getEnd();
}
