/*
 * Contract for types that expose an integer id, such as the Sex enum.
 */
package ru.ixrevia.common.model;

public interface HasId {
    public int getId();
}
