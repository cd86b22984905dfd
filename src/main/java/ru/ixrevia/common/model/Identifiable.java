package ru.ixrevia.common.model;

/**
 * Object identified by a string id
 */
public interface Identifiable {
    public String getId();
}
