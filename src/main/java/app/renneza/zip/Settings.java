package app.renneza.zip;

import app.ui3.BuildFlags;

/**
 * Which diagnostic entries a record zip gets besides samples, header and analysis: both follow the
 * build's log-sharing flag.
 */
final class Settings {
    private Settings() {
    }

    static boolean writesChunkNumbers() {
        return BuildFlags.shareLog;
    }

    static boolean writesLog() {
        return BuildFlags.shareLog;
    }
}
