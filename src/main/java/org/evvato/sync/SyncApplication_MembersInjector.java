/*
 * Fills fifteen fields of a SyncApplication instance from Dagger providers. The constructor, or
 * create, stores one Provider per dependency. injectMembers then calls get() on each provider in a
 * fixed order and passes the result to a matching static setter, which assigns the field directly.
 * Because the setters write the fields themselves, those fields must be visible from this package.
 * The setters can also be called alone to set one field without touching the others.
 */
package org.evvato.sync;

import androidx.hilt.work.HiltWorkerFactory;

import coil.ImageLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.evvato.sync.data.mock.MockDataSeeder;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.network.relay.WsRelayChannel;
import org.evvato.sync.network.router.Router;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.telemetry.TelemetryReporter;
import org.evvato.sync.network.telemetry.anon.AnonTelemetryController;
import org.evvato.sync.network.tunnel.XrayEngine;
import org.evvato.sync.network.tunnel.XrayMetricsClient;
import org.evvato.sync.network.ws.WsManager;
import org.evvato.sync.presence.PresenceTracker;
import org.evvato.sync.telemetry.NetworkObserver;
import org.evvato.sync.update.UpdateChecker;

public final class SyncApplication_MembersInjector implements MembersInjector<SyncApplication> {
  /**
   * Each provider field is read once per injectMembers call. Whether get() returns a shared object
   * or a new one is decided by the binding behind the provider, not by this class.
   */
  private final Provider<MockDataSeeder> mockDataSeederProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<WsRelayChannel> wsRelayChannelProvider;

  private final Provider<PresenceTracker> presenceTrackerProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<AnonTelemetryController> anonTelemetryControllerProvider;

  private final Provider<NetworkObserver> networkObserverProvider;

  private final Provider<XrayEngine> xrayEngineProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  private final Provider<Router> routerProvider;

  private final Provider<XrayMetricsClient> xrayMetricsClientProvider;

  private final Provider<WsManager> wsManagerForKillSwitchProvider;

  private final Provider<TelemetryReporter> telemetryReporterProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  /**
   * Every parameter has a distinct Provider type, so passing them in the wrong order fails to
   * compile rather than putting one dependency into another's field.
   */
  public SyncApplication_MembersInjector(Provider<MockDataSeeder> mockDataSeederProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<WsRelayChannel> wsRelayChannelProvider,
      Provider<PresenceTracker> presenceTrackerProvider, Provider<ImageLoader> imageLoaderProvider,
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<AnonTelemetryController> anonTelemetryControllerProvider,
      Provider<NetworkObserver> networkObserverProvider, Provider<XrayEngine> xrayEngineProvider,
      Provider<TunnelSelector> tunnelSelectorProvider, Provider<Router> routerProvider,
      Provider<XrayMetricsClient> xrayMetricsClientProvider,
      Provider<WsManager> wsManagerForKillSwitchProvider,
      Provider<TelemetryReporter> telemetryReporterProvider,
      Provider<UpdateChecker> updateCheckerProvider) {
    this.mockDataSeederProvider = mockDataSeederProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.wsRelayChannelProvider = wsRelayChannelProvider;
    this.presenceTrackerProvider = presenceTrackerProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.workerFactoryProvider = workerFactoryProvider;
    this.anonTelemetryControllerProvider = anonTelemetryControllerProvider;
    this.networkObserverProvider = networkObserverProvider;
    this.xrayEngineProvider = xrayEngineProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
    this.routerProvider = routerProvider;
    this.xrayMetricsClientProvider = xrayMetricsClientProvider;
    this.wsManagerForKillSwitchProvider = wsManagerForKillSwitchProvider;
    this.telemetryReporterProvider = telemetryReporterProvider;
    this.updateCheckerProvider = updateCheckerProvider;
  }

  /**
   * Only forwards to the constructor. It returns the MembersInjector interface so that callers
   * depend only on that type.
   */
  public static MembersInjector<SyncApplication> create(
      Provider<MockDataSeeder> mockDataSeederProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<WsRelayChannel> wsRelayChannelProvider,
      Provider<PresenceTracker> presenceTrackerProvider, Provider<ImageLoader> imageLoaderProvider,
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<AnonTelemetryController> anonTelemetryControllerProvider,
      Provider<NetworkObserver> networkObserverProvider, Provider<XrayEngine> xrayEngineProvider,
      Provider<TunnelSelector> tunnelSelectorProvider, Provider<Router> routerProvider,
      Provider<XrayMetricsClient> xrayMetricsClientProvider,
      Provider<WsManager> wsManagerForKillSwitchProvider,
      Provider<TelemetryReporter> telemetryReporterProvider,
      Provider<UpdateChecker> updateCheckerProvider) {
    return new SyncApplication_MembersInjector(mockDataSeederProvider, messagePipelineProvider, wsRelayChannelProvider, presenceTrackerProvider, imageLoaderProvider, workerFactoryProvider, anonTelemetryControllerProvider, networkObserverProvider, xrayEngineProvider, tunnelSelectorProvider, routerProvider, xrayMetricsClientProvider, wsManagerForKillSwitchProvider, telemetryReporterProvider, updateCheckerProvider);
  }

  /**
   * Resolves all fifteen providers in the order written and assigns each result before resolving
   * the next. If a get() throws part way, the earlier fields stay set and the later ones are left
   * as they were. Calling this twice on one instance resolves every provider again and overwrites
   * each field with the new result.
   */
  @Override
  public void injectMembers(SyncApplication instance) {
    // mockDataSeeder is the first dependency resolved, so an unscoped provider later in the list
    // is built only after it.
    injectMockDataSeeder(instance, mockDataSeederProvider.get());
    injectMessagePipeline(instance, messagePipelineProvider.get());
    injectWsRelayChannel(instance, wsRelayChannelProvider.get());
    injectPresenceTracker(instance, presenceTrackerProvider.get());
    injectImageLoader(instance, imageLoaderProvider.get());
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectAnonTelemetryController(instance, anonTelemetryControllerProvider.get());
    injectNetworkObserver(instance, networkObserverProvider.get());
    injectXrayEngine(instance, xrayEngineProvider.get());
    // xrayEngine, tunnelSelector, router and xrayMetricsClient are resolved one after another.
    // Each comes from its own provider, so any link between them is made by their bindings, not
    // here.
    injectTunnelSelector(instance, tunnelSelectorProvider.get());
    injectRouter(instance, routerProvider.get());
    injectXrayMetricsClient(instance, xrayMetricsClientProvider.get());
    // This uses a plain Provider<WsManager> like any other binding. The KillSwitch suffix appears
    // only in the field and method names.
    injectWsManagerForKillSwitch(instance, wsManagerForKillSwitchProvider.get());
    injectTelemetryReporter(instance, telemetryReporterProvider.get());
    injectUpdateChecker(instance, updateCheckerProvider.get());
  }

  /**
   * Writes the field with no null check, so a null argument leaves mockDataSeeder null.
   */
  public static void injectMockDataSeeder(SyncApplication instance,
      MockDataSeeder mockDataSeeder) {
    instance.mockDataSeeder = mockDataSeeder;
  }

  public static void injectMessagePipeline(SyncApplication instance,
      MessagePipeline messagePipeline) {
    instance.messagePipeline = messagePipeline;
  }

  public static void injectWsRelayChannel(SyncApplication instance,
      WsRelayChannel wsRelayChannel) {
    instance.wsRelayChannel = wsRelayChannel;
  }

  public static void injectPresenceTracker(SyncApplication instance,
      PresenceTracker presenceTracker) {
    instance.presenceTracker = presenceTracker;
  }

  public static void injectImageLoader(SyncApplication instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  /**
   * Assigns the HiltWorkerFactory directly. It is resolved like the other dependencies, in the
   * order set by injectMembers.
   */
  public static void injectWorkerFactory(SyncApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectAnonTelemetryController(SyncApplication instance,
      AnonTelemetryController anonTelemetryController) {
    instance.anonTelemetryController = anonTelemetryController;
  }

  public static void injectNetworkObserver(SyncApplication instance,
      NetworkObserver networkObserver) {
    instance.networkObserver = networkObserver;
  }

  public static void injectXrayEngine(SyncApplication instance, XrayEngine xrayEngine) {
    instance.xrayEngine = xrayEngine;
  }

  public static void injectTunnelSelector(SyncApplication instance, TunnelSelector tunnelSelector) {
    instance.tunnelSelector = tunnelSelector;
  }

  public static void injectRouter(SyncApplication instance, Router router) {
    instance.router = router;
  }

  public static void injectXrayMetricsClient(SyncApplication instance,
      XrayMetricsClient xrayMetricsClient) {
    instance.xrayMetricsClient = xrayMetricsClient;
  }

  /**
   * Assigns wsManagerForKillSwitch directly. Whether this is the same WsManager other classes
   * receive depends on that binding's scope.
   */
  public static void injectWsManagerForKillSwitch(SyncApplication instance,
      WsManager wsManagerForKillSwitch) {
    instance.wsManagerForKillSwitch = wsManagerForKillSwitch;
  }

  public static void injectTelemetryReporter(SyncApplication instance,
      TelemetryReporter telemetryReporter) {
    instance.telemetryReporter = telemetryReporter;
  }

  /**
   * This is the last setter injectMembers calls, so updateChecker is the final field filled.
   */
  public static void injectUpdateChecker(SyncApplication instance, UpdateChecker updateChecker) {
    instance.updateChecker = updateChecker;
  }
}
