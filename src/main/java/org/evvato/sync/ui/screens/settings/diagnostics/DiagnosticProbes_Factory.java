/*
 * Creates DiagnosticProbes objects, which need no dependencies. One factory instance is shared
 * through a lazily initialized holder class, yet each get() still builds a new object.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import dagger.internal.Factory;

public final class DiagnosticProbes_Factory implements Factory<DiagnosticProbes> {
  @Override
  public DiagnosticProbes get() {
    return newInstance();
  }

  public static DiagnosticProbes_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DiagnosticProbes newInstance() {
    return new DiagnosticProbes();
  }

  private static final class InstanceHolder {
    private static final DiagnosticProbes_Factory INSTANCE = new DiagnosticProbes_Factory();
  }
}
