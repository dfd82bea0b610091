/*
 * Defines the Dagger component tree for SyncApplication. The root, SingletonC, installs the
 * app-wide modules and builder modules for two children, ActivityRetainedC and ServiceC.
 * ActivityRetainedC installs builders for ActivityC and ViewModelC, ActivityC installs builders
 * for FragmentC and ViewC, and FragmentC installs the builder for ViewWithFragmentC. Each builder
 * module names its child in the subcomponents attribute and binds the child's Builder to the
 * matching Hilt builder interface, which lets Hilt's component managers request a child by asking
 * the parent for that interface. Bindings in a parent are visible to all of its descendants but
 * never the reverse, and the injector and entry-point interfaces each component implements decide
 * what it can inject or expose.
 */
package org.evvato.sync;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import org.evvato.sync.call.CallForegroundService_GeneratedInjector;
import org.evvato.sync.call.CallManagerEntryPoint;
import org.evvato.sync.call.IncomingCallActivity_GeneratedInjector;
import org.evvato.sync.crypto.signal.SignedPreKeyRotationWorker_HiltModule;
import org.evvato.sync.data.repository.OutboxWorker_HiltModule;
import org.evvato.sync.di.CryptoModule;
import org.evvato.sync.di.DatabaseModule;
import org.evvato.sync.di.ImageLoaderModule;
import org.evvato.sync.di.NetworkModule;
import org.evvato.sync.di.RelayModule;
import org.evvato.sync.di.RouterModule;
import org.evvato.sync.di.TunnelBindingsModule;
import org.evvato.sync.di.TunnelModule;
import org.evvato.sync.network.telemetry.anon.AnonTelemetryModule;
import org.evvato.sync.network.ws.BootReceiverEntryPoint;
import org.evvato.sync.network.ws.PhantomWsService_GeneratedInjector;
import org.evvato.sync.network.ws.WsWatchdogWorker_HiltModule;
import org.evvato.sync.telemetry.di.TelemetryBindModule;
import org.evvato.sync.telemetry.di.TelemetryProvidesModule;
import org.evvato.sync.ui.components.MessageSeenViewModel_HiltModules;
import org.evvato.sync.ui.components.NetworkStatusBadgeEntryPoint;
import org.evvato.sync.ui.components.WhoReactedViewModel_HiltModules;
import org.evvato.sync.ui.screens.auth.InviteEntryViewModel_HiltModules;
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel_HiltModules;
import org.evvato.sync.ui.screens.auth.SetupViewModel_HiltModules;
import org.evvato.sync.ui.screens.call.CallViewModel_HiltModules;
import org.evvato.sync.ui.screens.calls.CallsViewModel_HiltModules;
import org.evvato.sync.ui.screens.chat.ChatListViewModel_HiltModules;
import org.evvato.sync.ui.screens.chat.DialogViewModel_HiltModules;
import org.evvato.sync.ui.screens.contact.ContactEditViewModel_HiltModules;
import org.evvato.sync.ui.screens.contact.ContactsViewModel_HiltModules;
import org.evvato.sync.ui.screens.forward.ForwardPickerViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupCreateViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupDialogViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupInfoViewModel_HiltModules;
import org.evvato.sync.ui.screens.group.GroupListViewModel_HiltModules;
import org.evvato.sync.ui.screens.invite.InvitesViewModel_HiltModules;
import org.evvato.sync.ui.screens.lock.LockScreenViewModel_HiltModules;
import org.evvato.sync.ui.screens.pd.ChangePinViewModel_HiltModules;
import org.evvato.sync.ui.screens.pd.PDSetupViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.SettingsViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel_HiltModules;
import org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel_HiltModules;

/**
 * Hilt component hierarchy generated for org.evvato.sync.SyncApplication.
 */
public final class SyncApplication_HiltComponents {
  /**
   * The private constructor keeps this holder of nested modules and components from being
   * instantiated.
   */
  private SyncApplication_HiltComponents() {
  }

  /**
   * Listed in SingletonC's modules, so ActivityRetainedC becomes a direct child of the singleton
   * component.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Also listed by SingletonC, so services get their own component directly under the root and
   * never see activity or view-model bindings.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, not ActivityC, so view models sit beside activities under the
   * retained component and cannot inject activity-level bindings.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, so an activity component can use anything bound in
   * ActivityRetainedC and SingletonC.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by ActivityC, so each fragment component hangs under the component of its host
   * activity.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by FragmentC, so views attached to a fragment get a component that can reach
   * fragment bindings.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC and not by FragmentC, so ViewC sees activity bindings but none from a
   * fragment.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Only MainActivity and IncomingCallActivity have injector interfaces here, so they are the only
   * activities this component can field-inject. The remaining interfaces expose the default view
   * model factories and the builders for FragmentC and ViewC.
   */
  @Subcomponent(
      modules = {
        HiltWrapper_ActivityModule.class,
        HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
        FragmentCBuilderModule.class,
        ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      MainActivity_GeneratedInjector,
      IncomingCallActivity_GeneratedInjector,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Extending ActivityComponentBuilder is what lets ActivityCBuilderModule return this Builder
    // as that Hilt type.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * No modules and no injectors: this component adds no bindings of its own and only passes on
   * what its ancestors provide.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Like ViewWithFragmentC, it installs nothing, so every binding a view gets here comes from
   * ActivityC or above.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each BindsModule adds one view model to the map that HiltViewModelFactory reads through
   * ViewModelFactoriesEntryPoint. The 24 view models listed here are the same 24 whose KeyModule
   * ActivityRetainedC installs, and the factory relies on both halves being present for a given
   * view model.
   */
  @Subcomponent(
      modules = {
        ContactsViewModel_HiltModules.BindsModule.class,
        ContactEditViewModel_HiltModules.BindsModule.class,
        SettingsViewModel_HiltModules.BindsModule.class,
        InviteEntryViewModel_HiltModules.BindsModule.class,
        HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
        ChatListViewModel_HiltModules.BindsModule.class,
        DialogViewModel_HiltModules.BindsModule.class,
        ForwardPickerViewModel_HiltModules.BindsModule.class,
        WhoReactedViewModel_HiltModules.BindsModule.class,
        MessageSeenViewModel_HiltModules.BindsModule.class,
        GroupCreateViewModel_HiltModules.BindsModule.class,
        GroupListViewModel_HiltModules.BindsModule.class,
        GroupInfoViewModel_HiltModules.BindsModule.class,
        GroupDialogViewModel_HiltModules.BindsModule.class,
        CallViewModel_HiltModules.BindsModule.class,
        CallsViewModel_HiltModules.BindsModule.class,
        LockScreenViewModel_HiltModules.BindsModule.class,
        SetupViewModel_HiltModules.BindsModule.class,
        SeedPhraseViewModel_HiltModules.BindsModule.class,
        ChangePinViewModel_HiltModules.BindsModule.class,
        PDSetupViewModel_HiltModules.BindsModule.class,
        CreateBackupViewModel_HiltModules.BindsModule.class,
        InvitesViewModel_HiltModules.BindsModule.class,
        SystemTestsViewModel_HiltModules.BindsModule.class,
        DiagnosticsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * FragmentC injects no fragment directly. It exposes the default view model factory for
   * fragments and the builder for ViewWithFragmentC.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Holds state that outlives one activity instance, such as the retained lifecycle and
   * SavedStateHandle support. Its KeyModule list names which view model classes the Hilt factory
   * may create, and it must match the BindsModule list in ViewModelC.
   */
  @Subcomponent(
      modules = {
        HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
        ActivityCBuilderModule.class,
        HiltWrapper_SavedStateHandleModule.class,
        ViewModelCBuilderModule.class,
        ContactsViewModel_HiltModules.KeyModule.class,
        ContactEditViewModel_HiltModules.KeyModule.class,
        SettingsViewModel_HiltModules.KeyModule.class,
        InviteEntryViewModel_HiltModules.KeyModule.class,
        ChatListViewModel_HiltModules.KeyModule.class,
        DialogViewModel_HiltModules.KeyModule.class,
        ForwardPickerViewModel_HiltModules.KeyModule.class,
        WhoReactedViewModel_HiltModules.KeyModule.class,
        MessageSeenViewModel_HiltModules.KeyModule.class,
        GroupCreateViewModel_HiltModules.KeyModule.class,
        GroupListViewModel_HiltModules.KeyModule.class,
        GroupInfoViewModel_HiltModules.KeyModule.class,
        GroupDialogViewModel_HiltModules.KeyModule.class,
        CallViewModel_HiltModules.KeyModule.class,
        CallsViewModel_HiltModules.KeyModule.class,
        LockScreenViewModel_HiltModules.KeyModule.class,
        SetupViewModel_HiltModules.KeyModule.class,
        SeedPhraseViewModel_HiltModules.KeyModule.class,
        ChangePinViewModel_HiltModules.KeyModule.class,
        PDSetupViewModel_HiltModules.KeyModule.class,
        CreateBackupViewModel_HiltModules.KeyModule.class,
        InvitesViewModel_HiltModules.KeyModule.class,
        SystemTestsViewModel_HiltModules.KeyModule.class,
        DiagnosticsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Extending ActivityRetainedComponentBuilder lets ActivityRetainedCBuilderModule bind this
    // Builder as that Hilt type.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * CallForegroundService and PhantomWsService are the two services injected here. ServiceC
   * installs no modules, so both services see only bindings from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent,
      CallForegroundService_GeneratedInjector,
      PhantomWsService_GeneratedInjector {
    /**
     * Extending ServiceComponentBuilder is what lets ServiceCBuilderModule bind this Builder.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
        ImageLoaderModule.class,
        TelemetryProvidesModule.class,
        TunnelBindingsModule.class,
        TunnelModule.class,
        HiltWrapper_WorkerFactoryModule.class,
        OutboxWorker_HiltModule.class,
        SignedPreKeyRotationWorker_HiltModule.class,
        WsWatchdogWorker_HiltModule.class,
        ApplicationContextModule.class,
        HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
        CryptoModule.class,
        DatabaseModule.class,
        NetworkModule.class,
        AnonTelemetryModule.class,
        RouterModule.class,
        RelayModule.class,
        TelemetryBindModule.class,
        ActivityRetainedCBuilderModule.class,
        ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements SingletonComponent,
      SyncApplication_GeneratedInjector,
      CallManagerEntryPoint,
      BootReceiverEntryPoint,
      NetworkStatusBadgeEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      GeneratedComponent {
  }
}
