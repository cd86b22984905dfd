/*
 * A pooled FloatChunk whose takeSamples clears the converted flag and hands out its first float
 * row for direct writing.
 */
package app.audio;

import app.util.ObjectPool;
import dongle.ecg.FloatChunk;
import ru.ixrevia.serdechkotransport.EcgDongleConfig;

public class PooledFrame extends FloatChunk {
    public PooledFrame(EcgDongleConfig dongleConfig, ObjectPool pool) {
        super(dongleConfig, pool);
    }
    public float[] takeSamples() {
        converted = false;
        return floatData[0];
    }
}
