/*
 * Builds MockDataSeeder objects for Dagger. The factory holds one Provider for each of the eight
 * collaborators the seeder's constructor takes: six repositories, the PinManager and the ChatDao.
 * Nothing is resolved when the factory is built. Each get() asks every provider for its value in
 * constructor order and passes the values to newInstance, which calls the constructor. create is
 * the static way to wire the providers, and newInstance lets callers that already hold the objects
 * skip the providers.
 */
package org.evvato.sync.data.mock;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.pin.PinManager;
import org.evvato.sync.data.local.dao.ChatDao;
import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.InviteRepository;
import org.evvato.sync.data.repository.SettingsRepository;

public final class MockDataSeeder_Factory implements Factory<MockDataSeeder> {
  /**
   * Providers are kept rather than values, so a dependency is only requested when a seeder is
   * built; the same holds for the seven fields below.
   */
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<InviteRepository> inviteRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PinManager> pinManagerProvider;

  private final Provider<ChatDao> chatDaoProvider;

  /**
   * Only stores the providers and never calls get() on them, so a dependency that cannot yet be
   * built fails on the first get() of this factory, not here.
   */
  public MockDataSeeder_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<InviteRepository> inviteRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<PinManager> pinManagerProvider,
      Provider<ChatDao> chatDaoProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.inviteRepositoryProvider = inviteRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.pinManagerProvider = pinManagerProvider;
    this.chatDaoProvider = chatDaoProvider;
  }

  /**
   * Each call builds a new MockDataSeeder. Whether the eight arguments are shared objects or fresh
   * ones depends on how each provider was bound, because this factory does no caching of its own.
   */
  @Override
  public MockDataSeeder get() {
    return newInstance(contactRepositoryProvider.get(), chatRepositoryProvider.get(), groupRepositoryProvider.get(), inviteRepositoryProvider.get(), settingsRepositoryProvider.get(), authRepositoryProvider.get(), pinManagerProvider.get(), chatDaoProvider.get());
  }

  /**
   * Returns a new factory on every call; nothing is shared between factories made this way except
   * the providers passed in.
   */
  public static MockDataSeeder_Factory create(Provider<ContactRepository> contactRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<InviteRepository> inviteRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<PinManager> pinManagerProvider,
      Provider<ChatDao> chatDaoProvider) {
    return new MockDataSeeder_Factory(contactRepositoryProvider, chatRepositoryProvider, groupRepositoryProvider, inviteRepositoryProvider, settingsRepositoryProvider, authRepositoryProvider, pinManagerProvider, chatDaoProvider);
  }

  /**
   * Plain constructor call with no provider involved, so every argument passed here reaches
   * MockDataSeeder unchanged.
   */
  public static MockDataSeeder newInstance(ContactRepository contactRepository,
      ChatRepository chatRepository, GroupRepository groupRepository,
      InviteRepository inviteRepository, SettingsRepository settingsRepository,
      AuthRepository authRepository, PinManager pinManager, ChatDao chatDao) {
    return new MockDataSeeder(contactRepository, chatRepository, groupRepository, inviteRepository, settingsRepository, authRepository, pinManager, chatDao);
  }
}
