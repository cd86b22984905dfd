/*
 * Joins the send and receive sides into one channel type, and holds the shared defaults that
 * createChannel uses for the default buffered capacity.
 */
package app.channels;

import kotlinx.coroutines.internal.SystemPropsKt;

public interface Channel extends SendChannel, ReceiveChannel {

    ChannelDefaults defaults = ChannelDefaults.INSTANCE;

    /** Holds the default buffer size of buffered channels. */
    final class ChannelDefaults {

        static final ChannelDefaults INSTANCE = new ChannelDefaults();

        private ChannelDefaults() {
        }

        /**
         * Read once, when the class loads, from a system property. It falls back to 64 when unset
         * and is bounded to 1 through Integer.MAX_VALUE - 1.
         */
        private static final int defaultBuffer =
                SystemPropsKt.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64, 1, Integer.MAX_VALUE - 1);

        public int getDefaultBuffer() {
            return defaultBuffer;
        }
    }
}
