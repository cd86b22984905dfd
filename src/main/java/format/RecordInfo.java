/*
 * Turns a recording start instant and a device name into the EDF header's recording
 * identification, start date and start time fields, all read in the device's default time zone.
 */
package format;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

/**
 * When and with what a recording was made: the EDF+ local recording identification
 * "Startdate dd-MMM-yyyy admincode technician equipment" and the start date and time fields.
 */
public class RecordInfo {
    /**
     * Epoch milliseconds; the default 0 is the epoch itself.
     */
    private long startTime;
    private String deviceName;

    public void setStartTime(long startTimeMillis) {
        this.startTime = startTimeMillis;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getStartTime() {
        return startTime;
    }

    LocalDateTime getStart() {
        // All three header fields go through this method, so they use the same zone and the same
        // conversion.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault());
    }

    String getRecordingField() {
        // Admincode and technician are always X, and a missing or blank device name also gives X.
        return "Startdate " + SourceInfo.date(getStart().toLocalDate()) + " X X " + EdfText.word(deviceName);
    }

    /**
     * dd.mm.yy as the EDF header wants it.
     */
    String getStartDateField() {
        LocalDateTime t = getStart();
        // The year keeps only its last two digits (year % 100), so the century is not written.
        return String.format(Locale.US, "%02d.%02d.%02d", t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100);
    }

    /**
     * hh.mm.ss as the EDF header wants it.
     */
    String getStartTimeField() {
        LocalDateTime t = getStart();
        return String.format(Locale.US, "%02d.%02d.%02d", t.getHour(), t.getMinute(), t.getSecond());
    }
}
