/*
 * Combines injected providers with the per-run arguments needed for WsWatchdogWorker. The assisted
 * factory implementation calls get with the Context and WorkerParameters. get resolves WsManager
 * and AuthRepository and passes all four to newInstance, which calls the constructor.
 */
package org.evvato.sync.network.ws;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import org.evvato.sync.data.repository.AuthRepository;

public final class WsWatchdogWorker_Factory {
  private final Provider<WsManager> wsManagerProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public WsWatchdogWorker_Factory(Provider<WsManager> wsManagerProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.wsManagerProvider = wsManagerProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  /**
   * This is not a Factory<T>, because the Context and WorkerParameters exist only when a worker is
   * created. Both providers are resolved on every call.
   */
  public WsWatchdogWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, wsManagerProvider.get(), authRepositoryProvider.get());
  }

  public static WsWatchdogWorker_Factory create(Provider<WsManager> wsManagerProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new WsWatchdogWorker_Factory(wsManagerProvider, authRepositoryProvider);
  }

  public static WsWatchdogWorker newInstance(Context appContext, WorkerParameters workerParams,
      WsManager wsManager, AuthRepository authRepository) {
    return new WsWatchdogWorker(appContext, workerParams, wsManager, authRepository);
  }
}
