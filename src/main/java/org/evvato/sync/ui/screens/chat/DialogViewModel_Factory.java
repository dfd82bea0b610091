/*
 * Creates DialogViewModel instances from eight providers: the saved state handle, the application
 * context, the chat, contact and settings repositories, the message pipeline, the sound effects
 * and the WsManager. The constructor and create only store the providers. get reads one value from
 * each and passes them, in declaration order, to newInstance. newInstance is the one place that
 * calls the view model's constructor, so a change to that constructor must be mirrored in get,
 * create and newInstance together.
 */
package org.evvato.sync.ui.screens.chat;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.audio.SoundEffects;
import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.ws.WsManager;

public final class DialogViewModel_Factory implements Factory<DialogViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<SoundEffects> soundEffectsProvider;

  private final Provider<WsManager> wsManagerProvider;

  /**
   * Only stores the eight providers and reads none of them, so no dependency, the saved state
   * handle included, is obtained until get is called.
   */
  public DialogViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<SoundEffects> soundEffectsProvider, Provider<WsManager> wsManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.appContextProvider = appContextProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.soundEffectsProvider = soundEffectsProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  @Override
  public DialogViewModel get() {
    // Arguments are evaluated left to right: the saved state handle is resolved first and the
    // WsManager last. If one provider throws, the providers after it are not reached and no view
    // model is built. Each successful call returns a new DialogViewModel.
    return newInstance(savedStateHandleProvider.get(), appContextProvider.get(), chatRepositoryProvider.get(), contactRepositoryProvider.get(), settingsRepositoryProvider.get(), messagePipelineProvider.get(), soundEffectsProvider.get(), wsManagerProvider.get());
  }

  public static DialogViewModel_Factory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<SoundEffects> soundEffectsProvider, Provider<WsManager> wsManagerProvider) {
    // Calling create is the same as calling the constructor, and it returns a separate factory
    // each time.
    return new DialogViewModel_Factory(savedStateHandleProvider, appContextProvider, chatRepositoryProvider, contactRepositoryProvider, settingsRepositoryProvider, messagePipelineProvider, soundEffectsProvider, wsManagerProvider);
  }

  public static DialogViewModel newInstance(SavedStateHandle savedStateHandle, Context appContext,
      ChatRepository chatRepository, ContactRepository contactRepository,
      SettingsRepository settingsRepository, MessagePipeline messagePipeline,
      SoundEffects soundEffects, WsManager wsManager) {
    // newInstance bypasses the providers, so a caller holding all eight objects can build the view
    // model directly, and every call constructs a new one.
    return new DialogViewModel(savedStateHandle, appContext, chatRepository, contactRepository, settingsRepository, messagePipeline, soundEffects, wsManager);
  }
}
