/*
 * HTTP methods; verb() upper-cases the constant name, so Get yields "GET".
 */
package app.request;

public enum HttpMethod {
    Get,
    Post,
    Put,
    Delete;

    public String verb() {
        return name().toUpperCase();
    }
}
