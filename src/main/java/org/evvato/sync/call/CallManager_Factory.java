/*
 * Creates CallManager objects from eight providers. get() resolves seven of them at once. It wraps
 * the MessagePipeline provider in DoubleCheck.lazy, so the pipeline is built only when the
 * CallManager first asks for it, and that first result is then reused by this CallManager. As a
 * result, a CallManager can be built without building a MessagePipeline first. The
 * CallSessionController and CallSignalingAdapter come from their own providers, so whether they
 * are shared with other users depends on their bindings' scope.
 */
package org.evvato.sync.call;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.network.api.SyncApi;
import org.evvato.sync.network.ws.WsManager;
import org.evvato.sync.telemetry.NetworkObserver;

public final class CallManager_Factory implements Factory<CallManager> {
  private final Provider<Context> appContextProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<SyncApi> apiProvider;

  /**
   * The controller is resolved when a CallManager is built. The CallSignalingAdapter factory also
   * asks for a CallSessionController, so both hold the same one only if that binding is scoped.
   */
  private final Provider<CallSessionController> controllerProvider;

  private final Provider<CallSignalingAdapter> signalingAdapterProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<NetworkObserver> networkObserverProvider;

  public CallManager_Factory(Provider<Context> appContextProvider,
      Provider<WsManager> wsManagerProvider, Provider<SyncApi> apiProvider,
      Provider<CallSessionController> controllerProvider,
      Provider<CallSignalingAdapter> signalingAdapterProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<NetworkObserver> networkObserverProvider) {
    this.appContextProvider = appContextProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.apiProvider = apiProvider;
    this.controllerProvider = controllerProvider;
    this.signalingAdapterProvider = signalingAdapterProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.networkObserverProvider = networkObserverProvider;
  }

  /**
   * Each call makes a new DoubleCheck holder. Two CallManager instances therefore share a
   * MessagePipeline only if the underlying provider itself returns the same object.
   */
  @Override
  public CallManager get() {
    return newInstance(appContextProvider.get(), wsManagerProvider.get(), apiProvider.get(), controllerProvider.get(), signalingAdapterProvider.get(), DoubleCheck.lazy(messagePipelineProvider), contactRepositoryProvider.get(), networkObserverProvider.get());
  }

  public static CallManager_Factory create(Provider<Context> appContextProvider,
      Provider<WsManager> wsManagerProvider, Provider<SyncApi> apiProvider,
      Provider<CallSessionController> controllerProvider,
      Provider<CallSignalingAdapter> signalingAdapterProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<NetworkObserver> networkObserverProvider) {
    return new CallManager_Factory(appContextProvider, wsManagerProvider, apiProvider, controllerProvider, signalingAdapterProvider, messagePipelineProvider, contactRepositoryProvider, networkObserverProvider);
  }

  /**
   * Takes resolved values plus a Lazy, so code that calls this outside Dagger must supply its own
   * Lazy for messagePipeline. Argument order has to match the CallManager constructor.
   */
  public static CallManager newInstance(Context appContext, WsManager wsManager, SyncApi api,
      CallSessionController controller, CallSignalingAdapter signalingAdapter,
      Lazy<MessagePipeline> messagePipeline, ContactRepository contactRepository,
      NetworkObserver networkObserver) {
    return new CallManager(appContext, wsManager, api, controller, signalingAdapter, messagePipeline, contactRepository, networkObserver);
  }
}
