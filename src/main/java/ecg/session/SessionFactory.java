/*
 * Creates a chunk view for a given index and preset array.
 */
package ecg.session;

import dongle.ecg.ChunkView;

public interface SessionFactory {
    ChunkView createSession(int index, int[] galleryPagePresets);
}
