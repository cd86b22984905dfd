/*
 * Maps a capacity code and an overflow strategy to a concrete channel class, and a second entry
 * point fills in defaults from a bit mask. The special capacities are 0, -1, -2 and
 * Integer.MAX_VALUE; every other value, negative ones included, reaches the default branch.
 */
package app.channels;

import app.func.Function1;

/**
 * Channel factory helpers.
 */
public abstract class ChannelsKt {

    /**
     * Creates a {@link Channel} of a given capacity and overflow behaviour.
     */
    public static final Channel createChannel(
            int capacity,
            BufferOverflow onOverflow,
            Function1 onUndeliveredElement
    ) {
        AbstractChannel result;
        // For example, createChannel(0, DROP_LATEST, h) gives an ArrayChannel of capacity 1, while
        // createChannel(0, SUSPEND, h) gives a LinkedChannel.
        switch (capacity) {
            case 0:
                if (onOverflow == BufferOverflow.SUSPEND) {
                    result = new LinkedChannel(onUndeliveredElement);
                } else {
                    result = new ArrayChannel(1, onOverflow, onUndeliveredElement);
                }
                break;
            case Integer.MAX_VALUE:
                result = new ConflatedChannel(onUndeliveredElement);
                break;
            case -1:
                // Capacity -1 accepts only SUSPEND; any other strategy throws before a channel is
                // built.
                if (onOverflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException(
                            "CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }
                result = new DropOldestChannel(onUndeliveredElement);
                break;
            case -2:
                // default buffered capacity
                capacity = onOverflow == BufferOverflow.SUSPEND
                        ? Channel.defaults.getDefaultBuffer()
                        : 1;
                // With SUSPEND the buffer is the configured default (64 unless the property sets
                // it). With any other strategy it is 1, so -2 with DROP_OLDEST gives
                // ArrayChannel(1, DROP_OLDEST, h).
                result = new ArrayChannel(capacity, onOverflow, onUndeliveredElement);
                break;
            default:
                // This branch returns directly instead of going through result. Capacity 1 with
                // DROP_OLDEST is the only case here that does not become an ArrayChannel.
                if (capacity == 1 && onOverflow == BufferOverflow.DROP_OLDEST) {
                    return new DropOldestChannel(onUndeliveredElement);
                }
                return new ArrayChannel(capacity, onOverflow, onUndeliveredElement);
        }
        return result;
    }

    // Uses the default for every argument whose bit is set in mask.
    public static Channel createChannel$default(
            int capacity,
            BufferOverflow onOverflow,
            Function1 onUndeliveredElement,
            int mask,
            Object unused
    ) {
        // Example: mask 7 always gives createChannel(0, SUSPEND, null), which is a LinkedChannel;
        // mask 2 keeps the capacity and handler but forces SUSPEND. The last argument is ignored.
        return createChannel(
                (mask & 1) != 0 ? 0 : capacity,
                (mask & 2) != 0 ? BufferOverflow.SUSPEND : onOverflow,
                (mask & 4) != 0 ? null : onUndeliveredElement);
    }
}
