/*
 * Supplies GroupRepository instances that combine three DAOs, for groups, group messages and
 * hidden groups, with a SettingsRepository. get() resolves the four providers left to right at
 * call time and passes the values to newInstance. The settings repository therefore comes from its
 * own binding rather than from this class. No instance is cached here.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.GroupDao;
import org.evvato.sync.data.local.dao.GroupMessageDao;
import org.evvato.sync.data.local.dao.HiddenGroupDao;

public final class GroupRepository_Factory implements Factory<GroupRepository> {
  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<GroupMessageDao> groupMessageDaoProvider;

  private final Provider<HiddenGroupDao> hiddenGroupDaoProvider;

  /**
   * The only dependency that is itself a repository. Its provider runs last in get(), after the
   * three DAO providers.
   */
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public GroupRepository_Factory(Provider<GroupDao> groupDaoProvider,
      Provider<GroupMessageDao> groupMessageDaoProvider,
      Provider<HiddenGroupDao> hiddenGroupDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.groupDaoProvider = groupDaoProvider;
    this.groupMessageDaoProvider = groupMessageDaoProvider;
    this.hiddenGroupDaoProvider = hiddenGroupDaoProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public GroupRepository get() {
    return newInstance(groupDaoProvider.get(), groupMessageDaoProvider.get(), hiddenGroupDaoProvider.get(), settingsRepositoryProvider.get());
  }

  public static GroupRepository_Factory create(Provider<GroupDao> groupDaoProvider,
      Provider<GroupMessageDao> groupMessageDaoProvider,
      Provider<HiddenGroupDao> hiddenGroupDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new GroupRepository_Factory(groupDaoProvider, groupMessageDaoProvider, hiddenGroupDaoProvider, settingsRepositoryProvider);
  }

  /**
   * Passes its arguments straight to the constructor with no checks.
   */
  public static GroupRepository newInstance(GroupDao groupDao,
      GroupMessageDao groupMessageDao, HiddenGroupDao hiddenGroupDao,
      SettingsRepository settingsRepository) {
    return new GroupRepository(groupDao, groupMessageDao, hiddenGroupDao, settingsRepository);
  }
}
