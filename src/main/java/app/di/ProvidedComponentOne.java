/*
 * Provider for ComponentModule.componentOne(). create() hands out one shared instance, and each
 * get() asks the module again and rejects a null result.
 */
package app.di;

import app.inject.Preconditions;
import app.inject.Provider;

/**
 * Provider for {@link ComponentModule#componentOne()}.
 */
public final class ProvidedComponentOne implements Provider {
  /**
   * Loaded on the first create() call, which builds the single instance lazily without explicit
   * locking.
   */
  private static final class InstanceHolder {
    private static final ProvidedComponentOne INSTANCE = new ProvidedComponentOne();
  }

  @Override
  public Component get() {
    return provideComponentOne();
  }

  public static ProvidedComponentOne create() {
    return InstanceHolder.INSTANCE;
  }

  public static Component provideComponentOne() {
    return Preconditions.checkNotNull(ComponentModule.componentOne(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
