package lanlavik.api;

/**
 * Options of a {@link Renderer}, as returned by getOptions; the contract names no members.
 */
public interface Options {
}
