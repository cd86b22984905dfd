/*
 * Forwards named events with their property maps to one replaceable MapEventSink and drops them
 * while none is set; the sink is read under the lock but called outside it.
 */
package ru.ixrevia.transport.services;

import java.util.Map;

public class EventDispatcher {
    private MapEventSink sink;

    public void dispatch(String event, Map props) {
        MapEventSink mapEventSink;
        synchronized (this) {
            mapEventSink = this.sink;
        }
        if (mapEventSink != null) {
            mapEventSink.onEvent(event, props);
        }
    }

    public synchronized void setSink(MapEventSink sink) {
        this.sink = sink;
    }
}
