package app.inject;

/**
 * Provider of a bound instance for the generated app.di factories (as dagger.internal.Factory, a
 * javax.inject.Provider).
 */
public interface Provider<T> extends javax.inject.Provider<T> {
}
