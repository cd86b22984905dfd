/*
 * Callback that applies changes to a given object.
 */
package ru.ixrevia.common.db2;

public interface Updatable {
    void update(Object object);
}
