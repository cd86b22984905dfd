/*
 * Fixed switches read by the record writers; both always answer true, so the extra entries are
 * always written.
 */
package app.renneza.zip;

/**
 * Which diagnostic entries a record zip gets besides samples, header and analysis: the chunk
 * numbers and the app's log are written with every record.
 */
final class Settings {
    private Settings() {
    }

    static boolean writesChunkNumbers() {
        return true;
    }

    static boolean writesLog() {
        return true;
    }
}
