/*
 * Adapts the decoder's frequency array to a FilterInfo.
 */
package ru.ixrevia.serdechkotransport;

import ru.ixrevia.transport.filter.FilterInfo;

/**
 * Filters reported by the native decoder: three frequencies in Hz, high-pass, low-pass and mains
 * rejection, 0 for a filter that is off.
 */
public class CustomFilterInfo extends FilterInfo {
    public CustomFilterInfo(double[] frequencies) {
        // Entries after index 2 are ignored; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        super(frequencies[0], frequencies[1], frequencies[2], false);
    }
}
