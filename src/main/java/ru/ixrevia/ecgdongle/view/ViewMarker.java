/*
 * An abstract class with no members, so it can be subclassed but not created directly.
 */
package ru.ixrevia.ecgdongle.view;

public abstract class ViewMarker {

}
