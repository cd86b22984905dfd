/*
 * Four named options, EMPTY_SEPARATORS, EMPTY_QUOTES, BOTH and NEITHER, with no behaviour of their
 * own.
 */
package app.text.quoting;

public enum EmptyFieldMode
{
    EMPTY_SEPARATORS,
    EMPTY_QUOTES,
    BOTH,
    NEITHER
}
