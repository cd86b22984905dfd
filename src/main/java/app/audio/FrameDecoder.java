/*
 * Turns recorded audio into decoded frames: nextFrame takes a frame from the channel's pool, fills
 * buffer through AudioReader, and has NativeDecoder write into the frame's sample row. Samples the
 * decoder leaves over are moved to the front of the buffer and kept for the next read. Calls on
 * one instance must therefore stay in sequence. close releases the recorder.
 */
package app.audio;

import ru.ixrevia.serdechko.NativeDecoder;
import ru.ixrevia.serdechkotransport.ElectrodePosition;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;
import ru.ixrevia.serdechkotransport.exception.SerdechkoReplyFailedException;
import ru.ixrevia.transport.filter.FilterInfo;

public class FrameDecoder {
    private final NativeDecoder native_decoder;
    private final AudioReader reader;
    private final FrameChannel channel;
    private final FilterInfo filterInfo;
    final short[] buffer;
    private final int frameSize;
    private int leftoverCount = 0;
    private int frameIndex = 0;
    public FrameDecoder(FrameChannel channel, SerdechkoStartConfig.ConnectionSettings settings) {
        ElectrodePosition place = settings.placement;
        this.channel = channel;
        reader = new AudioReader();
        native_decoder = new NativeDecoder(
                reader.getSampleRate(),
                1000,
                place.isContact(), place.isChestPlacement(),
                settings.filtered);
        filterInfo = native_decoder.getFilterInfo();
        // The decoder sets the buffer length for this channel's id, and each readFully fills the
        // buffer from leftoverCount up to its end.
        frameSize = native_decoder.sourceBufferSize(channel.getChannelId());
        buffer = new short[frameSize];
    }

    private void decodeInto(PooledFrame frame) throws SerdechkoReplyFailedException {
        // Taken before the blocking read, so the base time marks when reading began rather than
        // when decoding ended.
        long time = System.currentTimeMillis();
        reader.readFully(buffer, leftoverCount);
        leftoverCount = native_decoder.decode(buffer, frame.takeSamples());
        if (leftoverCount > 0) {
            // Example: with a buffer of 1000 and 120 left over, indexes 880 to 999 are copied down
            // to 0 to 119, and the next readFully resumes at 120.
            System.arraycopy(buffer, buffer.length - leftoverCount, buffer, 0, leftoverCount);
        }
        frame.setChunkNum(frameIndex++);
        frame.setBaseTime(time);
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public PooledFrame nextFrame() throws SerdechkoReplyFailedException {
        PooledFrame frame = (PooledFrame) channel.acquire(true);
        frame.reset2();
        decodeInto(frame);
        return frame;
    }
    public void close() {
        reader.release();
    }
}
