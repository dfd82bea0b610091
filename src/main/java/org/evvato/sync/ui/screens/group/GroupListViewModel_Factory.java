/*
 * Builds GroupListViewModel instances for Dagger from three providers: an application Context, the
 * group repository and session state. The providers are stored when the factory is created. Each
 * get() resolves all three and hands them to newInstance, which calls the view model constructor.
 * create is a static shortcut to the constructor.
 */
package org.evvato.sync.ui.screens.group;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.SessionState;

public final class GroupListViewModel_Factory implements Factory<GroupListViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<SessionState> sessionStateProvider;

  public GroupListViewModel_Factory(Provider<Context> appContextProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    this.appContextProvider = appContextProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  @Override
  public GroupListViewModel get() {
    // Resolves the providers in the same order as the constructor parameters. Each call returns a
    // new view model object.
    return newInstance(appContextProvider.get(), groupRepositoryProvider.get(), sessionStateProvider.get());
  }

  public static GroupListViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    return new GroupListViewModel_Factory(appContextProvider, groupRepositoryProvider, sessionStateProvider);
  }

  public static GroupListViewModel newInstance(Context appContext,
      GroupRepository groupRepository, SessionState sessionState) {
    return new GroupListViewModel(appContext, groupRepository, sessionState);
  }
}
