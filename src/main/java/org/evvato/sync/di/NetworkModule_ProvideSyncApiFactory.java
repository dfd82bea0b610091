package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import org.evvato.sync.network.api.SyncApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideSyncApiFactory implements Factory<SyncApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideSyncApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SyncApi get() {
    return provideSyncApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideSyncApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideSyncApiFactory(retrofitProvider);
  }

  public static SyncApi provideSyncApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideSyncApi(retrofit));
  }
}
