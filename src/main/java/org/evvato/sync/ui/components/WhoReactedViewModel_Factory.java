/*
 * Builds WhoReactedViewModel instances for Dagger from a ContactRepository provider and a
 * SettingsRepository provider. get resolves both and delegates to newInstance. create and the
 * constructor only store the providers.
 */
package org.evvato.sync.ui.components;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.SettingsRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class WhoReactedViewModel_Factory implements Factory<WhoReactedViewModel> {
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public WhoReactedViewModel_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public WhoReactedViewModel get() {
    // Both providers are queried on each call, so every get yields a new view model. The
    // repositories' lifetimes follow their providers.
    return newInstance(contactRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  // Equivalent to the constructor. Nothing is resolved until get is called.
  public static WhoReactedViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new WhoReactedViewModel_Factory(contactRepositoryProvider, settingsRepositoryProvider);
  }

  // Constructs the view model from already resolved repositories without touching any provider.
  // Arguments pass through in constructor order.
  public static WhoReactedViewModel newInstance(ContactRepository contactRepository,
      SettingsRepository settingsRepository) {
    return new WhoReactedViewModel(contactRepository, settingsRepository);
  }
}
