package ru.ixrevia.ecgdongle.view;

/**
 * Empty abstract type that declares no state and no operations.
 */
public abstract class ViewOption {
}
