/*
 * An empty abstract class in this package, with no members of its own.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

public abstract class ExportBase {}
