/*
 * Builds the EDF+ header record from the subject, the recording info, the record duration and
 * count, and the signal headers. Each field is written at its fixed width through EdfText. A
 * missing subject or recording info falls back to X placeholders, so writeTo can run on a partly
 * filled header. The data records that follow must match the lead headers given here.
 */
package format;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Header record of an EDF+ file: subject, recording, data record duration and count, and one
 * LeadHeader per signal.
 */
public class SignalHeader {
    private SourceInfo source;
    private RecordInfo recordInfo;
    /**
     * Milliseconds; writeTo converts them with EdfText.seconds, so 1000 is written as "1".
     */
    private long blockLength;
    /**
     * EDF uses -1 for an unknown number of records, and it is written as is when no count was set.
     */
    private int blockCount = -1;
    private LeadHeader[] leadHeaders = new LeadHeader[0];

    public void setSource(SourceInfo source) {
        this.source = source;
    }

    public void setRecordInfo(RecordInfo recordInfo) {
        this.recordInfo = recordInfo;
    }

    /**
     * Duration of one data record in milliseconds.
     */
    public void setBlockLength(long blockLength) {
        this.blockLength = blockLength;
    }

    public long getBlockLength() {
        return blockLength;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setLeadHeaders(LeadHeader[] leadHeaders) {
        this.leadHeaders = leadHeaders;
    }

    public LeadHeader[] getLeadHeaders() {
        return leadHeaders;
    }

    public int getHeaderSize() {
        // One 256-byte block for the fixed part plus one per signal; three signals give 1024.
        return 256 * (leadHeaders.length + 1);
    }

    /**
     * Writes the header record: 256 bytes, then 256 bytes for each signal, field by field.
     */
    public void writeTo(OutputStream os) throws IOException {
        int ns = leadHeaders.length;
        // Version field, always "0".
        EdfText.write(os, "0", 8);
        EdfText.write(os, source == null ? "X X X X" : source.getPatientField(), 80);
        EdfText.write(os, recordInfo == null ? "Startdate X X X X" : recordInfo.getRecordingField(), 80);
        EdfText.write(os, recordInfo == null ? "01.01.85" : recordInfo.getStartDateField(), 8);
        EdfText.write(os, recordInfo == null ? "00.00.00" : recordInfo.getStartTimeField(), 8);
        EdfText.write(os, Integer.toString(getHeaderSize()), 8);
        // The reserved field marks the file as EDF+ with contiguous records.
        EdfText.write(os, "EDF+C", 44);
        EdfText.write(os, Integer.toString(blockCount), 8);
        EdfText.write(os, EdfText.seconds(blockLength), 8);
        EdfText.write(os, Integer.toString(ns), 4);
        // Fields are grouped by kind, with every signal's label before any signal's units. The
        // transducer (80) and reserved (32) fields are left blank.
        for (LeadHeader h : leadHeaders) EdfText.write(os, h.getLabel(), 16);
        for (LeadHeader h : leadHeaders) EdfText.write(os, "", 80);
        for (LeadHeader h : leadHeaders) EdfText.write(os, h.getUnits(), 8);
        for (LeadHeader h : leadHeaders) EdfText.write(os, EdfText.number(h.getMinLevel()), 8);
        for (LeadHeader h : leadHeaders) EdfText.write(os, EdfText.number(h.getMaxLevel()), 8);
        for (LeadHeader h : leadHeaders) EdfText.write(os, Integer.toString(h.getMinOffset()), 8);
        for (LeadHeader h : leadHeaders) EdfText.write(os, Integer.toString(h.getSampleLimit()), 8);
        for (LeadHeader h : leadHeaders) EdfText.write(os, h.getFilterDescription(), 80);
        for (LeadHeader h : leadHeaders) EdfText.write(os, Integer.toString(h.getSampleCount()), 8);
        for (LeadHeader h : leadHeaders) EdfText.write(os, "", 32);
    }
}
