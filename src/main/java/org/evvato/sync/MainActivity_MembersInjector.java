/*
 * Fills five fields of a MainActivity from Dagger providers. The constructor, or the equivalent
 * create factory, stores one Provider per dependency. injectMembers then calls get on each
 * provider in a fixed order (auth, settings, database, call manager, contacts) and passes each
 * result to a static setter that writes the activity field directly. The static setters can also
 * be called on their own to set one field without touching the others.
 */
package org.evvato.sync;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.evvato.sync.call.CallManager;
import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.SettingsRepository;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Each provider is asked again on every injectMembers call; whether get returns a new object or
   * a shared one depends on the scope of that binding.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SyncDatabase> databaseProvider;

  private final Provider<CallManager> callManagerProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  public MainActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SyncDatabase> databaseProvider, Provider<CallManager> callManagerProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.databaseProvider = databaseProvider;
    this.callManagerProvider = callManagerProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
  }

  /**
   * Same as calling the constructor: nothing is cached, so each call returns a separate injector
   * holding the same five providers.
   */
  public static MembersInjector<MainActivity> create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SyncDatabase> databaseProvider, Provider<CallManager> callManagerProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    return new MainActivity_MembersInjector(authRepositoryProvider, settingsRepositoryProvider, databaseProvider, callManagerProvider, contactRepositoryProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get is called here rather than in the constructor, so no dependency is built until an
    // activity is injected; if one get throws, the fields already assigned stay set and the later
    // ones stay unset.
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectCallManager(instance, callManagerProvider.get());
    injectContactRepository(instance, contactRepositoryProvider.get());
  }

  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    // A direct field write like this compiles only if the MainActivity field is visible from this
    // package, so making it private would break injection.
    instance.authRepository = authRepository;
  }

  public static void injectSettingsRepository(MainActivity instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectDatabase(MainActivity instance, SyncDatabase database) {
    instance.database = database;
  }

  public static void injectCallManager(MainActivity instance, CallManager callManager) {
    instance.callManager = callManager;
  }

  public static void injectContactRepository(MainActivity instance,
      ContactRepository contactRepository) {
    instance.contactRepository = contactRepository;
  }
}
