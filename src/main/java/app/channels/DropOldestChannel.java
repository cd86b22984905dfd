/*
 * An ArrayChannel of capacity one that replaces the held element on overflow. An offer therefore
 * never fails for being full, and a poll returns only the latest element.
 */
package app.channels;

import app.func.Function1;

/**
 * Conflated channel: keeps only the latest element; an element that is replaced before a receiver
 * takes it goes to onUndeliveredElement.
 */
public class DropOldestChannel extends ArrayChannel {

    public DropOldestChannel(Function1 onUndeliveredElement) {
        super(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
    }
}
