/*
 * Callback that receives a TransportFilter through its single accept method.
 */
package ru.ixrevia.ecgdongle.model;

import ru.ixrevia.transport.filter.TransportFilter;

public interface FilterCallback {

    public void accept(TransportFilter filter);
}
