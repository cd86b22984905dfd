/*
 * Storage entity holding start and end times as longs, plus a shared date pattern; it reports no
 * category.
 */
package ru.ixrevia.common.model;

import app.storage.StorageEntity;

import java.text.SimpleDateFormat;

public class TimeSpan implements StorageEntity {
    long startTime;
    private long endTime;

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm, dd MMMM yy");

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Always returns null.
     */
    public Category getCategory() { return null; }
}
