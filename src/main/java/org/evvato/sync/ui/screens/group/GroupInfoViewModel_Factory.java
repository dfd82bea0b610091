/*
 * Builds GroupInfoViewModel instances for Dagger from ten dependency providers. These cover
 * repositories, group key rotation and storage, the sync and drop APIs, the message pipeline,
 * session state and a SavedStateHandle. Providers are stored at construction and left untouched
 * until get() is called. get() then resolves every provider once and forwards the values to
 * newInstance, which invokes the view model constructor. create wraps the constructor, and
 * newInstance builds a view model from objects that are already resolved.
 */
package org.evvato.sync.ui.screens.group;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.group.GroupKeyRotator;
import org.evvato.sync.crypto.group.GroupKeyStore;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.api.DropApi;
import org.evvato.sync.network.api.SyncApi;

public final class GroupInfoViewModel_Factory implements Factory<GroupInfoViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<GroupKeyRotator> keyRotatorProvider;

  private final Provider<GroupKeyStore> groupKeyStoreProvider;

  /**
   * apiProvider supplies the SyncApi and sits seventh in every argument list, just before the
   * DropApi provider. Swapping the two positions would fail to compile because their types differ.
   */
  private final Provider<SyncApi> apiProvider;

  private final Provider<DropApi> dropApiProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<SessionState> sessionStateProvider;

  public GroupInfoViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<GroupKeyRotator> keyRotatorProvider,
      Provider<GroupKeyStore> groupKeyStoreProvider, Provider<SyncApi> apiProvider,
      Provider<DropApi> dropApiProvider, Provider<MessagePipeline> messagePipelineProvider,
      Provider<SessionState> sessionStateProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.keyRotatorProvider = keyRotatorProvider;
    this.groupKeyStoreProvider = groupKeyStoreProvider;
    this.apiProvider = apiProvider;
    this.dropApiProvider = dropApiProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  @Override
  public GroupInfoViewModel get() {
    // Pulls one value from each of the ten providers on every call and always constructs a new
    // view model. Whether the underlying repositories or key objects are shared depends on the
    // providers' bindings, not on this method.
    return newInstance(savedStateHandleProvider.get(), groupRepositoryProvider.get(), contactRepositoryProvider.get(), settingsRepositoryProvider.get(), keyRotatorProvider.get(), groupKeyStoreProvider.get(), apiProvider.get(), dropApiProvider.get(), messagePipelineProvider.get(), sessionStateProvider.get());
  }

  public static GroupInfoViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<GroupKeyRotator> keyRotatorProvider,
      Provider<GroupKeyStore> groupKeyStoreProvider, Provider<SyncApi> apiProvider,
      Provider<DropApi> dropApiProvider, Provider<MessagePipeline> messagePipelineProvider,
      Provider<SessionState> sessionStateProvider) {
    return new GroupInfoViewModel_Factory(savedStateHandleProvider, groupRepositoryProvider, contactRepositoryProvider, settingsRepositoryProvider, keyRotatorProvider, groupKeyStoreProvider, apiProvider, dropApiProvider, messagePipelineProvider, sessionStateProvider);
  }

  /**
   * Builds the view model straight from resolved objects, bypassing the providers. Because get()
   * funnels through here, a constructor change needs only this call edited plus the matching
   * signatures.
   */
  public static GroupInfoViewModel newInstance(SavedStateHandle savedStateHandle,
      GroupRepository groupRepository, ContactRepository contactRepository,
      SettingsRepository settingsRepository, GroupKeyRotator keyRotator,
      GroupKeyStore groupKeyStore, SyncApi api, DropApi dropApi,
      MessagePipeline messagePipeline, SessionState sessionState) {
    return new GroupInfoViewModel(savedStateHandle, groupRepository, contactRepository, settingsRepository, keyRotator, groupKeyStore, api, dropApi, messagePipeline, sessionState);
  }
}
