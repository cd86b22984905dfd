package lanlavik.api;

/**
 * One frame of a {@link Renderer}, as returned by getFrame; the contract names no members.
 */
public interface Frame {
}
