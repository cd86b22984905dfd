/*
 * Maps a short string id to a sample format and creates the matching stream encoder and reader. A
 * header can therefore store the id, and a reader can rebuild the codec from it.
 */
package app.renneza.zip;

import java.io.InputStream;
import java.io.OutputStream;

import renneza.StreamIntEncoder;
import renneza.StreamIntReader;

/**
 * Sample format of the recording files in a research zip; app.ui3.BuildFlags.format names the one
 * this build writes. The id is what the record header stores.
 */
public enum ZipFormat {
    /** 16-bit samples. */
    Format16("16");

    private final String id;

    ZipFormat(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Null for an unknown id.
     */
    public static ZipFormat fromId(String id) {
        for (ZipFormat format : values()) {
            // equals(null) is false, so a null id falls through to the null result.
            if (format.id.equals(id)) {
                return format;
            }
        }
        return null;
    }

    public IntStreamEncoder createEncoder(OutputStream out) {
        return new StreamIntEncoder(out);
    }

    public IntStreamReader createReader(InputStream in) {
        return new StreamIntReader(in);
    }
}
