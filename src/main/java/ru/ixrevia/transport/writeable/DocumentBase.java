/*
 * Declares an empty abstract class with no fields or methods.
 */
package ru.ixrevia.transport.writeable;

public abstract class DocumentBase {

}
