/*
 * Sending side of a channel: offer an element, or close it with a cause.
 */
package app.channels;

public interface SendChannel {
    Object offer(Object element);

    boolean close(Throwable cause);
}
