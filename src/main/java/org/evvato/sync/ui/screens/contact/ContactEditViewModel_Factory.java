/*
 * Builds ContactEditViewModel instances for a Dagger Factory from five providers: a
 * SavedStateHandle, the contact, chat and settings repositories, and a SignalManager. create wraps
 * the providers in a factory. Each get call pulls one value from every provider and passes them to
 * newInstance, which calls the view model constructor in a fixed argument order. Nothing is
 * cached, so every get yields a new view model built from whatever the providers return at that
 * moment.
 */
package org.evvato.sync.ui.screens.contact;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.signal.SignalManager;
import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.SettingsRepository;

public final class ContactEditViewModel_Factory implements Factory<ContactEditViewModel> {
  /**
   * Providers are held rather than resolved values, so no dependency is fetched until get runs.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SignalManager> signalManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public ContactEditViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SignalManager> signalManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.signalManagerProvider = signalManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public ContactEditViewModel get() {
    // Dependencies are resolved here on each call rather than in the constructor, and their order
    // must match newInstance's parameters.
    return newInstance(savedStateHandleProvider.get(), contactRepositoryProvider.get(), chatRepositoryProvider.get(), signalManagerProvider.get(), settingsRepositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor; it passes the providers through with no checks of its
   * own.
   */
  public static ContactEditViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SignalManager> signalManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new ContactEditViewModel_Factory(savedStateHandleProvider, contactRepositoryProvider, chatRepositoryProvider, signalManagerProvider, settingsRepositoryProvider);
  }

  /**
   * Lets callers that already hold the dependencies skip the providers; its parameter order must
   * stay in step with the view model constructor.
   */
  public static ContactEditViewModel newInstance(SavedStateHandle savedStateHandle,
      ContactRepository contactRepository, ChatRepository chatRepository,
      SignalManager signalManager, SettingsRepository settingsRepository) {
    return new ContactEditViewModel(savedStateHandle, contactRepository, chatRepository, signalManager, settingsRepository);
  }
}
