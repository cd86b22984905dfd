package app.storage;

/**
 * Marker for model objects that are kept in the app's local store.
 */
public interface StorageEntity {
}
