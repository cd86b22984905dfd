/*
 * Describes one data file of a research as an ORMLite row with its path, channel, start time,
 * temporary flag and foreign Research. The extension of the path decides how the file is handled
 * on disk: a .hea header stands for its whole folder and a .zip for itself alone. Any other
 * extension is ignored by both deletion and media scanning.
 */
package ru.ixrevia.common.model;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import io.StreamUtils;
import ru.ixrevia.common.db2.DbEntity;

/**
 * Запись о файле данных исследования: путь, канал и время начала.
 */
@DatabaseTable(tableName = "LanlavikFile")
public class LanlavikFile extends DbEntity {

    @DatabaseField String path;
    @DatabaseField int channel;
    @DatabaseField long startTime;
    @DatabaseField(foreign = true) Research research;

    @DatabaseField
    boolean isTemporary;

    public LanlavikFile() {}

    @Override
    public boolean needsRefresh() {
        return path == null;
    }

    public void deleteFromDisk() {
        File file = new File(path);
        // A path without a dot gives lastIndexOf -1, so the whole path is compared and matches
        // neither branch. For "hea" the parent folder and everything in it are removed, while for
        // "zip" only this file is removed.
        String ext = path.substring(path.lastIndexOf(".") + 1);
        if ("hea".equals(ext)) {
            StreamUtils.deleteRecursive(file.getParentFile());
        } else if ("zip".equals(ext)) {
            file.delete();
        }
    }

    public File getFile() {
        return path == null ? null : new File(path);
    }

    public String getPath() {
        return path;
    }

    public void scanMedia(Context context) {
        // The choice of paths follows deleteFromDisk: every entry in the header's folder for
        // "hea", the single path for "zip", and no scan otherwise.
        String ext = path.substring(path.lastIndexOf(".") + 1);
        String[] paths;
        if ("hea".equals(ext)) {
            File headerFile = new File(path);
            File[] filenames = headerFile.getParentFile().listFiles();
            paths = new String[filenames.length];
            for (int i = 0; i < filenames.length; i++) {
                paths[i] = filenames[i].getAbsolutePath();
            }
        } else if ("zip".equals(ext)) {
            paths = new String[]{path};
        } else {
            return;
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setRecordId(int recordId) {
        this.id = recordId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setResearch(Research research) {
        this.research = research;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTemporary(boolean isTemporary) {
        this.isTemporary = isTemporary;
    }

    public LanlavikFile(String path, int channel) {
        this.path = path;
        // The start time is stamped from the clock, and the research link and id stay unset until
        // setResearch, setRecordId or storage fills them.
        this.startTime = System.currentTimeMillis();
        this.channel = channel;
    }
}
