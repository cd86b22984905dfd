/*
 * Supplies an EDF file's header once and then its data records one at a time, through the
 * inherited Iterator methods.
 */
package format;

import java.util.Iterator;

/**
 * Source of the data records of one EDF file. createBlock describes the file; next then gives,
 * record by record, one SignalData per lead header (the annotation signal last).
 */
public interface BlockSource extends Iterator<SignalData[]> {
    SignalHeader createBlock();

    int getSamplesPerBlock(int blockIndex);

    int getChannelCount();
}
