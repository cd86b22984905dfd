/*
 * Loads one record file at construction: it opens a reader on the file's path and reads the
 * header. The analysis summaries are read only when a header was found, and then the reader is
 * closed.
 */
package app.renneza.zip;

import ecg.qrs.FeatureSummary;
import ru.ixrevia.common.model.LanlavikFile;

/**
 * The header and the analysis summaries of one stored record, read at construction.
 */
public class ZipRecording {
    private final RecordHeader record;
    private final FeatureSummary[] summaries;

    /**
     * Reads the file at once; a missing or unreadable header leaves getRecord null, a missing
     * analysis leaves getSummaries null.
     */
    public ZipRecording(LanlavikFile file) {
        RecordReader reader = new RecordReader(file.getPath());
        try {
            record = reader.getHeader();
            summaries = record == null ? null : reader.readSegments();
        } finally {
            // The finally block closes the reader even when a read throws.
            reader.close();
        }
    }

    public RecordHeader getRecord() {
        return record;
    }

    public FeatureSummary[] getSummaries() {
        return summaries;
    }
}
