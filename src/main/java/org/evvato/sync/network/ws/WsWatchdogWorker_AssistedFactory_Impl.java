/*
 * Implements the worker assisted factory by forwarding the runtime Context and WorkerParameters to
 * WsWatchdogWorker_Factory, which adds the injected dependencies. Each static method wraps one new
 * instance in an InstanceFactory, returned as either a javax or a dagger.internal Provider.
 */
package org.evvato.sync.network.ws;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WsWatchdogWorker_AssistedFactory_Impl implements WsWatchdogWorker_AssistedFactory {
  private final WsWatchdogWorker_Factory delegateFactory;

  WsWatchdogWorker_AssistedFactory_Impl(WsWatchdogWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WsWatchdogWorker create(Context appContext, WorkerParameters workerParams) {
    // The delegate also resolves WsManager and AuthRepository, so each call builds a new worker.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<WsWatchdogWorker_AssistedFactory> create(
      WsWatchdogWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WsWatchdogWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WsWatchdogWorker_AssistedFactory> createFactoryProvider(
      WsWatchdogWorker_Factory delegateFactory) {
    return InstanceFactory.create(new WsWatchdogWorker_AssistedFactory_Impl(delegateFactory));
  }
}
