package ru.ixrevia.transport.services;

/**
 * Marker interface with no methods.
 */
public interface ServiceMarker {
}
