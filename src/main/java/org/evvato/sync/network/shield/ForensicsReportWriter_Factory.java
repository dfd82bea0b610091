/*
 * Supplies ForensicsReportWriter instances to Dagger by pulling an Android Context from the
 * injected provider and passing it to the constructor. Nothing here caches a writer, so each get()
 * call builds a new one.
 */
package org.evvato.sync.network.shield;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForensicsReportWriter_Factory implements Factory<ForensicsReportWriter> {
  private final Provider<Context> contextProvider;

  public ForensicsReportWriter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ForensicsReportWriter get() {
    return newInstance(contextProvider.get());
  }

  public static ForensicsReportWriter_Factory create(Provider<Context> contextProvider) {
    return new ForensicsReportWriter_Factory(contextProvider);
  }

  public static ForensicsReportWriter newInstance(Context context) {
    return new ForensicsReportWriter(context);
  }
}
