/*
 * Abstract base holding no state or behavior, only a no-argument constructor.
 */
package ru.ixrevia.ecgdongle.view;

public abstract class ContentStateBase {
    public ContentStateBase() {
    }
}
