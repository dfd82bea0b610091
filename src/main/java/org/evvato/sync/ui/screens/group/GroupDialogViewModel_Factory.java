/*
 * Builds GroupDialogViewModel instances for Dagger from ten dependency providers. Besides
 * repositories, these include a SavedStateHandle, an application Context, sound effects, the
 * websocket manager and the dead drop poller. The constructor only stores the providers, so no
 * dependency is resolved when the factory is built. Each get() resolves all ten providers in turn
 * and passes the results to newInstance, the one place the view model constructor is called.
 * create is a static wrapper over the constructor, and newInstance can be called directly when the
 * dependencies are already at hand.
 */
package org.evvato.sync.ui.screens.group;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.audio.SoundEffects;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.ws.DeadDropPoller;
import org.evvato.sync.network.ws.WsManager;

public final class GroupDialogViewModel_Factory implements Factory<GroupDialogViewModel> {
  /**
   * The SavedStateHandle arrives through a provider like every other dependency. Which handle a
   * view model receives is therefore decided by whatever binds this provider, not by this factory.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<SoundEffects> soundEffectsProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<DeadDropPoller> deadDropPollerProvider;

  private final Provider<SessionState> sessionStateProvider;

  public GroupDialogViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider, Provider<GroupRepository> groupRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<SoundEffects> soundEffectsProvider, Provider<WsManager> wsManagerProvider,
      Provider<DeadDropPoller> deadDropPollerProvider,
      Provider<SessionState> sessionStateProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.appContextProvider = appContextProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.soundEffectsProvider = soundEffectsProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.deadDropPollerProvider = deadDropPollerProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  @Override
  public GroupDialogViewModel get() {
    // Resolves the providers in parameter order, calling get() once on each, and then constructs
    // the view model. If any provider throws, construction is aborted before the view model
    // exists. Every call yields a distinct GroupDialogViewModel object.
    return newInstance(savedStateHandleProvider.get(), appContextProvider.get(), groupRepositoryProvider.get(), contactRepositoryProvider.get(), settingsRepositoryProvider.get(), messagePipelineProvider.get(), soundEffectsProvider.get(), wsManagerProvider.get(), deadDropPollerProvider.get(), sessionStateProvider.get());
  }

  public static GroupDialogViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> appContextProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<SoundEffects> soundEffectsProvider, Provider<WsManager> wsManagerProvider,
      Provider<DeadDropPoller> deadDropPollerProvider,
      Provider<SessionState> sessionStateProvider) {
    // No validation happens here. Null providers are stored as given and only fail later, when
    // get() dereferences them.
    return new GroupDialogViewModel_Factory(savedStateHandleProvider, appContextProvider, groupRepositoryProvider, contactRepositoryProvider, settingsRepositoryProvider, messagePipelineProvider, soundEffectsProvider, wsManagerProvider, deadDropPollerProvider, sessionStateProvider);
  }

  /**
   * The parameter order mirrors GroupDialogViewModel's constructor. Changing a dependency means
   * updating this signature, the argument list in get() and create together, or the factory stops
   * compiling.
   */
  public static GroupDialogViewModel newInstance(SavedStateHandle savedStateHandle,
      Context appContext, GroupRepository groupRepository, ContactRepository contactRepository,
      SettingsRepository settingsRepository, MessagePipeline messagePipeline,
      SoundEffects soundEffects, WsManager wsManager, DeadDropPoller deadDropPoller,
      SessionState sessionState) {
    return new GroupDialogViewModel(savedStateHandle, appContext, groupRepository, contactRepository, settingsRepository, messagePipeline, soundEffects, wsManager, deadDropPoller, sessionState);
  }
}
