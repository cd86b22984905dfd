package dongle.api;

/**
 * A pooled chunk handed out as a Receiver: held with acquire, given back with release.
 */
public interface ManagedChunk extends Receiver {
}
