/*
 * Creates CallSessionController objects from an application Context, a lazily resolved
 * MessagePipeline and a NetworkObserver. As in the CallManager factory, the MessagePipeline
 * provider is wrapped in DoubleCheck.lazy. The pipeline is therefore built on first use inside the
 * controller, not when the controller is created, while the Context and NetworkObserver are
 * resolved immediately.
 */
package org.evvato.sync.call;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.telemetry.NetworkObserver;

public final class CallSessionController_Factory implements Factory<CallSessionController> {
  private final Provider<Context> appContextProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<NetworkObserver> networkObserverProvider;

  public CallSessionController_Factory(Provider<Context> appContextProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<NetworkObserver> networkObserverProvider) {
    this.appContextProvider = appContextProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.networkObserverProvider = networkObserverProvider;
  }

  /**
   * Builds a new controller and a new lazy holder on every call. Sharing across calls depends on
   * the scope of this binding.
   */
  @Override
  public CallSessionController get() {
    return newInstance(appContextProvider.get(), DoubleCheck.lazy(messagePipelineProvider), networkObserverProvider.get());
  }

  public static CallSessionController_Factory create(Provider<Context> appContextProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<NetworkObserver> networkObserverProvider) {
    return new CallSessionController_Factory(appContextProvider, messagePipelineProvider, networkObserverProvider);
  }

  public static CallSessionController newInstance(Context appContext,
      Lazy<MessagePipeline> messagePipeline, NetworkObserver networkObserver) {
    return new CallSessionController(appContext, messagePipeline, networkObserver);
  }
}
