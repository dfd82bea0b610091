/*
 * Builds a CallViewModel from three providers. create and the constructor only store the
 * providers. get reads one value from each and passes them to newInstance, which calls the view
 * model's constructor. Because the providers are asked again inside every get call, each call
 * takes fresh values from them.
 */
package org.evvato.sync.ui.screens.call;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.call.CallManager;
import org.evvato.sync.data.repository.ContactRepository;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<CallManager> callManagerProvider;

  public CallViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<CallManager> callManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public CallViewModel get() {
    // Arguments are evaluated left to right, so the saved state handle is obtained first, then the
    // contact repository, then the call manager. Each call builds a new CallViewModel.
    return newInstance(savedStateHandleProvider.get(), contactRepositoryProvider.get(), callManagerProvider.get());
  }

  public static CallViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<CallManager> callManagerProvider) {
    return new CallViewModel_Factory(savedStateHandleProvider, contactRepositoryProvider, callManagerProvider);
  }

  public static CallViewModel newInstance(SavedStateHandle savedStateHandle,
      ContactRepository contactRepository, CallManager callManager) {
    return new CallViewModel(savedStateHandle, contactRepository, callManager);
  }
}
