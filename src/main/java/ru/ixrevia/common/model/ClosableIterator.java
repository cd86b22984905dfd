package ru.ixrevia.common.model;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Iterator that can be closed to release its resources
 */
public interface ClosableIterator extends Iterator, Closeable {
}
