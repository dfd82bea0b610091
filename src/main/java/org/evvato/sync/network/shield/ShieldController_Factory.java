/*
 * Supplies ShieldController instances, which need no dependencies. One shared factory serves every
 * caller, and each get() constructs a fresh controller.
 */
package org.evvato.sync.network.shield;

import dagger.internal.Factory;

public final class ShieldController_Factory implements Factory<ShieldController> {
  @Override
  public ShieldController get() {
    return newInstance();
  }

  public static ShieldController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ShieldController newInstance() {
    return new ShieldController();
  }

  /**
   * The holder class is initialized only when create() first reads INSTANCE, so the JVM builds the
   * factory lazily and exactly once.
   */
  private static final class InstanceHolder {
    private static final ShieldController_Factory INSTANCE = new ShieldController_Factory();
  }
}
