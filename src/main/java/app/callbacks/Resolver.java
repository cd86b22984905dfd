/*
 * Resolver maps a request, which exposes a single value, to a result object.
 */
package app.callbacks;

public interface Resolver {
    Object resolve(Request request);
    interface Request { Object value(); }
}
