/*
 * Builds GroupCreateViewModel instances for Dagger from seven dependency providers. The
 * constructor only stores the providers, so nothing is resolved when the factory itself is
 * created. Each get() pulls one value from every provider and hands them to newInstance, which is
 * where the view model constructor is called. create is a static wrapper over the constructor, and
 * newInstance can also be called directly with dependencies that are already resolved, skipping
 * the providers.
 */
package org.evvato.sync.ui.screens.group;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.group.GroupKeyDistributor;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.api.DropApi;
import org.evvato.sync.network.api.SyncApi;

public final class GroupCreateViewModel_Factory implements Factory<GroupCreateViewModel> {
  /**
   * Providers are held rather than the values themselves, so each dependency is looked up only
   * when get() runs, not when the factory is built.
   */
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SyncApi> apiProvider;

  private final Provider<DropApi> dropApiProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<GroupKeyDistributor> groupKeyDistributorProvider;

  public GroupCreateViewModel_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider, Provider<SyncApi> apiProvider,
      Provider<DropApi> dropApiProvider, Provider<MessagePipeline> messagePipelineProvider,
      Provider<GroupKeyDistributor> groupKeyDistributorProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.apiProvider = apiProvider;
    this.dropApiProvider = dropApiProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.groupKeyDistributorProvider = groupKeyDistributorProvider;
  }

  @Override
  public GroupCreateViewModel get() {
    // Each call asks every provider again and constructs a new view model object. Whether the
    // repositories and APIs are shared between those objects depends on how each Provider is
    // bound, not on this class. A null provider fails here with a NullPointerException, not at
    // construction.
    return newInstance(contactRepositoryProvider.get(), groupRepositoryProvider.get(), settingsRepositoryProvider.get(), apiProvider.get(), dropApiProvider.get(), messagePipelineProvider.get(), groupKeyDistributorProvider.get());
  }

  public static GroupCreateViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider, Provider<SyncApi> apiProvider,
      Provider<DropApi> dropApiProvider, Provider<MessagePipeline> messagePipelineProvider,
      Provider<GroupKeyDistributor> groupKeyDistributorProvider) {
    return new GroupCreateViewModel_Factory(contactRepositoryProvider, groupRepositoryProvider, settingsRepositoryProvider, apiProvider, dropApiProvider, messagePipelineProvider, groupKeyDistributorProvider);
  }

  /**
   * The parameter order must match GroupCreateViewModel's constructor exactly. get() passes
   * provider values in the same order, so adding or reordering a dependency means editing this
   * signature, the call in get(), the constructor and create together.
   */
  public static GroupCreateViewModel newInstance(ContactRepository contactRepository,
      GroupRepository groupRepository, SettingsRepository settingsRepository, SyncApi api,
      DropApi dropApi, MessagePipeline messagePipeline,
      GroupKeyDistributor groupKeyDistributor) {
    return new GroupCreateViewModel(contactRepository, groupRepository, settingsRepository, api, dropApi, messagePipeline, groupKeyDistributor);
  }
}
