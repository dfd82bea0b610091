/*
 * Exposes HttpMessengerApi by taking a Retrofit instance from its provider and handing it to
 * NetworkModule's provideHttpMessengerApi. Unlike the DropApi factory, this one depends on a
 * single Retrofit provider.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.network.api.HttpMessengerApi;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideHttpMessengerApiFactory implements Factory<HttpMessengerApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideHttpMessengerApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public HttpMessengerApi get() {
    // Retrofit is resolved on each call, so any setup that builds it runs when get() runs, not
    // when the factory is created.
    return provideHttpMessengerApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideHttpMessengerApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideHttpMessengerApiFactory(retrofitProvider);
  }

  public static HttpMessengerApi provideHttpMessengerApi(Retrofit retrofit) {
    // A null service from the module fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideHttpMessengerApi(retrofit));
  }
}
