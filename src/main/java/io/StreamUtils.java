/*
 * A final Utility subclass that cannot be instantiated and declares no members of its own.
 */
package io;

public final class StreamUtils extends Utility {
    private StreamUtils() {
    }
}
