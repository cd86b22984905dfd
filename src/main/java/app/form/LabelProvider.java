/*
 * Lets an enum constant supply the text shown for it in lists.
 */
package app.form;

public interface LabelProvider {
    String getLabel();
}
