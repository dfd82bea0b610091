/*
 * Builds SoundEffects objects from a Context and a SettingsRepository supplied by Dagger
 * providers. get() resolves both providers on every call and passes the results to newInstance, so
 * each call yields a new SoundEffects unless a caching wrapper sits around this factory.
 */
package org.evvato.sync.audio;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.SettingsRepository;

public final class SoundEffects_Factory implements Factory<SoundEffects> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public SoundEffects_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public SoundEffects get() {
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get());
  }

  public static SoundEffects_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new SoundEffects_Factory(contextProvider, settingsRepositoryProvider);
  }

  /**
   * Builds a SoundEffects straight from resolved values, with no providers involved.
   */
  public static SoundEffects newInstance(Context context, SettingsRepository settingsRepository) {
    return new SoundEffects(context, settingsRepository);
  }
}
