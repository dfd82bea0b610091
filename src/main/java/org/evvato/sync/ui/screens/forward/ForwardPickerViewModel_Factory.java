/*
 * Builds ForwardPickerViewModel instances from providers of the contact, group, chat and settings
 * repositories and a MessagePipeline. create wraps the providers in a factory. Each get call
 * resolves every provider once and passes the values to newInstance, which invokes the view model
 * constructor in that order. Nothing is cached, so every get produces a new view model.
 */
package org.evvato.sync.ui.screens.forward;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SettingsRepository;

public final class ForwardPickerViewModel_Factory implements Factory<ForwardPickerViewModel> {
  /**
   * Providers are stored unresolved, so constructing this factory fetches no dependency.
   */
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  public ForwardPickerViewModel_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.messagePipelineProvider = messagePipelineProvider;
  }

  @Override
  public ForwardPickerViewModel get() {
    // Each call fetches fresh values from all five providers; the argument order must match
    // newInstance's parameters.
    return newInstance(contactRepositoryProvider.get(), groupRepositoryProvider.get(), chatRepositoryProvider.get(), settingsRepositoryProvider.get(), messagePipelineProvider.get());
  }

  /**
   * Static equivalent of the constructor; it forwards the providers unchanged, with no checks of
   * its own.
   */
  public static ForwardPickerViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider) {
    return new ForwardPickerViewModel_Factory(contactRepositoryProvider, groupRepositoryProvider, chatRepositoryProvider, settingsRepositoryProvider, messagePipelineProvider);
  }

  /**
   * Lets callers that already hold the dependencies skip the providers; its parameter order must
   * track the view model constructor.
   */
  public static ForwardPickerViewModel newInstance(ContactRepository contactRepository,
      GroupRepository groupRepository, ChatRepository chatRepository,
      SettingsRepository settingsRepository, MessagePipeline messagePipeline) {
    return new ForwardPickerViewModel(contactRepository, groupRepository, chatRepository, settingsRepository, messagePipeline);
  }
}
