/*
 * Builds SignedPreKeyRotationWorker objects from two kinds of input: the Context and
 * WorkerParameters, which are known only at run time, and a KeyGenerator and SyncApi taken from
 * injected providers. It does not implement Factory because get needs those two run-time
 * arguments. The assisted factory implementation calls get once for each worker.
 */
package org.evvato.sync.crypto.signal;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import org.evvato.sync.network.api.SyncApi;

public final class SignedPreKeyRotationWorker_Factory {
  private final Provider<KeyGenerator> keyGeneratorProvider;

  private final Provider<SyncApi> apiProvider;

  public SignedPreKeyRotationWorker_Factory(Provider<KeyGenerator> keyGeneratorProvider,
      Provider<SyncApi> apiProvider) {
    this.keyGeneratorProvider = keyGeneratorProvider;
    this.apiProvider = apiProvider;
  }

  public SignedPreKeyRotationWorker get(Context context, WorkerParameters workerParams) {
    // Both providers are asked again for every worker built.
    return newInstance(context, workerParams, keyGeneratorProvider.get(), apiProvider.get());
  }

  public static SignedPreKeyRotationWorker_Factory create(
      Provider<KeyGenerator> keyGeneratorProvider, Provider<SyncApi> apiProvider) {
    return new SignedPreKeyRotationWorker_Factory(keyGeneratorProvider, apiProvider);
  }

  public static SignedPreKeyRotationWorker newInstance(Context context,
      WorkerParameters workerParams, KeyGenerator keyGenerator, SyncApi api) {
    return new SignedPreKeyRotationWorker(context, workerParams, keyGenerator, api);
  }
}
