/*
 * Creates IntChunks for the session's device. Each is numbered and given a start time based on
 * lead 0's session timestamp, read once at construction.
 */
package ecg.session;

import app.ecg.RecordingSession;
import dongle.ecg.IntChunk;

public class DefaultSessionFactory implements SessionFactory {
    final RecordingSession session;
    final int[] leadIndices;
    private final int bufferPeriod;
    private final long startTime;
    public DefaultSessionFactory(RecordingSession sessionDb, int[] leadIndices) {
        session = sessionDb;
        this.leadIndices = leadIndices;
        startTime = session.getTimestamp(0);
        bufferPeriod = session.getDeviceSpec().getPeriod();
    }

    @Override
    public IntChunk createSession(int index, int[] galleryPagePresets) {
        IntChunk chunk = new IntChunk(session.getDeviceSpec(), null);
        chunk.setChunkNum(index);
        chunk.setTarget(session);
        // Chunk 1 starts at startTime, e.g. period 2000 and index 4 add 6.
        chunk.setBaseTime(startTime + bufferPeriod * (index -1) / 1000);
        return chunk;
    }
}
