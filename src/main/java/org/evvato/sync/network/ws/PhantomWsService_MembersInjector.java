/*
 * Fills eleven fields of an already-constructed PhantomWsService instead of passing them to a
 * constructor. The constructor stores one provider per field. injectMembers resolves each provider
 * and writes the result straight into the matching field through a static helper. The helpers are
 * public, so a caller can set one field alone. The fields must be visible from this package, since
 * they are assigned directly.
 */
package org.evvato.sync.network.ws;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.evvato.sync.audio.SoundEffects;
import org.evvato.sync.call.CallManager;
import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.NetworkMonitor;
import org.evvato.sync.network.http.HttpMessenger;
import org.evvato.sync.network.http.MessagingTransportPolicy;

public final class PhantomWsService_MembersInjector implements MembersInjector<PhantomWsService> {
  /**
   * There is one provider per injected field. Providers are stored, not resolved, so construction
   * does no work.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<DeadDropPoller> deadDropPollerProvider;

  private final Provider<SoundEffects> soundEffectsProvider;

  private final Provider<HttpMessenger> httpMessengerProvider;

  private final Provider<MessagingTransportPolicy> transportPolicyProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<CallManager> callManagerProvider;

  /**
   * The parameter order matches create() and the field list. Every Provider type argument is
   * distinct, so a swapped argument fails to compile.
   */
  public PhantomWsService_MembersInjector(Provider<AuthRepository> authRepositoryProvider,
      Provider<WsManager> wsManagerProvider, Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<DeadDropPoller> deadDropPollerProvider, Provider<SoundEffects> soundEffectsProvider,
      Provider<HttpMessenger> httpMessengerProvider,
      Provider<MessagingTransportPolicy> transportPolicyProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<CallManager> callManagerProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.deadDropPollerProvider = deadDropPollerProvider;
    this.soundEffectsProvider = soundEffectsProvider;
    this.httpMessengerProvider = httpMessengerProvider;
    this.transportPolicyProvider = transportPolicyProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.callManagerProvider = callManagerProvider;
  }

  /**
   * Returns the MembersInjector interface rather than this class, so callers depend only on
   * injectMembers.
   */
  public static MembersInjector<PhantomWsService> create(
      Provider<AuthRepository> authRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<DeadDropPoller> deadDropPollerProvider, Provider<SoundEffects> soundEffectsProvider,
      Provider<HttpMessenger> httpMessengerProvider,
      Provider<MessagingTransportPolicy> transportPolicyProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<CallManager> callManagerProvider) {
    return new PhantomWsService_MembersInjector(authRepositoryProvider, wsManagerProvider, settingsRepositoryProvider, contactRepositoryProvider, messagePipelineProvider, deadDropPollerProvider, soundEffectsProvider, httpMessengerProvider, transportPolicyProvider, networkMonitorProvider, callManagerProvider);
  }

  /**
   * Each get() runs immediately before its field is written, in the order listed. If a provider
   * throws midway, the earlier fields stay set and the later ones keep their prior values. Calling
   * this again re-resolves every provider and overwrites all eleven fields.
   */
  @Override
  public void injectMembers(PhantomWsService instance) {
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectWsManager(instance, wsManagerProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectContactRepository(instance, contactRepositoryProvider.get());
    injectMessagePipeline(instance, messagePipelineProvider.get());
    injectDeadDropPoller(instance, deadDropPollerProvider.get());
    injectSoundEffects(instance, soundEffectsProvider.get());
    injectHttpMessenger(instance, httpMessengerProvider.get());
    injectTransportPolicy(instance, transportPolicyProvider.get());
    injectNetworkMonitor(instance, networkMonitorProvider.get());
    injectCallManager(instance, callManagerProvider.get());
  }

  /**
   * The static setters take an already resolved value, so a caller can inject one dependency
   * without touching the others. Each setter overwrites whatever the field held.
   */
  public static void injectAuthRepository(PhantomWsService instance,
      AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  /**
   * WsManager is also an input of TelemetryReporter and AnonTelemetrySignals. Whether they all
   * share this same object depends on the binding behind the provider.
   */
  public static void injectWsManager(PhantomWsService instance, WsManager wsManager) {
    instance.wsManager = wsManager;
  }

  public static void injectSettingsRepository(PhantomWsService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectContactRepository(PhantomWsService instance,
      ContactRepository contactRepository) {
    instance.contactRepository = contactRepository;
  }

  public static void injectMessagePipeline(PhantomWsService instance,
      MessagePipeline messagePipeline) {
    instance.messagePipeline = messagePipeline;
  }

  /**
   * The DeadDropPoller assigned here is whatever deadDropPollerProvider yields. If that provider
   * is DeadDropPoller_Factory, each injection gets a fresh poller.
   */
  public static void injectDeadDropPoller(PhantomWsService instance,
      DeadDropPoller deadDropPoller) {
    instance.deadDropPoller = deadDropPoller;
  }

  public static void injectSoundEffects(PhantomWsService instance, SoundEffects soundEffects) {
    instance.soundEffects = soundEffects;
  }

  public static void injectHttpMessenger(PhantomWsService instance, HttpMessenger httpMessenger) {
    instance.httpMessenger = httpMessenger;
  }

  public static void injectTransportPolicy(PhantomWsService instance,
      MessagingTransportPolicy transportPolicy) {
    instance.transportPolicy = transportPolicy;
  }

  public static void injectNetworkMonitor(PhantomWsService instance,
      NetworkMonitor networkMonitor) {
    instance.networkMonitor = networkMonitor;
  }

  /**
   * CallManager is the last field written, so it is left unassigned if any earlier provider
   * throws.
   */
  public static void injectCallManager(PhantomWsService instance, CallManager callManager) {
    instance.callManager = callManager;
  }
}
