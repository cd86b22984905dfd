package app.channels;

/**
 * Strategy used by {@link ChannelsKt#createChannel} when the channel reaches its capacity.
 */
public enum BufferOverflow {
    /**
     * SUSPEND is what createChannel$default uses when bit 2 of mask is set.
     */
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
