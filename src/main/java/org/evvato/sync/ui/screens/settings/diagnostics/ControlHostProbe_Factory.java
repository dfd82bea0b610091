/*
 * Creates ControlHostProbe objects, which need no dependencies. One factory instance is shared
 * through a lazily initialized holder class, yet each get() still builds a new probe.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import dagger.internal.Factory;

public final class ControlHostProbe_Factory implements Factory<ControlHostProbe> {
  @Override
  public ControlHostProbe get() {
    return newInstance();
  }

  public static ControlHostProbe_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ControlHostProbe newInstance() {
    return new ControlHostProbe();
  }

  private static final class InstanceHolder {
    private static final ControlHostProbe_Factory INSTANCE = new ControlHostProbe_Factory();
  }
}
