/*
 * Implements the worker factory interface by forwarding each create call to a
 * SignedPreKeyRotationWorker_Factory, which adds the injected dependencies to the run-time Context
 * and WorkerParameters. Both static methods wrap one new instance in an InstanceFactory, so the
 * injection graph hands out that single wrapper object. The two methods differ only in the
 * Provider type they declare.
 */
package org.evvato.sync.crypto.signal;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class SignedPreKeyRotationWorker_AssistedFactory_Impl implements SignedPreKeyRotationWorker_AssistedFactory {
  private final SignedPreKeyRotationWorker_Factory delegateFactory;

  SignedPreKeyRotationWorker_AssistedFactory_Impl(SignedPreKeyRotationWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SignedPreKeyRotationWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  public static Provider<SignedPreKeyRotationWorker_AssistedFactory> create(
      SignedPreKeyRotationWorker_Factory delegateFactory) {
    return InstanceFactory.create(new SignedPreKeyRotationWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<SignedPreKeyRotationWorker_AssistedFactory> createFactoryProvider(
      SignedPreKeyRotationWorker_Factory delegateFactory) {
    return InstanceFactory.create(new SignedPreKeyRotationWorker_AssistedFactory_Impl(delegateFactory));
  }
}
