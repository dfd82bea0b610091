/*
 * Builds MessageSeenViewModel instances for Dagger from two providers, one for a
 * GroupMessageReadDao and one for a ContactRepository. get resolves both and delegates to
 * newInstance. create and the constructor only store the providers.
 */
package org.evvato.sync.ui.components;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.GroupMessageReadDao;
import org.evvato.sync.data.repository.ContactRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class MessageSeenViewModel_Factory implements Factory<MessageSeenViewModel> {
  private final Provider<GroupMessageReadDao> groupMessageReadDaoProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  public MessageSeenViewModel_Factory(Provider<GroupMessageReadDao> groupMessageReadDaoProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    this.groupMessageReadDaoProvider = groupMessageReadDaoProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
  }

  @Override
  public MessageSeenViewModel get() {
    // Both providers are queried on each call, so every get yields a new view model. The
    // dependencies' own lifetimes follow their providers.
    return newInstance(groupMessageReadDaoProvider.get(), contactRepositoryProvider.get());
  }

  // Equivalent to the constructor. Nothing is resolved until get is called.
  public static MessageSeenViewModel_Factory create(
      Provider<GroupMessageReadDao> groupMessageReadDaoProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    return new MessageSeenViewModel_Factory(groupMessageReadDaoProvider, contactRepositoryProvider);
  }

  // Constructs the view model from already resolved dependencies without touching any provider.
  // Arguments pass through in constructor order.
  public static MessageSeenViewModel newInstance(GroupMessageReadDao groupMessageReadDao,
      ContactRepository contactRepository) {
    return new MessageSeenViewModel(groupMessageReadDao, contactRepository);
  }
}
