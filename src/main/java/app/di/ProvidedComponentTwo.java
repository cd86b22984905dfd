/*
 * Provider for ComponentModule.componentTwo(). create() hands out one shared instance, and each
 * get() asks the module again and rejects a null result.
 */
package app.di;

import app.inject.Preconditions;
import app.inject.Provider;

/**
 * Provider for {@link ComponentModule#componentTwo()}.
 */
public final class ProvidedComponentTwo implements Provider {
  /**
   * Loaded on the first create() call, which builds the single instance lazily without explicit
   * locking.
   */
  private static final class InstanceHolder {
    private static final ProvidedComponentTwo INSTANCE = new ProvidedComponentTwo();
  }

  @Override
  public Component get() {
    return provideComponentTwo();
  }

  public static ProvidedComponentTwo create() {
    return InstanceHolder.INSTANCE;
  }

  public static Component provideComponentTwo() {
    return Preconditions.checkNotNull(ComponentModule.componentTwo(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
