/*
 * Opens a record given either as a .hea header file or as a zip holding one, and parses that
 * header into a RecordHeader. Based on the header's layout, open then prepares an array of ZipFile
 * slots. open, reached through getHeader or loadHeader, must run before openAnalysisStream or
 * readSegments, because both rely on those slots and on the parent directory it records.
 * readSegments turns the analysis.json stream into FeatureSummary objects. close releases every
 * opened zip.
 */
package app.renneza.zip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;

import ecg.qrs.FeatureSummary;
import util.StreamUtils;

public class RecordReader {
    final static String TAG = "Renneza_tag";

    protected final String path;
    /**
     * One slot per zip part; null until open has read a header, and for Parallel the slots start
     * empty and only slot 0 is opened later, in openAnalysisStream.
     */
    protected ZipFile[] zipFiles;
    protected RecordHeader header;
    /**
     * Parent directory of path, set by open and used to resolve part files against.
     */
    protected File directory;

    public RecordReader(String path) {
        this.path = path;
    }

    /**
     * Nulls every slot after trying to close it, so hasFile returns false afterwards; close
     * failures are swallowed.
     */
    public void close() {
        if (zipFiles != null) {
            for (int i = 0; i < zipFiles.length; i++) {
                if (zipFiles[i] != null) {
                    try {
                        zipFiles[i].close();
                    } catch (IOException ignore) {}
                }
                zipFiles[i] = null;
            }
        }
    }

    /**
     * Returns null when open has created no slots or the chosen zip has no analysis.json entry;
     * the caller owns the returned stream and must close it.
     */
    InputStream openAnalysisStream() throws IOException {
        InputStream analysisSource = null;
        if (zipFiles == null || zipFiles.length <= 0)
            return analysisSource;

        // Sequential and any other layout fall to default and yield null.
        switch (header.layout) {
            case Joined: {
                final ZipEntry fvEntry = zipFiles[0].getEntry("analysis.json");
                if (fvEntry == null) {
                    break;
                }
                analysisSource = zipFiles[0].getInputStream(fvEntry);
                break;
            }
            case Parallel:
                // Parallel slots start empty, so the first part file is opened here, resolved
                // against the record's directory, and cached in slot 0 for later calls and for
                // close.
                if (zipFiles[0] == null) {
                    File part = new File(directory, header.partFileName(0));
                    zipFiles[0] = new ZipFile(part);
                }
                final ZipEntry fvEntry = zipFiles[0].getEntry("analysis.json");
                if (fvEntry == null) {
                    break;
                }
                analysisSource = zipFiles[0].getInputStream(fvEntry);
                break;

            case Plain:
                File partFile = new File(directory, "analysis.json");
                analysisSource = new FileInputStream(partFile);
                break;

            default:
                break;
        }
        return analysisSource;
    }

    public String getPath() {
        return path;
    }

    /**
     * True once a zip of the record has been opened.
     */
    public boolean hasFile() {
        return zipFiles != null && zipFiles.length > 0 && zipFiles[0] != null;
    }

    public RecordHeader getHeader() {
        // Loads on first call; if parsing fails, header stays null and each later call runs open
        // again.
        if (header == null) {
            loadHeader();
        }
        return header;
    }

    public void loadHeader() {
        // A null path makes this a no-op, so getHeader then returns null.
        if (path != null) {
            open();
        }
    }

    public void open() {
        final File file = new File(path);
        directory = file.getParentFile();
        // The extension is the text after the last dot, e.g. "rec/a.zip" gives "zip"; a path with
        // no dot yields the whole path, which matches neither branch, so header stays null.
        final String ext = path.substring(path.lastIndexOf(".") + 1);
        if ("hea".equals(ext)) {
            try {
                InputStream zis = new FileInputStream(file);
                header = RecordHeader.parse(zis, path);
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("zip".equals(ext)) {
            // Only the first entry ending in .hea is parsed, and it is given the record path
            // rather than the entry name; this zip closes when the try ends, so the code below
            // opens the same path again.
            try (ZipFile zip = new ZipFile(path)) {
                Enumeration<? extends ZipEntry> e = zip.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    if (entry.getName().endsWith(".hea")) {
                        InputStream zis = zip.getInputStream(entry);
                        header = RecordHeader.parse(zis, path);
                        zis.close();
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "open: ", e);
            }
        }
        // Sequential and Joined reopen the record itself as the single zip; if that fails, slot 0
        // stays null and hasFile returns false.
        if (header != null) {
            switch (header.layout) {
                default:
                case Plain:
                    break;
                case Parallel:
                    zipFiles = new ZipFile[header.parts.length];
                    break;
                case Sequential:
                case Joined:
                    zipFiles = new ZipFile[1];
                    try {
                        zipFiles[0] = new ZipFile(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Returns null when there is no analysis stream or when reading or parsing fails; errors are
     * printed, not thrown.
     */
    public FeatureSummary[] readSegments() {
        try {
            InputStream zin = openAnalysisStream();
            if (zin == null) return null;
            String jsonStr = StreamUtils.readString(zin);
            JSONArray JSONsegments = new JSONArray(jsonStr);
            int size = JSONsegments.length();
            // One FeatureSummary per element of the top-level JSON array, in order; an empty array
            // gives a zero-length result, not null.
            FeatureSummary[] segments = new FeatureSummary[size];
            for (int i = 0; i < size; i++) {
                segments[i] = new FeatureSummary(JSONsegments.getJSONObject(i));
            }
            zin.close();
            return segments;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
