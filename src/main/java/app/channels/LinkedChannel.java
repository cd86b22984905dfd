/*
 * Channel that createChannel builds for capacity 0 with SUSPEND. It only forwards the handler and
 * answers true to both drop checks.
 */
package app.channels;

import app.func.Function1;

public class LinkedChannel extends AbstractChannel {

    public LinkedChannel(Function1 onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected final boolean shouldDropOldest() {
        return true;
    }

    @Override
    protected final boolean shouldDropLatest() {
        return true;
    }
}
