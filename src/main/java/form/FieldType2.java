/*
 * Lists the kinds of value a profile form field can hold.
 */
package form;

/**
 * Value type of a profile form field; ProfileFormView picks its validation by it.
 */
public enum FieldType2 {
    String,
    Email,
    Other,
    Int,
    Double,
    Bool,
    Spacer
}
