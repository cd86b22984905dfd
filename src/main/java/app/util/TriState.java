/*
 * Three-valued answer: yes, no, or not known.
 */
package app.util;

public enum TriState {
    Yes,
    No,
    Unknown
}
