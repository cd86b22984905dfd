/*
 * Lists four answers to a file conflict: yes, yes and remember, no, or cancelled.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

public enum FileConflictChoice {
    Yes,
    YesAndRemember,
    No,
    Cancelled
}
