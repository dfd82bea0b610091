/*
 * Builds ContactsViewModel instances from a ContactRepository provider and a SessionState
 * provider. create wraps both providers in a factory, and get resolves each provider on every
 * call, then hands the results to newInstance. No view model is cached here.
 */
package org.evvato.sync.ui.screens.contact;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.SessionState;

public final class ContactsViewModel_Factory implements Factory<ContactsViewModel> {
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SessionState> sessionStateProvider;

  public ContactsViewModel_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  @Override
  public ContactsViewModel get() {
    // Argument order must match newInstance, which mirrors the ContactsViewModel constructor.
    return newInstance(contactRepositoryProvider.get(), sessionStateProvider.get());
  }

  public static ContactsViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    return new ContactsViewModel_Factory(contactRepositoryProvider, sessionStateProvider);
  }

  /**
   * Static path for callers that already hold both dependencies, bypassing the providers entirely.
   */
  public static ContactsViewModel newInstance(ContactRepository contactRepository,
      SessionState sessionState) {
    return new ContactsViewModel(contactRepository, sessionState);
  }
}
