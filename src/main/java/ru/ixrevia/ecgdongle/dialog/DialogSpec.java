/*
 * Immutable message, title and checkbox label shared by dialog requests; a null checkbox label
 * makes the presenters hide the checkbox.
 */
package ru.ixrevia.ecgdongle.dialog;

public abstract class DialogSpec {
    public final CharSequence message;
    public final String title;
    public final String checkboxLabel;

    public DialogSpec(CharSequence message, String title, String checkboxLabel) {
        this.message = message;
        this.title = title;
        this.checkboxLabel = checkboxLabel;
    }
}
