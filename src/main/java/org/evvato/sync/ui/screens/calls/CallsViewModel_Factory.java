/*
 * Builds a CallsViewModel from a call history repository, a contact repository and a session
 * state, each taken from its own provider when get runs. create and the constructor only store the
 * providers. newInstance is the one place that calls the view model's constructor, so any change
 * to that constructor's parameters needs matching changes here, in the same order.
 */
package org.evvato.sync.ui.screens.calls;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.CallHistoryRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.SessionState;

public final class CallsViewModel_Factory implements Factory<CallsViewModel> {
  private final Provider<CallHistoryRepository> callHistoryRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SessionState> sessionStateProvider;

  public CallsViewModel_Factory(Provider<CallHistoryRepository> callHistoryRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    this.callHistoryRepositoryProvider = callHistoryRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  @Override
  public CallsViewModel get() {
    // Providers are read left to right, call history first and session state last, and each call
    // yields a new CallsViewModel.
    return newInstance(callHistoryRepositoryProvider.get(), contactRepositoryProvider.get(), sessionStateProvider.get());
  }

  public static CallsViewModel_Factory create(
      Provider<CallHistoryRepository> callHistoryRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    return new CallsViewModel_Factory(callHistoryRepositoryProvider, contactRepositoryProvider, sessionStateProvider);
  }

  public static CallsViewModel newInstance(CallHistoryRepository callHistoryRepository,
      ContactRepository contactRepository, SessionState sessionState) {
    return new CallsViewModel(callHistoryRepository, contactRepository, sessionState);
  }
}
