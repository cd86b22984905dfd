/*
 * Pools PooledFrame objects, passing the config's rate to ObjectPool and keeping the same value as
 * the channel id. A frame handed back goes into the pool only when its sample count equals that
 * id; otherwise this pool does not keep it.
 */
package app.audio;

import app.util.ObjectPool;
import ru.ixrevia.serdechkotransport.EcgDongleConfig;

public class FrameChannel extends ObjectPool {
    final int channelId;
    private final EcgDongleConfig transport;

    public FrameChannel(EcgDongleConfig transport) {
        super(transport.getRate());
        channelId = transport.getRate();
        this.transport = transport;
    }

    @Override
    public void recycle(Object o) {
        acceptIfMatching((PooledFrame) o);
    }

    @Override
    protected PooledFrame create() {
        return new PooledFrame(transport, this);
    }

    public int getChannelId() {
        return channelId;
    }

    public void acceptIfMatching(PooledFrame chunk) {
        if (chunk.getSampleCount() == channelId) {
            super.recycle(chunk);
        }
    }
}
