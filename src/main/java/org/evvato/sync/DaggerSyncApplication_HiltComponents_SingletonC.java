/*
 * Wires the app's object graph for Dagger Hilt: a builder takes the application context module and
 * creates the singleton component, which builds every app-wide service on first request and then
 * reuses it. Child components hang off it in a fixed chain: retained activity scope, then
 * activity, then fragment and view scopes, with view models built from the retained scope and
 * services from the singleton. Each child keeps references to its parents and reads app-wide
 * objects from them. Cyclic dependencies, such as the message pipeline and the call manager, are
 * closed with placeholder providers that are filled before the singleton's constructor returns,
 * plus lazy handles that delay the cyclic lookup until first use.
 */
package org.evvato.sync;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import coil.ImageLoader;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import org.evvato.sync.audio.SoundEffects;
import org.evvato.sync.call.CallForegroundService;
import org.evvato.sync.call.CallManager;
import org.evvato.sync.call.CallSessionController;
import org.evvato.sync.call.CallSignalingAdapter;
import org.evvato.sync.call.IncomingCallActivity;
import org.evvato.sync.call.IncomingCallActivity_MembersInjector;
import org.evvato.sync.crypto.group.GroupCryptoManager;
import org.evvato.sync.crypto.group.GroupKeyDistributor;
import org.evvato.sync.crypto.group.GroupKeyRotator;
import org.evvato.sync.crypto.group.GroupKeyStore;
import org.evvato.sync.crypto.pin.DuressWiper;
import org.evvato.sync.crypto.pin.PinCrypto;
import org.evvato.sync.crypto.pin.PinManager;
import org.evvato.sync.crypto.signal.IdentityCompromiseHandler;
import org.evvato.sync.crypto.signal.KeyGenerator;
import org.evvato.sync.crypto.signal.SignalManager;
import org.evvato.sync.crypto.signal.SignalProtocolStoreImpl;
import org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker;
import org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker_AssistedFactory;
import org.evvato.sync.data.diagnostics.DiagnosticsCollector;
import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.TelemetryEventDao;
import org.evvato.sync.data.local.dao.ChatDao;
import org.evvato.sync.data.local.dao.ContactDao;
import org.evvato.sync.data.local.dao.GroupDao;
import org.evvato.sync.data.local.dao.GroupMemberDao;
import org.evvato.sync.data.local.dao.GroupMessageDao;
import org.evvato.sync.data.local.dao.GroupMessageReadDao;
import org.evvato.sync.data.local.dao.HiddenContactDao;
import org.evvato.sync.data.local.dao.HiddenGroupDao;
import org.evvato.sync.data.local.dao.InviteDao;
import org.evvato.sync.data.local.dao.MessageActionDao;
import org.evvato.sync.data.local.dao.MessageDao;
import org.evvato.sync.data.local.dao.OutboxDao;
import org.evvato.sync.data.local.dao.SignalDao;
import org.evvato.sync.data.mock.MockDataSeeder;
import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.crypto.backup.BackupCrypto;
import org.evvato.sync.crypto.backup.BackupManager;
import org.evvato.sync.data.repository.BackupRepository;
import org.evvato.sync.data.repository.CallHistoryRepository;
import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.DatabaseRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.InviteRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.OutboxRepository;
import org.evvato.sync.data.repository.OutboxWorker;
import org.evvato.sync.data.repository.OutboxWorker_AssistedFactory;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.data.repository.StorageKeyRepository;
import org.evvato.sync.data.repository.StorageRepository;
import org.evvato.sync.data.repository.messaging.MessagePipelineImpl;
import org.evvato.sync.data.repository.messaging.MessageReceiver;
import org.evvato.sync.data.repository.messaging.MessageSender;
import org.evvato.sync.data.repository.messaging.OutboxScheduler;
import org.evvato.sync.data.repository.messaging.RelayDispatcher;
import org.evvato.sync.di.CryptoModule_ProvideSignalProtocolStoreFactory;
import org.evvato.sync.di.DatabaseModule_ProvideChatDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideContactDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideDatabaseFactory;
import org.evvato.sync.di.DatabaseModule_ProvideGroupDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideGroupMemberDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideGroupMessageDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideGroupMessageReadDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideHiddenContactDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideHiddenGroupDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideInviteDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideMessageActionDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideMessageDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideOutboxDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideSignalDaoFactory;
import org.evvato.sync.di.DatabaseModule_ProvideTelemetryEventDaoFactory;
import org.evvato.sync.di.ImageLoaderModule_ProvideImageLoaderFactory;
import org.evvato.sync.di.NetworkModule_ProvideDropApiFactory;
import org.evvato.sync.di.NetworkModule_ProvideHttpMessengerApiFactory;
import org.evvato.sync.di.NetworkModule_ProvideJsonFactory;
import org.evvato.sync.di.NetworkModule_ProvideOkHttpFactory;
import org.evvato.sync.di.NetworkModule_ProvideRetrofitFactory;
import org.evvato.sync.di.NetworkModule_ProvideSyncApiFactory;
import org.evvato.sync.di.TunnelModule;
import org.evvato.sync.di.TunnelModule_ProvideByeDpiEngineFactory;
import org.evvato.sync.di.TunnelModule_ProvideByeDpiTunnelEngineFactory;
import org.evvato.sync.di.TunnelModule_ProvideTunnelConfigFactory;
import org.evvato.sync.di.TunnelModule_ProvideTunnelScopeFactory;
import org.evvato.sync.di.TunnelModule_ProvideTunnelSelectorIoDispatcherFactory;
import org.evvato.sync.di.TunnelModule_ProvideVpnDetectorFactory;
import org.evvato.sync.di.TunnelModule_ProvideXrayEngineFactory;
import org.evvato.sync.di.TunnelModule_ProvideXrayMetricsClientFactory;
import org.evvato.sync.di.TunnelModule_ProvideXrayTunnelEngineFactory;
import org.evvato.sync.network.DohCache;
import org.evvato.sync.network.DohEndpointBootstrap;
import org.evvato.sync.network.DohResolver;
import org.evvato.sync.network.NetworkMonitor;
import org.evvato.sync.network.ProxyProvider;
import org.evvato.sync.network.api.AuthInterceptor;
import org.evvato.sync.network.api.DropApi;
import org.evvato.sync.network.api.HttpMessengerApi;
import org.evvato.sync.network.api.InvalidTokenInterceptor;
import org.evvato.sync.network.api.SyncApi;
import org.evvato.sync.network.http.HttpMessenger;
import org.evvato.sync.network.http.MessagingTransportPolicy;
import org.evvato.sync.network.http.OversizeMessageFetcher;
import org.evvato.sync.network.relay.WsRelayChannel;
import org.evvato.sync.network.relay.WsSenderImpl;
import org.evvato.sync.network.router.AndroidNetworkSlotSource;
import org.evvato.sync.network.router.ByeDpiEngineAdapter;
import org.evvato.sync.network.router.BypassSelectorImpl;
import org.evvato.sync.network.router.Clock;
import org.evvato.sync.network.router.CycleTelemetryReporter;
import org.evvato.sync.network.router.DetectorImpl;
import org.evvato.sync.network.router.OkHttpFreezeProbe;
import org.evvato.sync.network.router.OkHttpWsProbe;
import org.evvato.sync.network.router.Router;
import org.evvato.sync.network.router.SettingsLastGoodStore;
import org.evvato.sync.network.router.SystemClockAdapter;
import org.evvato.sync.network.router.TunnelActivatorImpl;
import org.evvato.sync.network.router.TunnelEngineApi;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.router.VpnDetectorVpnSource;
import org.evvato.sync.network.router.VpnSource;
import org.evvato.sync.network.router.XrayEngineAdapter;
import org.evvato.sync.network.shield.ForensicsReportWriter;
import org.evvato.sync.network.shield.ShieldController;
import org.evvato.sync.network.telemetry.TelemetryReporter;
import org.evvato.sync.network.telemetry.anon.AnonTelemetryController;
import org.evvato.sync.network.telemetry.anon.AnonTelemetryModule_ProvideAnonTelemetryUploaderFactory;
import org.evvato.sync.network.telemetry.anon.AnonTelemetrySignals;
import org.evvato.sync.network.telemetry.anon.AnonTelemetryUploader;
import org.evvato.sync.network.tunnel.ByeDpiEngine;
import org.evvato.sync.network.tunnel.ConfigAttestProbe;
import org.evvato.sync.network.tunnel.TunnelConfig;
import org.evvato.sync.network.tunnel.VpnDetector;
import org.evvato.sync.network.tunnel.XrayEngine;
import org.evvato.sync.network.tunnel.XrayMetricsClient;
import org.evvato.sync.network.ws.DeadDropPoller;
import org.evvato.sync.network.ws.LastActiveTracker;
import org.evvato.sync.network.ws.PhantomWsService;
import org.evvato.sync.network.ws.PhantomWsService_MembersInjector;
import org.evvato.sync.network.ws.WsConnection;
import org.evvato.sync.network.ws.WsManager;
import org.evvato.sync.network.ws.WsRouter;
import org.evvato.sync.network.ws.WsSignalingChannel;
import org.evvato.sync.network.ws.WsWatchdogWorker;
import org.evvato.sync.network.ws.WsWatchdogWorker_AssistedFactory;
import org.evvato.sync.presence.PresenceTracker;
import org.evvato.sync.telemetry.InstallIdProvider;
import org.evvato.sync.telemetry.TelemetryCollector;
import org.evvato.sync.telemetry.TelemetryNetworkObserver;
import org.evvato.sync.telemetry.db.NetworkEventDao;
import org.evvato.sync.telemetry.db.TelemetryDb;
import org.evvato.sync.telemetry.di.TelemetryProvidesModule_ProvideDaoFactory;
import org.evvato.sync.telemetry.di.TelemetryProvidesModule_ProvideDbFactory;
import org.evvato.sync.ui.components.MessageSeenViewModel;
import org.evvato.sync.ui.components.MessageSeenViewModel_HiltModules;
import org.evvato.sync.ui.components.MessageSeenViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.components.MessageSeenViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.components.WhoReactedViewModel;
import org.evvato.sync.ui.components.WhoReactedViewModel_HiltModules;
import org.evvato.sync.ui.components.WhoReactedViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.components.WhoReactedViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.auth.InviteEntryViewModel;
import org.evvato.sync.ui.screens.auth.InviteEntryViewModel_HiltModules;
import org.evvato.sync.ui.screens.auth.InviteEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.auth.InviteEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel;
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel_HiltModules;
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.auth.SetupViewModel;
import org.evvato.sync.ui.screens.auth.SetupViewModel_HiltModules;
import org.evvato.sync.ui.screens.auth.SetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.auth.SetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.call.CallViewModel;
import org.evvato.sync.ui.screens.call.CallViewModel_HiltModules;
import org.evvato.sync.ui.screens.call.CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.call.CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.calls.CallsViewModel;
import org.evvato.sync.ui.screens.calls.CallsViewModel_HiltModules;
import org.evvato.sync.ui.screens.calls.CallsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.calls.CallsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.chat.ChatListViewModel;
import org.evvato.sync.ui.screens.chat.ChatListViewModel_HiltModules;
import org.evvato.sync.ui.screens.chat.ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.chat.ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.chat.DialogViewModel;
import org.evvato.sync.ui.screens.chat.DialogViewModel_HiltModules;
import org.evvato.sync.ui.screens.chat.DialogViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.chat.DialogViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.contact.ContactEditViewModel;
import org.evvato.sync.ui.screens.contact.ContactEditViewModel_HiltModules;
import org.evvato.sync.ui.screens.contact.ContactEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.contact.ContactEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.contact.ContactsViewModel;
import org.evvato.sync.ui.screens.contact.ContactsViewModel_HiltModules;
import org.evvato.sync.ui.screens.contact.ContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.contact.ContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel;
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel_HiltModules;
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupCreateViewModel;
import org.evvato.sync.ui.screens.group.GroupCreateViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupDialogViewModel;
import org.evvato.sync.ui.screens.group.GroupDialogViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupDialogViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupDialogViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupInfoViewModel;
import org.evvato.sync.ui.screens.group.GroupInfoViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupListViewModel;
import org.evvato.sync.ui.screens.group.GroupListViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.group.GroupListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.invite.InvitesViewModel;
import org.evvato.sync.ui.screens.invite.InvitesViewModel_HiltModules;
import org.evvato.sync.ui.screens.invite.InvitesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.invite.InvitesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.lock.LockScreenViewModel;
import org.evvato.sync.ui.screens.lock.LockScreenViewModel_HiltModules;
import org.evvato.sync.ui.screens.lock.LockScreenViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.lock.LockScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.pd.ChangePinViewModel;
import org.evvato.sync.ui.screens.pd.ChangePinViewModel_HiltModules;
import org.evvato.sync.ui.screens.pd.ChangePinViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.pd.ChangePinViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.pd.PDSetupViewModel;
import org.evvato.sync.ui.screens.pd.PDSetupViewModel_HiltModules;
import org.evvato.sync.ui.screens.pd.PDSetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.pd.PDSetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.settings.SettingsViewModel;
import org.evvato.sync.ui.screens.settings.SettingsViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel;
import org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.settings.diagnostics.CensorshipDiagnosticTests;
import org.evvato.sync.ui.screens.settings.diagnostics.ControlHostProbe;
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticProbes;
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel;
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel;
import org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import org.evvato.sync.update.UpdateChecker;

import retrofit2.Retrofit;

/**
 * Holds only nested types and a static entry point. The private constructor keeps the outer class
 * from being instantiated, so callers always go through builder() and never hold a half-wired
 * graph.
 */
public final class DaggerSyncApplication_HiltComponents_SingletonC {
  private DaggerSyncApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a fresh builder on every call. The component is not cached here, so each build()
   * creates a separate singleton graph whose instances are not shared with any other graph.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the single module the graph needs before construction. ApplicationContextModule is
   * the only input from outside; every Context passed to constructors below comes from it through
   * ApplicationContextModule_ProvideContextFactory.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws a NullPointerException when given null, so a missing
     * context fails here instead of later inside some provider. Calling it a second time
     * overwrites the stored module, and the builder returns itself so calls can be chained.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws IllegalStateException if the module was never set.
     * Construction of SingletonCImpl assigns every provider field but builds no service objects
     * yet; the real objects appear only when a provider's get() is first called.
     */
    public SyncApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Creates the retained activity component, which outlives configuration changes and is the
   * parent of both activity components and view model components. It needs the singleton plus a
   * SavedStateHandleHolder.
   */
  private static final class ActivityRetainedCBuilder implements SyncApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // Null is rejected with a NullPointerException from checkNotNull; the holder is only stored,
      // and build() verifies it was supplied.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.ActivityRetainedC build() {
      // Throws IllegalStateException when savedStateHandleHolder() was never called, so every
      // retained component is built with its holder in hand.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Builds one activity component per Activity instance. It carries both ancestors so that the
   * fragment, view and view model builders it hands out later can reach singleton and
   * retained-scope objects.
   */
  private static final class ActivityCBuilder implements SyncApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.ActivityC build() {
      // Fails with IllegalStateException if no activity was supplied; the Activity itself is
      // passed into the component but no binding below reads it.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builds a fragment component for one Fragment. It takes the whole ancestor chain, singleton,
   * retained and activity, because the fragment component delegates its view model factory to its
   * activity.
   */
  private static final class FragmentCBuilder implements SyncApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.FragmentC build() {
      // The fragment must have been set first, or this throws IllegalStateException; the resulting
      // component reuses the parents passed into this builder.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Builds the view component for a View that sits inside a fragment, so it carries four
   * ancestors: singleton, retained activity, activity and fragment.
   */
  private static final class ViewWithFragmentCBuilder implements SyncApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.ViewWithFragmentC build() {
      // A missing view fails here with IllegalStateException. The resulting component exposes no
      // bindings of its own; it only holds its parents.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builds a view component for a View attached straight to an activity, without a fragment in
   * between, so only three ancestors are carried.
   */
  private static final class ViewCBuilder implements SyncApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Builds a view model component, which the Hilt view model factory asks for each time a view
   * model is created. Both a SavedStateHandle and a ViewModelLifecycle must be given before
   * build().
   */
  private static final class ViewModelCBuilder implements SyncApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // Stores the handle that view models reading navigation or restored state receive; null
      // throws NullPointerException.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.ViewModelC build() {
      // Both requirements are checked in order, so when neither was set the error names
      // SavedStateHandle first.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // The handle ends up in ViewModelCImpl.savedStateHandle, which the switching provider reads
      // for the view models that take it as their first constructor argument.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builds one service component per Service. It only needs the singleton, because services draw
   * all their dependencies from app-wide objects.
   */
  private static final class ServiceCBuilder implements SyncApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public SyncApplication_HiltComponents.ServiceC build() {
      // Throws IllegalStateException if service() was not called; the Service instance itself is
      // not kept by the component.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Component for a view inside a fragment. It defines no bindings and injects nothing; it only
   * keeps its four ancestors.
   */
  private static final class ViewWithFragmentCImpl extends SyncApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Self-reference kept alongside the parent fields; it points to this same instance and is
     * never reassigned.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  /**
   * Fragment-scope component. It adds no bindings of its own; view model creation and view
   * components are routed through its parents.
   */
  private static final class FragmentCImpl extends SyncApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    /**
     * Hands back the activity's factory, so fragment-hosted view models see the same 24 keys and
     * are built from the same retained component as the activity's own view models.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Each call gives a new builder that already carries this fragment component, so views created
     * inside this fragment are tied to it.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Component for a view attached directly to an activity; it defines no bindings and only stores
   * its three ancestors.
   */
  private static final class ViewCImpl extends SyncApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  /**
   * Activity-scope component. It injects fields into the two activity types it knows and hands out
   * builders for fragment, view and view model components, each tied to this activity's retained
   * parent.
   */
  private static final class ActivityCImpl extends SyncApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * Public inject entry point; the work is in injectMainActivity2, which sets each field from
     * the singleton's providers.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity) {
      injectIncomingCallActivity2(incomingCallActivity);
    }

    /**
     * A new InternalFactoryFactory is made on every call, combining the allowed view model keys
     * with a fresh ViewModelCBuilder on the same retained component. The factory uses the keys to
     * choose the Hilt view model factory, and the builder to make a new view model component per
     * view model.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Lists the 24 view models that can be built with Hilt, keyed by class-name strings so each
     * Class is matched by name on lookup. The map builder is sized to 24 to match the number of
     * put calls; adding a view model means adding one entry here and a matching provider in
     * ViewModelCImpl, or the factory will not find it.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(24).put(CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CallViewModel_HiltModules.KeyModule.provide()).put(CallsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CallsViewModel_HiltModules.KeyModule.provide()).put(ChangePinViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChangePinViewModel_HiltModules.KeyModule.provide()).put(ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatListViewModel_HiltModules.KeyModule.provide()).put(ContactEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ContactEditViewModel_HiltModules.KeyModule.provide()).put(ContactsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ContactsViewModel_HiltModules.KeyModule.provide()).put(CreateBackupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CreateBackupViewModel_HiltModules.KeyModule.provide()).put(DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DiagnosticsViewModel_HiltModules.KeyModule.provide()).put(DialogViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DialogViewModel_HiltModules.KeyModule.provide()).put(ForwardPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ForwardPickerViewModel_HiltModules.KeyModule.provide()).put(GroupCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupCreateViewModel_HiltModules.KeyModule.provide()).put(GroupDialogViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupDialogViewModel_HiltModules.KeyModule.provide()).put(GroupInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupInfoViewModel_HiltModules.KeyModule.provide()).put(GroupListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupListViewModel_HiltModules.KeyModule.provide()).put(InviteEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, InviteEntryViewModel_HiltModules.KeyModule.provide()).put(InvitesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, InvitesViewModel_HiltModules.KeyModule.provide()).put(LockScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LockScreenViewModel_HiltModules.KeyModule.provide()).put(MessageSeenViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MessageSeenViewModel_HiltModules.KeyModule.provide()).put(PDSetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PDSetupViewModel_HiltModules.KeyModule.provide()).put(SeedPhraseViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SeedPhraseViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(SetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SetupViewModel_HiltModules.KeyModule.provide()).put(SystemTestsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SystemTestsViewModel_HiltModules.KeyModule.provide()).put(WhoReactedViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WhoReactedViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Gives a new view model component builder each time, always bound to this activity's retained
     * component and not to the activity itself.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Each fragment component made from this builder shares this activity component as its parent.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Builder for views not hosted in a fragment; it carries this activity component as the
     * parent.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Sets five MainActivity fields, each from a DoubleCheck singleton provider, so the activity
     * gets the same repository, database and call manager instances as the rest of the app. The
     * first get() on any of them builds that object and its dependencies, so this may be the point
     * where the database or network stack is created.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectAuthRepository(instance, singletonCImpl.authRepositoryProvider.get());
      MainActivity_MembersInjector.injectSettingsRepository(instance, singletonCImpl.settingsRepositoryProvider.get());
      MainActivity_MembersInjector.injectDatabase(instance, singletonCImpl.provideDatabaseProvider.get());
      MainActivity_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      MainActivity_MembersInjector.injectContactRepository(instance, singletonCImpl.contactRepositoryProvider.get());
      return instance;
    }

    /**
     * IncomingCallActivity receives only the call manager; it is the same singleton MainActivity,
     * PhantomWsService and the public callManager() entry point return.
     */
    private IncomingCallActivity injectIncomingCallActivity2(IncomingCallActivity instance) {
      IncomingCallActivity_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      return instance;
    }
  }

  /**
   * View model component, made once per view model creation through ViewModelCBuilder. It keeps
   * the SavedStateHandle for that creation and one switching provider per supported view model.
   */
  private static final class ViewModelCImpl extends SyncApplication_HiltComponents.ViewModelC {
    /**
     * Read by switching-provider cases 0, 4, 8, 11 and 12; it belongs to the view model being
     * created, so each component holds a different handle.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * View model provider fields are plain switching providers, not wrapped in DoubleCheck, so
     * every get() builds a new view model. Reuse of view model instances across configuration
     * changes happens outside this component.
     */
    private Provider<CallViewModel> callViewModelProvider;

    private Provider<CallsViewModel> callsViewModelProvider;

    private Provider<ChangePinViewModel> changePinViewModelProvider;

    private Provider<ChatListViewModel> chatListViewModelProvider;

    private Provider<ContactEditViewModel> contactEditViewModelProvider;

    private Provider<ContactsViewModel> contactsViewModelProvider;

    private Provider<CreateBackupViewModel> createBackupViewModelProvider;

    private Provider<DiagnosticsViewModel> diagnosticsViewModelProvider;

    private Provider<DialogViewModel> dialogViewModelProvider;

    private Provider<ForwardPickerViewModel> forwardPickerViewModelProvider;

    private Provider<GroupCreateViewModel> groupCreateViewModelProvider;

    private Provider<GroupDialogViewModel> groupDialogViewModelProvider;

    private Provider<GroupInfoViewModel> groupInfoViewModelProvider;

    private Provider<GroupListViewModel> groupListViewModelProvider;

    private Provider<InviteEntryViewModel> inviteEntryViewModelProvider;

    private Provider<InvitesViewModel> invitesViewModelProvider;

    private Provider<LockScreenViewModel> lockScreenViewModelProvider;

    private Provider<MessageSeenViewModel> messageSeenViewModelProvider;

    private Provider<PDSetupViewModel> pDSetupViewModelProvider;

    private Provider<SeedPhraseViewModel> seedPhraseViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<SetupViewModel> setupViewModelProvider;

    private Provider<SystemTestsViewModel> systemTestsViewModelProvider;

    private Provider<WhoReactedViewModel> whoReactedViewModelProvider;

    /**
     * Stores parents and the handle before initialize runs, because the switching providers
     * created there read these fields when get() is later called.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);
    }

    /**
     * Gives every provider field a SwitchingProvider with an id from 0 to 23. The id selects the
     * case in SwitchingProvider.get(), so the id assigned to a field must match that view model's
     * case; for example, id 8 must sit on dialogViewModelProvider because case 8 builds
     * DialogViewModel.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.callViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.callsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.changePinViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.chatListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.contactEditViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.contactsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.createBackupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.diagnosticsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.dialogViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.forwardPickerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.groupCreateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.groupDialogViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.groupInfoViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.groupListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.inviteEntryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.invitesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.lockScreenViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.messageSeenViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.pDSetupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.seedPhraseViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.setupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.systemTestsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
      this.whoReactedViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
    }

    /**
     * Maps each view model's class-name key to its provider. The raw Provider casts let a provider
     * of a subclass stand in for javax.inject.Provider<ViewModel>. The entries follow the same
     * alphabetical order as getViewModelKeys, and the two maps must hold the same 24 keys for
     * lookup to succeed.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(24).put(CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callViewModelProvider)).put(CallsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) callsViewModelProvider)).put(ChangePinViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) changePinViewModelProvider)).put(ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatListViewModelProvider)).put(ContactEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) contactEditViewModelProvider)).put(ContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) contactsViewModelProvider)).put(CreateBackupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) createBackupViewModelProvider)).put(DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) diagnosticsViewModelProvider)).put(DialogViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) dialogViewModelProvider)).put(ForwardPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) forwardPickerViewModelProvider)).put(GroupCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupCreateViewModelProvider)).put(GroupDialogViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupDialogViewModelProvider)).put(GroupInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupInfoViewModelProvider)).put(GroupListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupListViewModelProvider)).put(InviteEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) inviteEntryViewModelProvider)).put(InvitesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) invitesViewModelProvider)).put(LockScreenViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) lockScreenViewModelProvider)).put(MessageSeenViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) messageSeenViewModelProvider)).put(PDSetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) pDSetupViewModelProvider)).put(SeedPhraseViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) seedPhraseViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(SetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) setupViewModelProvider)).put(SystemTestsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) systemTestsViewModelProvider)).put(WhoReactedViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) whoReactedViewModelProvider)).build());
    }

    /**
     * No view model here takes assisted arguments, so the assisted factory map is always empty.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * One class builds all 24 view models, choosing by id, instead of one provider class per view
     * model. Each instance holds the three components it needs so its cases can reach singleton
     * services and the per-view-model SavedStateHandle.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed when the provider is made in initialize; it never changes, so a given provider
       * always yields the same view model type.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * Returns a new instance on each call. Singleton dependencies come through DoubleCheck
       * providers, so two DialogViewModels built one after another receive the same ChatRepository
       * but different SavedStateHandles.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // org.evvato.sync.ui.screens.call.CallViewModel 
          // CallViewModel takes the handle first, then the contact repository and call manager;
          // both are app-wide, so the view model shares call state with CallManager's other users.
          return (T) new CallViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.callManagerProvider.get());

          case 1: // org.evvato.sync.ui.screens.calls.CallsViewModel 
          return (T) new CallsViewModel(singletonCImpl.callHistoryRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 2: // org.evvato.sync.ui.screens.pd.ChangePinViewModel 
          return (T) new ChangePinViewModel(singletonCImpl.pinManagerProvider.get());

          case 3: // org.evvato.sync.ui.screens.chat.ChatListViewModel 
          // Pulls in the app context and seven singletons including the WebSocket manager and
          // tunnel selector. Requesting wsManagerProvider for the first time here builds the whole
          // WebSocket stack: connection, router and signaling channel.
          return (T) new ChatListViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.sessionStateProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.tunnelSelectorProvider.get());

          case 4: // org.evvato.sync.ui.screens.contact.ContactEditViewModel 
          return (T) new ContactEditViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.signalManagerProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 5: // org.evvato.sync.ui.screens.contact.ContactsViewModel 
          return (T) new ContactsViewModel(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 6: // org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel 
          // The context comes from the singleton's ApplicationContextModule, not from an activity,
          // so this view model holds no activity reference. BackupManager is built at most once,
          // so creating this view model repeatedly does not repeat its construction.
          return (T) new CreateBackupViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.backupRepositoryProvider.get(), singletonCImpl.storageRepositoryProvider.get(), singletonCImpl.backupManagerProvider.get());

          case 7: // org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel 
          // The Sync API singleton comes from the shared Retrofit instance, so its calls go
          // through the OkHttpClient built in singleton case 7 with its interceptors and resolver.
          return (T) new DiagnosticsViewModel(singletonCImpl.diagnosticsCollectorProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 8: // org.evvato.sync.ui.screens.chat.DialogViewModel 
          // messagePipelineProvider is a DelegateFactory; its delegate is set during singleton
          // construction, so by the time any view model exists get() returns the one
          // MessagePipeline instance.
          return (T) new DialogViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.messagePipelineProvider.get(), singletonCImpl.soundEffectsProvider.get(), singletonCImpl.wsManagerProvider.get());

          case 9: // org.evvato.sync.ui.screens.forward.ForwardPickerViewModel 
          return (T) new ForwardPickerViewModel(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.messagePipelineProvider.get());

          case 10: // org.evvato.sync.ui.screens.group.GroupCreateViewModel 
          // Takes both the Retrofit-based SyncApi and the separately built DropApi, plus the group
          // key distributor; all come from DoubleCheck providers and are shared with other group
          // screens.
          return (T) new GroupCreateViewModel(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.provideDropApiProvider.get(), singletonCImpl.messagePipelineProvider.get(), singletonCImpl.groupKeyDistributorProvider.get());

          case 11: // org.evvato.sync.ui.screens.group.GroupDialogViewModel 
          // Ten arguments: handle, context and eight singletons, among them the dead-drop poller.
          // The order must match the GroupDialogViewModel constructor exactly; several parameters
          // share types with nothing else here, so a reorder shows up as a type mismatch.
          return (T) new GroupDialogViewModel(viewModelCImpl.savedStateHandle, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.messagePipelineProvider.get(), singletonCImpl.soundEffectsProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.deadDropPollerProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 12: // org.evvato.sync.ui.screens.group.GroupInfoViewModel 
          // GroupInfoViewModel receives both the key rotator and the key store. GroupKeyStore is a
          // DoubleCheck singleton, so the rotator's distributor and this view model work on the
          // same store instance.
          return (T) new GroupInfoViewModel(viewModelCImpl.savedStateHandle, singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.groupKeyRotatorProvider.get(), singletonCImpl.groupKeyStoreProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.provideDropApiProvider.get(), singletonCImpl.messagePipelineProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 13: // org.evvato.sync.ui.screens.group.GroupListViewModel 
          return (T) new GroupListViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 14: // org.evvato.sync.ui.screens.auth.InviteEntryViewModel 
          // Invite entry needs no saved state; it uses the app context, the sync API and the auth
          // repository.
          return (T) new InviteEntryViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 15: // org.evvato.sync.ui.screens.invite.InvitesViewModel 
          // Combines server API, local invite storage, contacts, settings and the WebSocket
          // manager in one view model.
          return (T) new InvitesViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.inviteRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.wsManagerProvider.get());

          case 16: // org.evvato.sync.ui.screens.lock.LockScreenViewModel 
          // Lock screen receives both PinManager and DuressWiper. Requesting DuressWiper builds it
          // with its long list of DAOs and repositories the first time any lock screen appears.
          return (T) new LockScreenViewModel(singletonCImpl.pinManagerProvider.get(), singletonCImpl.duressWiperProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 17: // org.evvato.sync.ui.components.MessageSeenViewModel 
          // groupMessageReadDao() is not memoized; each call asks the database for the DAO again.
          // The database itself is a singleton, so all DAO calls work against one SyncDatabase.
          return (T) new MessageSeenViewModel(singletonCImpl.groupMessageReadDao(), singletonCImpl.contactRepositoryProvider.get());

          case 18: // org.evvato.sync.ui.screens.pd.PDSetupViewModel 
          // The PD setup view model touches pin, settings, auth, API, WebSocket and session state
          // singletons, so one screen here can pull much of the graph into existence on first use.
          return (T) new PDSetupViewModel(singletonCImpl.pinManagerProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 19: // org.evvato.sync.ui.screens.auth.SeedPhraseViewModel 
          // Seed-phrase handling goes through the same BackupManager singleton
          // CreateBackupViewModel uses.
          return (T) new SeedPhraseViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.backupManagerProvider.get());

          case 20: // org.evvato.sync.ui.screens.settings.SettingsViewModel 
          // The widest view model, with eleven arguments. Passing provideXrayEngineProvider.get()
          // gives it the same XrayEngine that the Xray tunnel adapter and the metrics client wrap.
          return (T) new SettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.databaseRepositoryProvider.get(), singletonCImpl.storageRepositoryProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.provideXrayEngineProvider.get(), singletonCImpl.updateCheckerProvider.get(), singletonCImpl.sessionStateProvider.get());

          case 21: // org.evvato.sync.ui.screens.auth.SetupViewModel 
          // SetupViewModel gets KeyGenerator, whose dependencies are the auth repository and the
          // signal DAO.
          return (T) new SetupViewModel(singletonCImpl.keyGeneratorProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 22: // org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel 
          // Eleven collaborators, most of them network and diagnostic singletons, plus the raw
          // database; they are the same instances used at runtime, not copies.
          return (T) new SystemTestsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideXrayEngineProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.provideVpnDetectorProvider.get(), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.outboxRepositoryProvider.get(), singletonCImpl.shieldControllerProvider.get(), singletonCImpl.forensicsReportWriterProvider.get(), singletonCImpl.dohResolverProvider.get(), singletonCImpl.censorshipDiagnosticTestsProvider.get());

          case 23: // org.evvato.sync.ui.components.WhoReactedViewModel 
          // Built from contacts and settings only; there is no handle, since the screen reads no
          // saved state.
          return (T) new WhoReactedViewModel(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          // Reached only if an id outside 0..23 was assigned in initialize; AssertionError carries
          // the bad id so the mismatch shows at once.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Retained-activity component. It survives configuration changes, owns one
   * ActivityRetainedLifecycle and is the parent passed to every activity and view model builder
   * beneath it.
   */
  private static final class ActivityRetainedCImpl extends SyncApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Wrapped in DoubleCheck, so all callers within one retained component share a single
     * lifecycle object.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      // The lifecycle provider must exist before getActivityRetainedLifecycle can be called;
      // initialize runs inside the constructor to ensure that.
      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Id 0 is the only case in this component's switching provider; DoubleCheck memoizes its
      // result.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity created under this retained scope gets a builder tied to this component, so
      // those activities share one retained lifecycle.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // The first call creates the lifecycle; later calls return the same object.
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Switching provider with a single id. It holds the parents only to match the shape of the
     * other switching providers; case 0 reads neither.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Obtained from a static factory method with no arguments; memoization comes from the
          // DoubleCheck wrapper, not from this call.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 means a provider was created with the wrong id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service-scope component. It gives services their fields from singleton providers; it defines
   * no service-scoped bindings of its own.
   */
  private static final class ServiceCImpl extends SyncApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public void injectCallForegroundService(CallForegroundService callForegroundService) {
    }

    /**
     * Delegates to injectPhantomWsService2, which fills eleven fields on the service.
     */
    @Override
    public void injectPhantomWsService(PhantomWsService phantomWsService) {
      injectPhantomWsService2(phantomWsService);
    }

    /**
     * Every field is a singleton, so the service shares its WebSocket manager, message pipeline
     * and call manager with the application and activities. If the service starts before any
     * activity, these get() calls are what build the networking and messaging objects.
     */
    private PhantomWsService injectPhantomWsService2(PhantomWsService instance) {
      PhantomWsService_MembersInjector.injectAuthRepository(instance, singletonCImpl.authRepositoryProvider.get());
      PhantomWsService_MembersInjector.injectWsManager(instance, singletonCImpl.wsManagerProvider.get());
      PhantomWsService_MembersInjector.injectSettingsRepository(instance, singletonCImpl.settingsRepositoryProvider.get());
      PhantomWsService_MembersInjector.injectContactRepository(instance, singletonCImpl.contactRepositoryProvider.get());
      PhantomWsService_MembersInjector.injectMessagePipeline(instance, singletonCImpl.messagePipelineProvider.get());
      PhantomWsService_MembersInjector.injectDeadDropPoller(instance, singletonCImpl.deadDropPollerProvider.get());
      PhantomWsService_MembersInjector.injectSoundEffects(instance, singletonCImpl.soundEffectsProvider.get());
      PhantomWsService_MembersInjector.injectHttpMessenger(instance, singletonCImpl.httpMessengerProvider.get());
      PhantomWsService_MembersInjector.injectTransportPolicy(instance, singletonCImpl.messagingTransportPolicyProvider.get());
      PhantomWsService_MembersInjector.injectNetworkMonitor(instance, singletonCImpl.networkMonitorProvider.get());
      PhantomWsService_MembersInjector.injectCallManager(instance, singletonCImpl.callManagerProvider.get());
      return instance;
    }
  }

  /**
   * Application-wide component. Its provider fields are almost all DoubleCheck-wrapped switching
   * providers, so each service is built once on first request and then shared; DAOs, engine
   * adapters and the worker factory are built by helper methods instead and are not memoized here.
   */
  private static final class SingletonCImpl extends SyncApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Fields are assigned in initialize through initialize5, not at declaration, because many
     * providers refer to each other and the two cyclic ones need placeholder objects before their
     * real delegates exist.
     */
    private Provider<AuthRepository> authRepositoryProvider;

    private Provider<StorageKeyRepository> storageKeyRepositoryProvider;

    private Provider<SyncDatabase> provideDatabaseProvider;

    private Provider<MockDataSeeder> mockDataSeederProvider;

    private Provider<MessagePipeline> messagePipelineProvider;

    private Provider<WsRelayChannel> wsRelayChannelProvider;

    private Provider<PresenceTracker> presenceTrackerProvider;

    private Provider<ImageLoader> provideImageLoaderProvider;

    /**
     * The three worker factory providers are the only ones wrapped in SingleCheck, which memoizes
     * but may call the underlying provider more than once under concurrent first access.
     */
    private Provider<OutboxWorker_AssistedFactory> outboxWorker_AssistedFactoryProvider;

    private Provider<SignedPreKeyRotationWorker_AssistedFactory> signedPreKeyRotationWorker_AssistedFactoryProvider;

    private Provider<WsWatchdogWorker_AssistedFactory> wsWatchdogWorker_AssistedFactoryProvider;

    private Provider<AnonTelemetryController> anonTelemetryControllerProvider;

    private Provider<TelemetryNetworkObserver> telemetryNetworkObserverProvider;

    private Provider<XrayEngine> provideXrayEngineProvider;

    private Provider<TunnelSelector> tunnelSelectorProvider;

    private Provider<Router> routerProvider;

    private Provider<XrayMetricsClient> provideXrayMetricsClientProvider;

    private Provider<WsManager> wsManagerProvider;

    private Provider<TelemetryReporter> telemetryReporterProvider;

    private Provider<UpdateChecker> updateCheckerProvider;

    private Provider<AndroidNetworkSlotSource> androidNetworkSlotSourceProvider;

    private Provider<AnonTelemetrySignals> anonTelemetrySignalsProvider;

    private Provider<AuthInterceptor> authInterceptorProvider;

    private Provider<BackupRepository> backupRepositoryProvider;

    private Provider<BackupManager> backupManagerProvider;

    /**
     * Clock is bound to SystemClockAdapter: the switching provider for the adapter is unscoped,
     * and this DoubleCheck wrapper is what makes the bound Clock a single shared instance.
     */
    private Provider<Clock> bindClockProvider;

    /**
     * Same pattern as the clock: VpnSource is bound to VpnDetectorVpnSource and memoized through
     * DoubleCheck.
     */
    private Provider<VpnSource> bindVpnSourceProvider;

    private Provider<BypassSelectorImpl> bypassSelectorImplProvider;

    private Provider<CallHistoryRepository> callHistoryRepositoryProvider;

    private Provider<CallManager> callManagerProvider;

    private Provider<CallSessionController> callSessionControllerProvider;

    private Provider<CallSignalingAdapter> callSignalingAdapterProvider;

    private Provider<CensorshipDiagnosticTests> censorshipDiagnosticTestsProvider;

    private Provider<ChatRepository> chatRepositoryProvider;

    private Provider<ConfigAttestProbe> configAttestProbeProvider;

    private Provider<ContactRepository> contactRepositoryProvider;

    private Provider<ControlHostProbe> controlHostProbeProvider;

    private Provider<CycleTelemetryReporter> cycleTelemetryReporterProvider;

    private Provider<DatabaseRepository> databaseRepositoryProvider;

    private Provider<DeadDropPoller> deadDropPollerProvider;

    private Provider<DetectorImpl> detectorImplProvider;

    private Provider<DiagnosticProbes> diagnosticProbesProvider;

    private Provider<DiagnosticsCollector> diagnosticsCollectorProvider;

    private Provider<DohCache> dohCacheProvider;

    private Provider<DohEndpointBootstrap> dohEndpointBootstrapProvider;

    private Provider<DohResolver> dohResolverProvider;

    private Provider<DuressWiper> duressWiperProvider;

    private Provider<ForensicsReportWriter> forensicsReportWriterProvider;

    private Provider<GroupCryptoManager> groupCryptoManagerProvider;

    private Provider<GroupKeyDistributor> groupKeyDistributorProvider;

    private Provider<GroupKeyRotator> groupKeyRotatorProvider;

    private Provider<GroupKeyStore> groupKeyStoreProvider;

    private Provider<GroupRepository> groupRepositoryProvider;

    private Provider<HttpMessenger> httpMessengerProvider;

    private Provider<IdentityCompromiseHandler> identityCompromiseHandlerProvider;

    private Provider<InstallIdProvider> installIdProvider;

    private Provider<InvalidTokenInterceptor> invalidTokenInterceptorProvider;

    private Provider<InviteRepository> inviteRepositoryProvider;

    private Provider<KeyGenerator> keyGeneratorProvider;

    private Provider<LastActiveTracker> lastActiveTrackerProvider;

    private Provider<MessagePipelineImpl> messagePipelineImplProvider;

    private Provider<MessageReceiver> messageReceiverProvider;

    private Provider<MessageSender> messageSenderProvider;

    private Provider<MessagingTransportPolicy> messagingTransportPolicyProvider;

    private Provider<NetworkMonitor> networkMonitorProvider;

    private Provider<OkHttpFreezeProbe> okHttpFreezeProbeProvider;

    private Provider<OkHttpWsProbe> okHttpWsProbeProvider;

    private Provider<OutboxRepository> outboxRepositoryProvider;

    private Provider<OutboxScheduler> outboxSchedulerProvider;

    private Provider<OversizeMessageFetcher> oversizeMessageFetcherProvider;

    private Provider<PinCrypto> pinCryptoProvider;

    private Provider<PinManager> pinManagerProvider;

    private Provider<AnonTelemetryUploader> provideAnonTelemetryUploaderProvider;

    private Provider<ByeDpiEngine> provideByeDpiEngineProvider;

    /**
     * Two providers share the type TunnelEngineApi: this one wraps the ByeDpi adapter (id 19), and
     * provideXrayTunnelEngineProvider wraps the Xray adapter (id 14). Only the field name tells
     * them apart, so swapping them compiles without error.
     */
    private Provider<TunnelEngineApi> provideByeDpiTunnelEngineProvider;

    private Provider<TelemetryDb> provideDbProvider;

    private Provider<DropApi> provideDropApiProvider;

    private Provider<HttpMessengerApi> provideHttpMessengerApiProvider;

    private Provider<Json> provideJsonProvider;

    private Provider<OkHttpClient> provideOkHttpProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    /**
     * Parent Job handed to TunnelSelector; DoubleCheck ensures one Job for the app's selector.
     */
    private Provider<Job> provideSelectorParentJobProvider;

    private Provider<SignalProtocolStoreImpl> provideSignalProtocolStoreProvider;

    private Provider<SyncApi> provideSyncApiProvider;

    private Provider<TunnelConfig> provideTunnelConfigProvider;

    private Provider<CoroutineScope> provideTunnelScopeProvider;

    private Provider<VpnDetector> provideVpnDetectorProvider;

    private Provider<TunnelEngineApi> provideXrayTunnelEngineProvider;

    private Provider<ProxyProvider> proxyProvider;

    private Provider<RelayDispatcher> relayDispatcherProvider;

    private Provider<SessionState> sessionStateProvider;

    private Provider<SettingsLastGoodStore> settingsLastGoodStoreProvider;

    private Provider<SettingsRepository> settingsRepositoryProvider;

    private Provider<ShieldController> shieldControllerProvider;

    private Provider<SignalManager> signalManagerProvider;

    private Provider<SoundEffects> soundEffectsProvider;

    private Provider<StorageRepository> storageRepositoryProvider;

    private Provider<SystemClockAdapter> systemClockAdapterProvider;

    private Provider<TelemetryCollector> telemetryCollectorProvider;

    private Provider<TunnelActivatorImpl> tunnelActivatorImplProvider;

    private Provider<VpnDetectorVpnSource> vpnDetectorVpnSourceProvider;

    private Provider<WsConnection> wsConnectionProvider;

    private Provider<WsRouter> wsRouterProvider;

    private Provider<WsSenderImpl> wsSenderImplProvider;

    private Provider<WsSignalingChannel> wsSignalingChannelProvider;

    /**
     * Calls all five initialize methods in sequence before returning. A provider's get() must not
     * run before this finishes: some fields would still be null, and the two DelegateFactory
     * placeholders would have no delegate yet.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      // The split into five methods does not change behaviour; what matters is that placeholder
      // fields are created in an earlier call and filled in a later one, as dohResolverProvider is
      // across initialize and initialize2.
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);
      initialize4(applicationContextModuleParam);
      initialize5(applicationContextModuleParam);

    }

    /**
     * Each DAO helper builds nothing itself; it asks the database factory for the DAO from the
     * single SyncDatabase instance on every call. A DAO passed into a singleton constructor stays
     * with that singleton for its life.
     */
    private ContactDao contactDao() {
      return DatabaseModule_ProvideContactDaoFactory.provideContactDao(provideDatabaseProvider.get());
    }

    private GroupMemberDao groupMemberDao() {
      return DatabaseModule_ProvideGroupMemberDaoFactory.provideGroupMemberDao(provideDatabaseProvider.get());
    }

    private HiddenContactDao hiddenContactDao() {
      return DatabaseModule_ProvideHiddenContactDaoFactory.provideHiddenContactDao(provideDatabaseProvider.get());
    }

    /**
     * Creates a new adapter per call, but it is only called from case 14, whose provider is
     * memoized, so in practice one Xray adapter exists and it wraps the shared XrayEngine.
     */
    private XrayEngineAdapter xrayEngineAdapter() {
      return new XrayEngineAdapter(provideXrayEngineProvider.get());
    }

    /**
     * Likewise only called from case 19, which is memoized, so one ByeDpi adapter wraps the shared
     * ByeDpiEngine.
     */
    private ByeDpiEngineAdapter byeDpiEngineAdapter() {
      return new ByeDpiEngineAdapter(provideByeDpiEngineProvider.get());
    }

    private ChatDao chatDao() {
      return DatabaseModule_ProvideChatDaoFactory.provideChatDao(provideDatabaseProvider.get());
    }

    private MessageDao messageDao() {
      return DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(provideDatabaseProvider.get());
    }

    private GroupDao groupDao() {
      return DatabaseModule_ProvideGroupDaoFactory.provideGroupDao(provideDatabaseProvider.get());
    }

    private GroupMessageDao groupMessageDao() {
      return DatabaseModule_ProvideGroupMessageDaoFactory.provideGroupMessageDao(provideDatabaseProvider.get());
    }

    private HiddenGroupDao hiddenGroupDao() {
      return DatabaseModule_ProvideHiddenGroupDaoFactory.provideHiddenGroupDao(provideDatabaseProvider.get());
    }

    private InviteDao inviteDao() {
      return DatabaseModule_ProvideInviteDaoFactory.provideInviteDao(provideDatabaseProvider.get());
    }

    private SignalDao signalDao() {
      return DatabaseModule_ProvideSignalDaoFactory.provideSignalDao(provideDatabaseProvider.get());
    }

    /**
     * Reads from the separate TelemetryDb (id 51), not from SyncDatabase; network telemetry events
     * are therefore stored apart from message data.
     */
    private NetworkEventDao networkEventDao() {
      return TelemetryProvidesModule_ProvideDaoFactory.provideDao(provideDbProvider.get());
    }

    private MessageActionDao messageActionDao() {
      return DatabaseModule_ProvideMessageActionDaoFactory.provideMessageActionDao(provideDatabaseProvider.get());
    }

    private OutboxDao outboxDao() {
      return DatabaseModule_ProvideOutboxDaoFactory.provideOutboxDao(provideDatabaseProvider.get());
    }

    private GroupMessageReadDao groupMessageReadDao() {
      return DatabaseModule_ProvideGroupMessageReadDaoFactory.provideGroupMessageReadDao(provideDatabaseProvider.get());
    }

    /**
     * Maps each worker's fully qualified class name to its assisted factory provider. The key
     * strings must equal the worker classes' names exactly, because the worker factory looks
     * factories up by the class name WorkManager passes; a renamed worker with an unchanged key
     * would not be found. The capacity 3 matches the three entries.
     */
    private Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOf(
        ) {
      return MapBuilder.<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>>newMapBuilder(3).put("org.evvato.sync.data.repository.OutboxWorker", ((javax.inject.Provider) outboxWorker_AssistedFactoryProvider)).put("org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker", ((javax.inject.Provider) signedPreKeyRotationWorker_AssistedFactoryProvider)).put("org.evvato.sync.network.ws.WsWatchdogWorker", ((javax.inject.Provider) wsWatchdogWorker_AssistedFactoryProvider)).build();
    }

    /**
     * Builds a new HiltWorkerFactory each call; it is requested once, when the application is
     * injected.
     */
    private HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOf());
    }

    /**
     * TelemetryEventDao lives in SyncDatabase, unlike NetworkEventDao above, and is only used by
     * TelemetryReporter.
     */
    private TelemetryEventDao telemetryEventDao() {
      return DatabaseModule_ProvideTelemetryEventDaoFactory.provideTelemetryEventDao(provideDatabaseProvider.get());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Providers are created before any object is built, so the order of lines here does not need
      // to follow the dependency order; for example, storage key repository (id 3) appears before
      // the database (id 2), which depends on it.
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 4));
      this.storageKeyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<StorageKeyRepository>(singletonCImpl, 3));
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<SyncDatabase>(singletonCImpl, 2));
      this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonCImpl, 8));
      this.invalidTokenInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<InvalidTokenInterceptor>(singletonCImpl, 9));
      this.settingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SettingsRepository>(singletonCImpl, 11));
      this.proxyProvider = DoubleCheck.provider(new SwitchingProvider<ProxyProvider>(singletonCImpl, 10));
      this.provideTunnelScopeProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 16));
      this.provideTunnelConfigProvider = DoubleCheck.provider(new SwitchingProvider<TunnelConfig>(singletonCImpl, 17));
      this.provideVpnDetectorProvider = DoubleCheck.provider(new SwitchingProvider<VpnDetector>(singletonCImpl, 18));
      this.provideXrayEngineProvider = DoubleCheck.provider(new SwitchingProvider<XrayEngine>(singletonCImpl, 15));
      this.provideXrayTunnelEngineProvider = DoubleCheck.provider(new SwitchingProvider<TunnelEngineApi>(singletonCImpl, 14));
      this.provideByeDpiEngineProvider = DoubleCheck.provider(new SwitchingProvider<ByeDpiEngine>(singletonCImpl, 20));
      this.provideByeDpiTunnelEngineProvider = DoubleCheck.provider(new SwitchingProvider<TunnelEngineApi>(singletonCImpl, 19));
      // Left unscoped on purpose for the binding below; this field is read only by the next line,
      // so the DoubleCheck wrapper is the single path to a VpnDetectorVpnSource.
      this.vpnDetectorVpnSourceProvider = new SwitchingProvider<>(singletonCImpl, 21);
      this.bindVpnSourceProvider = DoubleCheck.provider((Provider) vpnDetectorVpnSourceProvider);
      // Placeholder for the first cycle: DohResolver needs TunnelSelector, TunnelSelector needs
      // OkHttpWsProbe and OkHttpFreezeProbe, and those probes need DohResolver. The probes get a
      // lazy handle to this placeholder, so DohResolver is not requested while TunnelSelector is
      // being built.
      this.dohResolverProvider = new DelegateFactory<>();
      // Case 22 wraps dohResolverProvider in DoubleCheck.lazy when the probe is built, so it
      // captures the placeholder object created two lines up, whose delegate is set in
      // initialize2.
      this.okHttpWsProbeProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpWsProbe>(singletonCImpl, 22));
      this.okHttpFreezeProbeProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpFreezeProbe>(singletonCImpl, 23));
      // Unscoped on its own; memoization comes from the bindClockProvider wrapper on the next
      // line.
      this.systemClockAdapterProvider = new SwitchingProvider<>(singletonCImpl, 24);
      this.bindClockProvider = DoubleCheck.provider((Provider) systemClockAdapterProvider);
      this.androidNetworkSlotSourceProvider = DoubleCheck.provider(new SwitchingProvider<AndroidNetworkSlotSource>(singletonCImpl, 25));
      this.settingsLastGoodStoreProvider = DoubleCheck.provider(new SwitchingProvider<SettingsLastGoodStore>(singletonCImpl, 26));
      this.cycleTelemetryReporterProvider = DoubleCheck.provider(new SwitchingProvider<CycleTelemetryReporter>(singletonCImpl, 27));
      this.provideSelectorParentJobProvider = DoubleCheck.provider(new SwitchingProvider<Job>(singletonCImpl, 28));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // TunnelSelector is registered first here because DohResolver, OkHttp, WsManager and many
      // others depend on it, though registration order alone builds nothing.
      this.tunnelSelectorProvider = DoubleCheck.provider(new SwitchingProvider<TunnelSelector>(singletonCImpl, 13));
      this.dohEndpointBootstrapProvider = DoubleCheck.provider(new SwitchingProvider<DohEndpointBootstrap>(singletonCImpl, 29));
      this.dohCacheProvider = DoubleCheck.provider(new SwitchingProvider<DohCache>(singletonCImpl, 30));
      // Fills the DohResolver placeholder with the memoized real provider. This must happen
      // exactly once and before any get() on the placeholder; DelegateFactory throws
      // IllegalStateException if its delegate is set twice, and calling get() before the delegate
      // is set fails as well.
      DelegateFactory.setDelegate(dohResolverProvider, DoubleCheck.provider(new SwitchingProvider<DohResolver>(singletonCImpl, 12)));
      // The OkHttpClient provider depends on DohResolver through the placeholder; since its get()
      // only runs after construction, the delegate is already in place when it does.
      this.provideOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 7));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 31));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 6));
      this.provideSyncApiProvider = DoubleCheck.provider(new SwitchingProvider<SyncApi>(singletonCImpl, 5));
      // ContactRepository has id 1 although it is registered mid-list; ids only select switch
      // cases and say nothing about creation order.
      this.contactRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ContactRepository>(singletonCImpl, 1));
      this.chatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatRepository>(singletonCImpl, 32));
      this.groupRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<GroupRepository>(singletonCImpl, 33));
      this.inviteRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<InviteRepository>(singletonCImpl, 34));
      this.pinCryptoProvider = DoubleCheck.provider(new SwitchingProvider<PinCrypto>(singletonCImpl, 36));
      this.pinManagerProvider = DoubleCheck.provider(new SwitchingProvider<PinManager>(singletonCImpl, 35));
      // MockDataSeeder's dependencies cover most repositories, so its first get() during
      // application injection is likely to build a large part of the graph.
      this.mockDataSeederProvider = DoubleCheck.provider(new SwitchingProvider<MockDataSeeder>(singletonCImpl, 0));
      this.identityCompromiseHandlerProvider = DoubleCheck.provider(new SwitchingProvider<IdentityCompromiseHandler>(singletonCImpl, 41));
      this.provideSignalProtocolStoreProvider = DoubleCheck.provider(new SwitchingProvider<SignalProtocolStoreImpl>(singletonCImpl, 40));
      this.signalManagerProvider = DoubleCheck.provider(new SwitchingProvider<SignalManager>(singletonCImpl, 39));
      this.groupKeyStoreProvider = DoubleCheck.provider(new SwitchingProvider<GroupKeyStore>(singletonCImpl, 43));
      this.groupCryptoManagerProvider = DoubleCheck.provider(new SwitchingProvider<GroupCryptoManager>(singletonCImpl, 42));
      this.groupKeyDistributorProvider = DoubleCheck.provider(new SwitchingProvider<GroupKeyDistributor>(singletonCImpl, 44));
      this.networkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkMonitor>(singletonCImpl, 47));
      this.lastActiveTrackerProvider = DoubleCheck.provider(new SwitchingProvider<LastActiveTracker>(singletonCImpl, 48));
      this.provideDbProvider = DoubleCheck.provider(new SwitchingProvider<TelemetryDb>(singletonCImpl, 51));
      this.telemetryCollectorProvider = DoubleCheck.provider(new SwitchingProvider<TelemetryCollector>(singletonCImpl, 50));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.installIdProvider = DoubleCheck.provider(new SwitchingProvider<InstallIdProvider>(singletonCImpl, 52));
      this.telemetryNetworkObserverProvider = DoubleCheck.provider(new SwitchingProvider<TelemetryNetworkObserver>(singletonCImpl, 49));
      this.wsConnectionProvider = DoubleCheck.provider(new SwitchingProvider<WsConnection>(singletonCImpl, 46));
      this.wsRouterProvider = DoubleCheck.provider(new SwitchingProvider<WsRouter>(singletonCImpl, 53));
      this.wsSignalingChannelProvider = DoubleCheck.provider(new SwitchingProvider<WsSignalingChannel>(singletonCImpl, 54));
      this.wsManagerProvider = DoubleCheck.provider(new SwitchingProvider<WsManager>(singletonCImpl, 45));
      this.provideHttpMessengerApiProvider = DoubleCheck.provider(new SwitchingProvider<HttpMessengerApi>(singletonCImpl, 56));
      this.oversizeMessageFetcherProvider = DoubleCheck.provider(new SwitchingProvider<OversizeMessageFetcher>(singletonCImpl, 57));
      this.httpMessengerProvider = DoubleCheck.provider(new SwitchingProvider<HttpMessenger>(singletonCImpl, 55));
      this.detectorImplProvider = DoubleCheck.provider(new SwitchingProvider<DetectorImpl>(singletonCImpl, 59));
      this.messagingTransportPolicyProvider = DoubleCheck.provider(new SwitchingProvider<MessagingTransportPolicy>(singletonCImpl, 58));
      this.provideDropApiProvider = DoubleCheck.provider(new SwitchingProvider<DropApi>(singletonCImpl, 60));
      this.keyGeneratorProvider = DoubleCheck.provider(new SwitchingProvider<KeyGenerator>(singletonCImpl, 61));
      // Placeholder for the second cycle: MessagePipeline needs MessagePipelineImpl, which needs
      // CallManager, and CallManager, CallSessionController and CallSignalingAdapter need the
      // pipeline. Those three receive DoubleCheck.lazy of this placeholder, so the pipeline is
      // looked up only when they first use it, not while they are constructed.
      this.messagePipelineProvider = new DelegateFactory<>();
      this.callSessionControllerProvider = DoubleCheck.provider(new SwitchingProvider<CallSessionController>(singletonCImpl, 63));
      this.callSignalingAdapterProvider = DoubleCheck.provider(new SwitchingProvider<CallSignalingAdapter>(singletonCImpl, 64));
      // Registered before messagePipelineImplProvider, but that order is irrelevant; CallManager
      // reads the pipeline only through its lazy handle.
      this.callManagerProvider = DoubleCheck.provider(new SwitchingProvider<CallManager>(singletonCImpl, 62));
      this.outboxRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<OutboxRepository>(singletonCImpl, 65));
      this.messagePipelineImplProvider = DoubleCheck.provider(new SwitchingProvider<MessagePipelineImpl>(singletonCImpl, 38));
      this.messageSenderProvider = DoubleCheck.provider(new SwitchingProvider<MessageSender>(singletonCImpl, 66));
      this.messageReceiverProvider = DoubleCheck.provider(new SwitchingProvider<MessageReceiver>(singletonCImpl, 67));
      this.outboxSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<OutboxScheduler>(singletonCImpl, 68));
      this.relayDispatcherProvider = DoubleCheck.provider(new SwitchingProvider<RelayDispatcher>(singletonCImpl, 69));
      // Sets the real pipeline provider (id 37) as the delegate. Every earlier reference to
      // messagePipelineProvider, including the lazy handles, resolves to this one memoized
      // MessagePipeline.
      DelegateFactory.setDelegate(messagePipelineProvider, DoubleCheck.provider(new SwitchingProvider<MessagePipeline>(singletonCImpl, 37)));
      this.wsSenderImplProvider = DoubleCheck.provider(new SwitchingProvider<WsSenderImpl>(singletonCImpl, 71));
    }

    @SuppressWarnings("unchecked")
    private void initialize4(final ApplicationContextModule applicationContextModuleParam) {
      this.wsRelayChannelProvider = DoubleCheck.provider(new SwitchingProvider<WsRelayChannel>(singletonCImpl, 70));
      this.presenceTrackerProvider = DoubleCheck.provider(new SwitchingProvider<PresenceTracker>(singletonCImpl, 72));
      this.provideImageLoaderProvider = DoubleCheck.provider(new SwitchingProvider<ImageLoader>(singletonCImpl, 73));
      // Worker factories only close over the singleton and read providers when create() runs, so
      // they are cheap; SingleCheck keeps one factory object without the locking DoubleCheck uses.
      this.outboxWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<OutboxWorker_AssistedFactory>(singletonCImpl, 74));
      this.signedPreKeyRotationWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<SignedPreKeyRotationWorker_AssistedFactory>(singletonCImpl, 75));
      this.wsWatchdogWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<WsWatchdogWorker_AssistedFactory>(singletonCImpl, 76));
      this.anonTelemetrySignalsProvider = DoubleCheck.provider(new SwitchingProvider<AnonTelemetrySignals>(singletonCImpl, 78));
      this.provideAnonTelemetryUploaderProvider = DoubleCheck.provider(new SwitchingProvider<AnonTelemetryUploader>(singletonCImpl, 79));
      // Controller id 77 comes after its dependencies 78 and 79 in the list, again because order
      // of assignment does not matter until get().
      this.anonTelemetryControllerProvider = DoubleCheck.provider(new SwitchingProvider<AnonTelemetryController>(singletonCImpl, 77));
      this.bypassSelectorImplProvider = DoubleCheck.provider(new SwitchingProvider<BypassSelectorImpl>(singletonCImpl, 81));
      this.tunnelActivatorImplProvider = DoubleCheck.provider(new SwitchingProvider<TunnelActivatorImpl>(singletonCImpl, 82));
      this.routerProvider = DoubleCheck.provider(new SwitchingProvider<Router>(singletonCImpl, 80));
      this.provideXrayMetricsClientProvider = DoubleCheck.provider(new SwitchingProvider<XrayMetricsClient>(singletonCImpl, 83));
      this.telemetryReporterProvider = DoubleCheck.provider(new SwitchingProvider<TelemetryReporter>(singletonCImpl, 84));
      this.updateCheckerProvider = DoubleCheck.provider(new SwitchingProvider<UpdateChecker>(singletonCImpl, 85));
      this.callHistoryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CallHistoryRepository>(singletonCImpl, 86));
      this.sessionStateProvider = DoubleCheck.provider(new SwitchingProvider<SessionState>(singletonCImpl, 87));
      this.backupRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BackupRepository>(singletonCImpl, 88));
      this.storageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<StorageRepository>(singletonCImpl, 89));
      this.diagnosticsCollectorProvider = DoubleCheck.provider(new SwitchingProvider<DiagnosticsCollector>(singletonCImpl, 90));
      this.soundEffectsProvider = DoubleCheck.provider(new SwitchingProvider<SoundEffects>(singletonCImpl, 91));
      this.deadDropPollerProvider = DoubleCheck.provider(new SwitchingProvider<DeadDropPoller>(singletonCImpl, 92));
      this.groupKeyRotatorProvider = DoubleCheck.provider(new SwitchingProvider<GroupKeyRotator>(singletonCImpl, 93));
      this.duressWiperProvider = DoubleCheck.provider(new SwitchingProvider<DuressWiper>(singletonCImpl, 94));
      this.databaseRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DatabaseRepository>(singletonCImpl, 95));
    }

    @SuppressWarnings("unchecked")
    private void initialize5(final ApplicationContextModule applicationContextModuleParam) {
      // The last block registers diagnostics and backup services. CensorshipDiagnosticTests (id
      // 98) is assigned after its dependencies 99 to 101, and BackupManager uses id 102, one of
      // the three ids served by get1.
      this.shieldControllerProvider = DoubleCheck.provider(new SwitchingProvider<ShieldController>(singletonCImpl, 96));
      this.forensicsReportWriterProvider = DoubleCheck.provider(new SwitchingProvider<ForensicsReportWriter>(singletonCImpl, 97));
      this.diagnosticProbesProvider = DoubleCheck.provider(new SwitchingProvider<DiagnosticProbes>(singletonCImpl, 99));
      this.controlHostProbeProvider = DoubleCheck.provider(new SwitchingProvider<ControlHostProbe>(singletonCImpl, 100));
      this.configAttestProbeProvider = DoubleCheck.provider(new SwitchingProvider<ConfigAttestProbe>(singletonCImpl, 101));
      this.backupManagerProvider = DoubleCheck.provider(new SwitchingProvider<BackupManager>(singletonCImpl, 102));
      this.censorshipDiagnosticTestsProvider = DoubleCheck.provider(new SwitchingProvider<CensorshipDiagnosticTests>(singletonCImpl, 98));
    }

    /**
     * Returns an empty set; no binding contributes to this set anywhere in the component.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return Collections.<Boolean>emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each retained component gets a new builder bound to this singleton, so all retained scopes
      // share the same app-wide services.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Services get builders tied to the singleton directly; they have no activity or retained
      // parent.
      return new ServiceCBuilder(singletonCImpl);
    }

    @Override
    public void injectSyncApplication(SyncApplication syncApplication) {
      injectSyncApplication2(syncApplication);
    }

    /**
     * Public accessors let code outside injection, such as entry points, reach the same memoized
     * CallManager, SettingsRepository and TunnelSelector the rest of the graph uses.
     */
    @Override
    public CallManager callManager() {
      return callManagerProvider.get();
    }

    @Override
    public SettingsRepository settingsRepository() {
      return settingsRepositoryProvider.get();
    }

    @Override
    public TunnelSelector tunnelSelector() {
      return tunnelSelectorProvider.get();
    }

    /**
     * Injects fifteen fields into the Application in a fixed order. The first get() of each
     * provider builds that object and anything it needs, so this sequence decides much of the
     * build order at start-up: the seeder first, then the message pipeline, relay channel,
     * presence tracker and so on.
     */
    private SyncApplication injectSyncApplication2(SyncApplication instance) {
      SyncApplication_MembersInjector.injectMockDataSeeder(instance, mockDataSeederProvider.get());
      // This get() is the first real use of the pipeline placeholder; its delegate was set in
      // initialize3, so the call succeeds.
      SyncApplication_MembersInjector.injectMessagePipeline(instance, messagePipelineProvider.get());
      SyncApplication_MembersInjector.injectWsRelayChannel(instance, wsRelayChannelProvider.get());
      SyncApplication_MembersInjector.injectPresenceTracker(instance, presenceTrackerProvider.get());
      SyncApplication_MembersInjector.injectImageLoader(instance, provideImageLoaderProvider.get());
      // The worker factory gets a map whose values are providers, so the workers' own dependencies
      // are not built here, only when WorkManager asks for a worker.
      SyncApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      SyncApplication_MembersInjector.injectAnonTelemetryController(instance, anonTelemetryControllerProvider.get());
      SyncApplication_MembersInjector.injectNetworkObserver(instance, telemetryNetworkObserverProvider.get());
      SyncApplication_MembersInjector.injectXrayEngine(instance, provideXrayEngineProvider.get());
      SyncApplication_MembersInjector.injectTunnelSelector(instance, tunnelSelectorProvider.get());
      SyncApplication_MembersInjector.injectRouter(instance, routerProvider.get());
      SyncApplication_MembersInjector.injectXrayMetricsClient(instance, provideXrayMetricsClientProvider.get());
      // Passes the same WsManager instance every other consumer receives; the injector's name is
      // the only place the kill-switch role appears in this component.
      SyncApplication_MembersInjector.injectWsManagerForKillSwitch(instance, wsManagerProvider.get());
      SyncApplication_MembersInjector.injectTelemetryReporter(instance, telemetryReporterProvider.get());
      SyncApplication_MembersInjector.injectUpdateChecker(instance, updateCheckerProvider.get());
      return instance;
    }

    /**
     * The singleton's switching provider covers ids 0 to 102. Each case constructs one type from
     * other singleton providers or DAO helpers; the enclosing DoubleCheck or SingleCheck wrapper,
     * not this class, decides whether the result is reused.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Handles ids 0 to 99. An id in that range that is not listed here, or a negative id,
       * reaches the default branch and throws AssertionError.
       */
      @SuppressWarnings("unchecked")
      private T get0() {
        switch (id) {
          case 0: // org.evvato.sync.data.mock.MockDataSeeder 
          // Takes eight inputs including chatDao(), which is fetched from the database at
          // construction time and kept by the seeder.
          return (T) new MockDataSeeder(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.inviteRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.pinManagerProvider.get(), singletonCImpl.chatDao());

          case 1: // org.evvato.sync.data.repository.ContactRepository 
          // The first get() here builds a long chain: SyncApi needs Retrofit, Retrofit needs
          // OkHttpClient, OkHttpClient needs TunnelSelector and DohResolver, and TunnelSelector
          // needs both tunnel engines. Asking for contacts therefore sets up the network and
          // tunnel stack as a side effect.
          return (T) new ContactRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.contactDao(), singletonCImpl.hiddenContactDao(), singletonCImpl.provideSyncApiProvider.get());

          case 2: // org.evvato.sync.data.local.SyncDatabase 
          // Opening the database needs the storage key repository, which in turn needs the auth
          // repository, so the first DAO request creates all three in that order.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.storageKeyRepositoryProvider.get());

          case 3: // org.evvato.sync.data.repository.StorageKeyRepository 
          return (T) new StorageKeyRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authRepositoryProvider.get());

          case 4: // org.evvato.sync.data.repository.AuthRepository 
          return (T) new AuthRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 5: // org.evvato.sync.network.api.SyncApi 
          // SyncApi and HttpMessengerApi (case 56) are both created from the one memoized
          // Retrofit, so they share one OkHttpClient and its configuration.
          return (T) NetworkModule_ProvideSyncApiFactory.provideSyncApi(singletonCImpl.provideRetrofitProvider.get());

          case 6: // retrofit2.Retrofit 
          // Retrofit combines the shared OkHttpClient with the shared Json instance from case 31.
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 7: // okhttp3.OkHttpClient 
          // The client is configured from seven singletons. Since Retrofit and the anonymous
          // telemetry uploader both draw on this provider, a change here affects every API built
          // on it, but not DropApi, which is built in case 60 without this client.
          return (T) NetworkModule_ProvideOkHttpFactory.provideOkHttp(singletonCImpl.authInterceptorProvider.get(), singletonCImpl.invalidTokenInterceptorProvider.get(), singletonCImpl.proxyProvider.get(), singletonCImpl.dohResolverProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.provideVpnDetectorProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 8: // org.evvato.sync.network.api.AuthInterceptor 
          return (T) new AuthInterceptor(singletonCImpl.authRepositoryProvider.get());

          case 9: // org.evvato.sync.network.api.InvalidTokenInterceptor 
          return (T) new InvalidTokenInterceptor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 10: // org.evvato.sync.network.ProxyProvider 
          return (T) new ProxyProvider(singletonCImpl.settingsRepositoryProvider.get());

          case 11: // org.evvato.sync.data.repository.SettingsRepository 
          return (T) new SettingsRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 12: // org.evvato.sync.network.DohResolver 
          // DohResolver uses TunnelSelector, the endpoint bootstrap and the cache. Its provider is
          // reached through the DelegateFactory placeholder, so this case runs at most once even
          // though several probes hold lazy references.
          return (T) new DohResolver(singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.dohEndpointBootstrapProvider.get(), singletonCImpl.dohCacheProvider.get());

          case 13: // org.evvato.sync.network.router.TunnelSelector 
          // Argument order matters: the Xray engine comes first and the ByeDpi engine second, and
          // both have type TunnelEngineApi, so a swap would not be caught by the compiler. The IO
          // dispatcher is requested from its factory directly each time and is not memoized here.
          return (T) new TunnelSelector(singletonCImpl.provideXrayTunnelEngineProvider.get(), singletonCImpl.provideByeDpiTunnelEngineProvider.get(), singletonCImpl.bindVpnSourceProvider.get(), singletonCImpl.okHttpWsProbeProvider.get(), singletonCImpl.okHttpFreezeProbeProvider.get(), singletonCImpl.bindClockProvider.get(), singletonCImpl.androidNetworkSlotSourceProvider.get(), singletonCImpl.settingsLastGoodStoreProvider.get(), singletonCImpl.cycleTelemetryReporterProvider.get(), TunnelModule_ProvideTunnelSelectorIoDispatcherFactory.provideTunnelSelectorIoDispatcher(), singletonCImpl.provideSelectorParentJobProvider.get());

          case 14: // org.evvato.sync.network.router.TunnelEngineApi 
          // The Xray tunnel engine wraps the shared XrayEngine through a new adapter; because this
          // case is memoized, the adapter is effectively a single one.
          return (T) TunnelModule_ProvideXrayTunnelEngineFactory.provideXrayTunnelEngine(singletonCImpl.xrayEngineAdapter());

          case 15: // org.evvato.sync.network.tunnel.XrayEngine 
          // XrayEngine takes the shared tunnel coroutine scope (id 16), the tunnel config and the
          // VPN detector; ByeDpiEngine and XrayMetricsClient get the same scope instance.
          return (T) TunnelModule_ProvideXrayEngineFactory.provideXrayEngine(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideTunnelScopeProvider.get(), singletonCImpl.provideTunnelConfigProvider.get(), singletonCImpl.provideVpnDetectorProvider.get());

          case 16: // kotlinx.coroutines.CoroutineScope 
          return (T) TunnelModule_ProvideTunnelScopeFactory.provideTunnelScope();

          case 17: // org.evvato.sync.network.tunnel.TunnelConfig 
          return (T) TunnelModule_ProvideTunnelConfigFactory.provideTunnelConfig(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // org.evvato.sync.network.tunnel.VpnDetector 
          return (T) TunnelModule_ProvideVpnDetectorFactory.provideVpnDetector(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // org.evvato.sync.network.router.TunnelEngineApi 
          // The ByeDpi tunnel engine wraps the adapter around the shared ByeDpiEngine, mirroring
          // case 14.
          return (T) TunnelModule_ProvideByeDpiTunnelEngineFactory.provideByeDpiTunnelEngine(singletonCImpl.byeDpiEngineAdapter());

          case 20: // org.evvato.sync.network.tunnel.ByeDpiEngine 
          return (T) TunnelModule_ProvideByeDpiEngineFactory.provideByeDpiEngine(singletonCImpl.provideTunnelScopeProvider.get());

          case 21: // org.evvato.sync.network.router.VpnDetectorVpnSource 
          return (T) new VpnDetectorVpnSource(singletonCImpl.provideVpnDetectorProvider.get());

          case 22: // org.evvato.sync.network.router.OkHttpWsProbe 
          // The probe receives DoubleCheck.lazy over the DohResolver placeholder, not the resolver
          // itself; this is what lets TunnelSelector be built before DohResolver exists. Calling
          // get() on that lazy handle returns the same memoized resolver every other consumer
          // sees.
          return (T) new OkHttpWsProbe(DoubleCheck.lazy(singletonCImpl.dohResolverProvider));

          case 23: // org.evvato.sync.network.router.OkHttpFreezeProbe 
          // Same lazy pattern as case 22; the freeze probe is also used by DetectorImpl and
          // CensorshipDiagnosticTests, which share this instance.
          return (T) new OkHttpFreezeProbe(DoubleCheck.lazy(singletonCImpl.dohResolverProvider));

          case 24: // org.evvato.sync.network.router.SystemClockAdapter 
          return (T) new SystemClockAdapter();

          case 25: // org.evvato.sync.network.router.AndroidNetworkSlotSource 
          return (T) new AndroidNetworkSlotSource(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 26: // org.evvato.sync.network.router.SettingsLastGoodStore 
          return (T) new SettingsLastGoodStore(singletonCImpl.settingsRepositoryProvider.get());

          case 27: // org.evvato.sync.network.router.CycleTelemetryReporter 
          return (T) new CycleTelemetryReporter(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 28: // kotlinx.coroutines.Job 
          // The Job comes from the Kotlin object instance of TunnelModule, not a static factory;
          // the DoubleCheck wrapper keeps it to one Job.
          return (T) TunnelModule.INSTANCE.provideSelectorParentJob();

          case 29: // org.evvato.sync.network.DohEndpointBootstrap 
          return (T) new DohEndpointBootstrap();

          case 30: // org.evvato.sync.network.DohCache 
          return (T) new DohCache(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 31: // kotlinx.serialization.json.Json 
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 32: // org.evvato.sync.data.repository.ChatRepository 
          // ChatRepository receives two DAOs, each obtained from the database at the moment this
          // case runs.
          return (T) new ChatRepository(singletonCImpl.chatDao(), singletonCImpl.messageDao());

          case 33: // org.evvato.sync.data.repository.GroupRepository 
          return (T) new GroupRepository(singletonCImpl.groupDao(), singletonCImpl.groupMessageDao(), singletonCImpl.hiddenGroupDao(), singletonCImpl.settingsRepositoryProvider.get());

          case 34: // org.evvato.sync.data.repository.InviteRepository 
          return (T) new InviteRepository(singletonCImpl.inviteDao());

          case 35: // org.evvato.sync.crypto.pin.PinManager 
          return (T) new PinManager(singletonCImpl.pinCryptoProvider.get(), singletonCImpl.authRepositoryProvider.get());

          case 36: // org.evvato.sync.crypto.pin.PinCrypto 
          return (T) new PinCrypto();

          case 37: // org.evvato.sync.data.repository.MessagePipeline 
          // MessagePipeline joins five parts, and the last four (sender, receiver, outbox
          // scheduler and relay dispatcher) are each built on the same MessagePipelineImpl
          // singleton, so all of them share its state.
          return (T) new MessagePipeline(singletonCImpl.messagePipelineImplProvider.get(), singletonCImpl.messageSenderProvider.get(), singletonCImpl.messageReceiverProvider.get(), singletonCImpl.outboxSchedulerProvider.get(), singletonCImpl.relayDispatcherProvider.get());

          case 38: // org.evvato.sync.data.repository.messaging.MessagePipelineImpl 
          // Twenty-one constructor arguments, the longest list here. It asks for
          // callManagerProvider.get(), and CallManager only holds a lazy handle to the pipeline,
          // which keeps the cycle from recursing. Five DAOs are fetched here and kept for the
          // impl's life.
          return (T) new MessagePipelineImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.signalManagerProvider.get(), singletonCImpl.groupCryptoManagerProvider.get(), singletonCImpl.groupKeyDistributorProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.httpMessengerProvider.get(), singletonCImpl.messagingTransportPolicyProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.provideDropApiProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.keyGeneratorProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.callManagerProvider.get(), singletonCImpl.messageActionDao(), singletonCImpl.outboxRepositoryProvider.get(), singletonCImpl.groupMemberDao(), singletonCImpl.groupMessageReadDao(), singletonCImpl.messageDao(), singletonCImpl.groupMessageDao());

          case 39: // org.evvato.sync.crypto.signal.SignalManager 
          // SignalManager's only input is the protocol store built in case 40.
          return (T) new SignalManager(singletonCImpl.provideSignalProtocolStoreProvider.get());

          case 40: // org.evvato.sync.crypto.signal.SignalProtocolStoreImpl 
          // The Signal protocol store is assembled from the signal DAO, auth repository and
          // identity compromise handler; the handler in turn uses contact, group and message DAOs
          // from the same database.
          return (T) CryptoModule_ProvideSignalProtocolStoreFactory.provideSignalProtocolStore(singletonCImpl.signalDao(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.identityCompromiseHandlerProvider.get());

          case 41: // org.evvato.sync.crypto.signal.IdentityCompromiseHandler 
          return (T) new IdentityCompromiseHandler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.contactDao(), singletonCImpl.groupDao(), singletonCImpl.messageDao());

          case 42: // org.evvato.sync.crypto.group.GroupCryptoManager 
          return (T) new GroupCryptoManager(singletonCImpl.groupKeyStoreProvider.get());

          case 43: // org.evvato.sync.crypto.group.GroupKeyStore 
          return (T) new GroupKeyStore(singletonCImpl.signalDao());

          case 44: // org.evvato.sync.crypto.group.GroupKeyDistributor 
          // GroupKeyDistributor shares GroupKeyStore with GroupCryptoManager because both come
          // from the one memoized store provider.
          return (T) new GroupKeyDistributor(singletonCImpl.signalManagerProvider.get(), singletonCImpl.groupKeyStoreProvider.get(), singletonCImpl.groupCryptoManagerProvider.get());

          case 45: // org.evvato.sync.network.ws.WsManager 
          // WsManager takes the connection, router and signaling channel. The signaling channel
          // (case 54) asks for wsConnectionProvider too and so receives the same connection
          // instance the manager holds.
          return (T) new WsManager(singletonCImpl.wsConnectionProvider.get(), singletonCImpl.wsRouterProvider.get(), singletonCImpl.wsSignalingChannelProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.networkMonitorProvider.get());

          case 46: // org.evvato.sync.network.ws.WsConnection 
          // WsConnection receives eight collaborators, including the same ProxyProvider and
          // DohResolver the OkHttpClient uses, so HTTP and WebSocket traffic draw on one proxy and
          // one resolver setup.
          return (T) new WsConnection(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.proxyProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.lastActiveTrackerProvider.get(), singletonCImpl.telemetryNetworkObserverProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.dohResolverProvider.get());

          case 47: // org.evvato.sync.network.NetworkMonitor 
          return (T) new NetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 48: // org.evvato.sync.network.ws.LastActiveTracker 
          return (T) new LastActiveTracker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 49: // org.evvato.sync.telemetry.TelemetryNetworkObserver 
          // TelemetryNetworkObserver is shared by WsConnection, WsRouter, CallManager and
          // CallSessionController; it writes through TelemetryCollector into the separate
          // telemetry database.
          return (T) new TelemetryNetworkObserver(singletonCImpl.telemetryCollectorProvider.get(), singletonCImpl.installIdProvider.get());

          case 50: // org.evvato.sync.telemetry.TelemetryCollector 
          return (T) new TelemetryCollector(singletonCImpl.networkEventDao());

          case 51: // org.evvato.sync.telemetry.db.TelemetryDb 
          return (T) TelemetryProvidesModule_ProvideDbFactory.provideDb(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 52: // org.evvato.sync.telemetry.InstallIdProvider 
          return (T) new InstallIdProvider(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 53: // org.evvato.sync.network.ws.WsRouter 
          return (T) new WsRouter(singletonCImpl.telemetryNetworkObserverProvider.get());

          case 54: // org.evvato.sync.network.ws.WsSignalingChannel 
          return (T) new WsSignalingChannel(singletonCImpl.wsConnectionProvider.get(), singletonCImpl.proxyProvider.get(), singletonCImpl.networkMonitorProvider.get());

          case 55: // org.evvato.sync.network.http.HttpMessenger 
          // HttpMessenger and OversizeMessageFetcher are both handed the one memoized
          // HttpMessengerApi.
          return (T) new HttpMessenger(singletonCImpl.provideHttpMessengerApiProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.oversizeMessageFetcherProvider.get());

          case 56: // org.evvato.sync.network.api.HttpMessengerApi 
          return (T) NetworkModule_ProvideHttpMessengerApiFactory.provideHttpMessengerApi(singletonCImpl.provideRetrofitProvider.get());

          case 57: // org.evvato.sync.network.http.OversizeMessageFetcher 
          return (T) new OversizeMessageFetcher(singletonCImpl.provideHttpMessengerApiProvider.get());

          case 58: // org.evvato.sync.network.http.MessagingTransportPolicy 
          // The transport policy builds on DetectorImpl plus the IO dispatcher; OutboxWorker and
          // PhantomWsService receive the same policy instance.
          return (T) new MessagingTransportPolicy(singletonCImpl.detectorImplProvider.get(), TunnelModule_ProvideTunnelSelectorIoDispatcherFactory.provideTunnelSelectorIoDispatcher());

          case 59: // org.evvato.sync.network.router.DetectorImpl 
          return (T) new DetectorImpl(singletonCImpl.networkMonitorProvider.get(), singletonCImpl.dohResolverProvider.get(), singletonCImpl.bindClockProvider.get(), singletonCImpl.androidNetworkSlotSourceProvider.get(), singletonCImpl.okHttpFreezeProbeProvider.get(), TunnelModule_ProvideTunnelSelectorIoDispatcherFactory.provideTunnelSelectorIoDispatcher());

          case 60: // org.evvato.sync.network.api.DropApi 
          // DropApi is assembled from Json, proxy, resolver, tunnel selector, VPN detector and
          // settings, without going through the Retrofit or OkHttpClient providers in cases 6 and
          // 7.
          return (T) NetworkModule_ProvideDropApiFactory.provideDropApi(singletonCImpl.provideJsonProvider.get(), singletonCImpl.proxyProvider.get(), singletonCImpl.dohResolverProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.provideVpnDetectorProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 61: // org.evvato.sync.crypto.signal.KeyGenerator 
          return (T) new KeyGenerator(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.signalDao());

          case 62: // org.evvato.sync.call.CallManager 
          // CallManager gets DoubleCheck.lazy of the pipeline placeholder. When it first calls
          // get() on that handle, it receives the same MessagePipeline as everyone else, and that
          // is where the pipeline is built if nothing asked for it earlier.
          return (T) new CallManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.wsManagerProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.callSessionControllerProvider.get(), singletonCImpl.callSignalingAdapterProvider.get(), DoubleCheck.lazy(singletonCImpl.messagePipelineProvider), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.telemetryNetworkObserverProvider.get());

          case 63: // org.evvato.sync.call.CallSessionController 
          // CallSessionController also takes a lazy pipeline, for the same cycle reason as
          // CallManager.
          return (T) new CallSessionController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy(singletonCImpl.messagePipelineProvider), singletonCImpl.telemetryNetworkObserverProvider.get());

          case 64: // org.evvato.sync.call.CallSignalingAdapter 
          // CallSignalingAdapter requests callSessionControllerProvider.get(), so it shares the
          // controller instance that CallManager receives.
          return (T) new CallSignalingAdapter(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.callSessionControllerProvider.get(), DoubleCheck.lazy(singletonCImpl.messagePipelineProvider), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.messageActionDao());

          case 65: // org.evvato.sync.data.repository.OutboxRepository 
          return (T) new OutboxRepository(singletonCImpl.outboxDao(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 66: // org.evvato.sync.data.repository.messaging.MessageSender 
          // Cases 66 to 69 each wrap the same MessagePipelineImpl, obtained through its memoized
          // provider.
          return (T) new MessageSender(singletonCImpl.messagePipelineImplProvider.get());

          case 67: // org.evvato.sync.data.repository.messaging.MessageReceiver 
          return (T) new MessageReceiver(singletonCImpl.messagePipelineImplProvider.get());

          case 68: // org.evvato.sync.data.repository.messaging.OutboxScheduler 
          return (T) new OutboxScheduler(singletonCImpl.messagePipelineImplProvider.get());

          case 69: // org.evvato.sync.data.repository.messaging.RelayDispatcher 
          return (T) new RelayDispatcher(singletonCImpl.messagePipelineImplProvider.get());

          case 70: // org.evvato.sync.network.relay.WsRelayChannel 
          return (T) new WsRelayChannel(singletonCImpl.wsSenderImplProvider.get());

          case 71: // org.evvato.sync.network.relay.WsSenderImpl 
          return (T) new WsSenderImpl(singletonCImpl.wsManagerProvider.get());

          case 72: // org.evvato.sync.presence.PresenceTracker 
          return (T) new PresenceTracker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.wsManagerProvider.get());

          case 73: // coil.ImageLoader 
          return (T) ImageLoaderModule_ProvideImageLoaderFactory.provideImageLoader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 74: // org.evvato.sync.data.repository.OutboxWorker_AssistedFactory 
          // Returns an anonymous factory. Dependencies are read from the singleton inside
          // create(), so each new OutboxWorker is given singletons as they are at run time;
          // appContext and workerParams come from the worker factory for every run.
          return (T) new OutboxWorker_AssistedFactory() {
            @Override
            public OutboxWorker create(Context appContext, WorkerParameters workerParams) {
              return new OutboxWorker(appContext, workerParams, singletonCImpl.outboxRepositoryProvider.get(), singletonCImpl.wsManagerProvider.get(), singletonCImpl.wsRelayChannelProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.groupMemberDao(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.httpMessengerProvider.get(), singletonCImpl.messagingTransportPolicyProvider.get());
            }
          };

          case 75: // org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker_AssistedFactory 
          // Each create() builds a new worker per run, while KeyGenerator and SyncApi are the
          // shared singletons.
          return (T) new SignedPreKeyRotationWorker_AssistedFactory() {
            @Override
            public SignedPreKeyRotationWorker create(Context context, WorkerParameters params) {
              return new SignedPreKeyRotationWorker(context, params, singletonCImpl.keyGeneratorProvider.get(), singletonCImpl.provideSyncApiProvider.get());
            }
          };

          case 76: // org.evvato.sync.network.ws.WsWatchdogWorker_AssistedFactory 
          // The watchdog worker gets the shared WsManager and auth repository; nothing here keeps
          // the worker instance after create() returns.
          return (T) new WsWatchdogWorker_AssistedFactory() {
            @Override
            public WsWatchdogWorker create(Context appContext, WorkerParameters workerParams) {
              return new WsWatchdogWorker(appContext, workerParams, singletonCImpl.wsManagerProvider.get(), singletonCImpl.authRepositoryProvider.get());
            }
          };

          case 77: // org.evvato.sync.network.telemetry.anon.AnonTelemetryController 
          // Controller built from signals (case 78) and uploader (case 79); both are memoized, so
          // the controller holds the single instance of each.
          return (T) new AnonTelemetryController(singletonCImpl.anonTelemetrySignalsProvider.get(), singletonCImpl.provideAnonTelemetryUploaderProvider.get());

          case 78: // org.evvato.sync.network.telemetry.anon.AnonTelemetrySignals 
          return (T) new AnonTelemetrySignals(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.detectorImplProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.wsManagerProvider.get());

          case 79: // org.evvato.sync.network.telemetry.anon.AnonTelemetryUploader 
          // Receives the OkHttpClient provider itself, not a client, so the uploader decides when
          // the client is built; later get() calls return the same client that Retrofit uses.
          return (T) AnonTelemetryModule_ProvideAnonTelemetryUploaderFactory.provideAnonTelemetryUploader(singletonCImpl.provideOkHttpProvider);

          case 80: // org.evvato.sync.network.router.Router 
          // Router combines the detector, bypass selector and tunnel activator with the same
          // TunnelSelector and last-good store the selector itself uses.
          return (T) new Router(singletonCImpl.detectorImplProvider.get(), singletonCImpl.bypassSelectorImplProvider.get(), singletonCImpl.tunnelActivatorImplProvider.get(), singletonCImpl.androidNetworkSlotSourceProvider.get(), singletonCImpl.bindVpnSourceProvider.get(), singletonCImpl.settingsLastGoodStoreProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), TunnelModule_ProvideTunnelSelectorIoDispatcherFactory.provideTunnelSelectorIoDispatcher());

          case 81: // org.evvato.sync.network.router.BypassSelectorImpl 
          return (T) new BypassSelectorImpl();

          case 82: // org.evvato.sync.network.router.TunnelActivatorImpl 
          // Like TunnelSelector, the activator takes the Xray engine first and the ByeDpi engine
          // second, both typed TunnelEngineApi; keep that order if the constructor changes.
          return (T) new TunnelActivatorImpl(singletonCImpl.provideXrayTunnelEngineProvider.get(), singletonCImpl.provideByeDpiTunnelEngineProvider.get(), singletonCImpl.okHttpWsProbeProvider.get(), singletonCImpl.bindClockProvider.get(), TunnelModule_ProvideTunnelSelectorIoDispatcherFactory.provideTunnelSelectorIoDispatcher());

          case 83: // org.evvato.sync.network.tunnel.XrayMetricsClient 
          return (T) TunnelModule_ProvideXrayMetricsClientFactory.provideXrayMetricsClient(singletonCImpl.provideXrayEngineProvider.get(), singletonCImpl.provideTunnelScopeProvider.get());

          case 84: // org.evvato.sync.network.telemetry.TelemetryReporter 
          // The reporter stores events through telemetryEventDao() from SyncDatabase and reads
          // Xray metrics from the client in case 83.
          return (T) new TelemetryReporter(singletonCImpl.provideXrayMetricsClientProvider.get(), singletonCImpl.telemetryEventDao(), singletonCImpl.wsManagerProvider.get());

          case 85: // org.evvato.sync.update.UpdateChecker 
          return (T) new UpdateChecker();

          case 86: // org.evvato.sync.data.repository.CallHistoryRepository 
          return (T) new CallHistoryRepository(singletonCImpl.messageActionDao(), singletonCImpl.messageDao());

          case 87: // org.evvato.sync.data.repository.SessionState 
          // SessionState has no dependencies, and being memoized it is one instance shared by
          // every view model that takes it.
          return (T) new SessionState();

          case 88: // org.evvato.sync.data.repository.BackupRepository 
          // BackupRepository and StorageRepository read the same message DAOs as ChatRepository
          // and GroupRepository, because every DAO comes from one database.
          return (T) new BackupRepository(singletonCImpl.contactDao(), singletonCImpl.groupDao(), singletonCImpl.messageDao(), singletonCImpl.groupMessageDao());

          case 89: // org.evvato.sync.data.repository.StorageRepository 
          return (T) new StorageRepository(singletonCImpl.messageDao(), singletonCImpl.groupMessageDao());

          case 90: // org.evvato.sync.data.diagnostics.DiagnosticsCollector 
          // The collector receives both outboxDao() and OutboxRepository; the repository was
          // itself built with its own outboxDao() call on the same database.
          return (T) new DiagnosticsCollector(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.wsConnectionProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.cycleTelemetryReporterProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.outboxDao(), singletonCImpl.outboxRepositoryProvider.get());

          case 91: // org.evvato.sync.audio.SoundEffects 
          return (T) new SoundEffects(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.settingsRepositoryProvider.get());

          case 92: // org.evvato.sync.network.ws.DeadDropPoller 
          return (T) new DeadDropPoller(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.messagePipelineProvider.get(), singletonCImpl.provideDropApiProvider.get());

          case 93: // org.evvato.sync.crypto.group.GroupKeyRotator 
          return (T) new GroupKeyRotator(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.groupKeyDistributorProvider.get(), singletonCImpl.messagePipelineProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 94: // org.evvato.sync.crypto.pin.DuressWiper 
          // DuressWiper receives thirteen arguments: eight DAOs plus the group key store, auth,
          // storage-key and settings repositories, all of them the instances used elsewhere in the
          // app.
          return (T) new DuressWiper(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.signalDao(), singletonCImpl.contactDao(), singletonCImpl.hiddenContactDao(), singletonCImpl.hiddenGroupDao(), singletonCImpl.chatDao(), singletonCImpl.messageDao(), singletonCImpl.groupDao(), singletonCImpl.groupMessageDao(), singletonCImpl.groupKeyStoreProvider.get(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.storageKeyRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 95: // org.evvato.sync.data.repository.DatabaseRepository 
          return (T) new DatabaseRepository(singletonCImpl.provideDatabaseProvider.get());

          case 96: // org.evvato.sync.network.shield.ShieldController 
          return (T) new ShieldController();

          case 97: // org.evvato.sync.network.shield.ForensicsReportWriter 
          return (T) new ForensicsReportWriter(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 98: // org.evvato.sync.ui.screens.settings.diagnostics.CensorshipDiagnosticTests 
          // The diagnostic tests share the HttpMessenger, freeze probe and TunnelSelector used for
          // real traffic, and take three probes of their own (cases 99 to 101).
          return (T) new CensorshipDiagnosticTests(singletonCImpl.okHttpFreezeProbeProvider.get(), singletonCImpl.httpMessengerProvider.get(), singletonCImpl.diagnosticProbesProvider.get(), singletonCImpl.controlHostProbeProvider.get(), singletonCImpl.tunnelSelectorProvider.get(), singletonCImpl.androidNetworkSlotSourceProvider.get(), singletonCImpl.configAttestProbeProvider.get());

          case 99: // org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticProbes 
          return (T) new DiagnosticProbes();

          // An id from 100 upward never reaches here, because get() sends it to get1; so this
          // throws only for a missing case below 100 or a negative id.
          default: throw new AssertionError(id);
        }
      }

      /**
       * Handles ids 100 to 199; only 100, 101 and 102 are defined, and any other id in that block
       * throws AssertionError.
       */
      @SuppressWarnings("unchecked")
      private T get1() {
        switch (id) {
          case 100: // org.evvato.sync.ui.screens.settings.diagnostics.ControlHostProbe 
          return (T) new ControlHostProbe();

          case 101: // org.evvato.sync.network.tunnel.ConfigAttestProbe 
          // ConfigAttestProbe uses the tunnel config, SyncApi and network slot source; requesting
          // SyncApi here builds the network stack if it does not exist yet.
          return (T) new ConfigAttestProbe(singletonCImpl.provideTunnelConfigProvider.get(), singletonCImpl.provideSyncApiProvider.get(), singletonCImpl.androidNetworkSlotSourceProvider.get());

          case 102: // org.evvato.sync.crypto.backup.BackupManager 
          // BackupCrypto is created inline with new rather than taken from a provider; since
          // BackupManager is memoized, this still happens only once per singleton component.
          return (T) new BackupManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), new BackupCrypto(), singletonCImpl.authRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.contactDao(), singletonCImpl.groupDao(), singletonCImpl.signalDao(), singletonCImpl.messageDao(), singletonCImpl.groupMessageDao(), singletonCImpl.chatDao());

          default: throw new AssertionError(id);
        }
      }

      /**
       * Integer division picks the block: id 37 gives 37 / 100 = 0 and goes to get0, and id 101
       * gives 1 and goes to get1. Java truncates toward zero, so an id of -5 also gives 0 and ends
       * in get0's default branch, while id 250 gives 2 and fails at once with AssertionError.
       */
      @Override
      public T get() {
        // Ids are split into blocks of 100 to keep each switch method small.
        switch (id / 100) {
          case 0: return get0();

          case 1: return get1();

          default: throw new AssertionError(id);
        }
      }
    }
  }
}
