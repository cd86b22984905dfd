/*
 * Receiver of a named event with a map of parameters, fed by EventDispatcher.
 */
package ru.ixrevia.transport.services;

import java.util.Map;

public interface MapEventSink {
    void onEvent(String event, Map params);
}
