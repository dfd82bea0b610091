/*
 * Builds the HTTP stack. A shared Json setup feeds one OkHttpClient that resolves names through
 * DohResolver, runs the auth and invalid-token interceptors, routes through DynamicProxySelector
 * and answers proxy auth challenges. A Retrofit on that client backs SyncApi and HttpMessengerApi.
 * DropApi gets its own client and Retrofit with the same DNS, proxy routing, base URL and
 * converter, but without the interceptors or the proxy authenticator. Each provider is
 * singleton-scoped, so each API object is created once.
 */
package org.evvato.sync.di

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.BuildConfig
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.native_.PhantomCore
import org.evvato.sync.network.DohResolver
import org.evvato.sync.network.ProxyProvider
import org.evvato.sync.network.api.AuthInterceptor
import org.evvato.sync.network.api.DropApi
import org.evvato.sync.network.api.HttpMessengerApi
import org.evvato.sync.network.api.InvalidTokenInterceptor
import org.evvato.sync.network.api.PathOnlyLoggingInterceptor
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.router.TunnelSelector
import org.evvato.sync.network.tunnel.VpnDetector
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides @Singleton
    fun provideJson(): Json = Json {
        // Unknown response fields are skipped instead of failing decoding, and lenient parsing
        // accepts relaxed JSON syntax. Default values are still encoded, so request bodies carry
        // every field.
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    @Provides @Singleton
    fun provideOkHttp(
        authInterceptor: AuthInterceptor,
        invalidTokenInterceptor: InvalidTokenInterceptor,
        proxyProvider: ProxyProvider,
        dohResolver: DohResolver,
        selector: TunnelSelector,
        vpnDetector: VpnDetector,
        settings: SettingsRepository,
    ): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .dns(dohResolver)
        .addInterceptor(authInterceptor)
        .addInterceptor(invalidTokenInterceptor)
        .apply {
            // Path logging is attached only in debug builds, after the two other interceptors.
            if (BuildConfig.DEBUG) addInterceptor(PathOnlyLoggingInterceptor())
        }
        .proxySelector(DynamicProxySelector(proxyProvider, selector, vpnDetector, settings))
        .proxyAuthenticator { _, response ->
            val cfg = proxyProvider.config.value
            // OkHttp calls this when the proxy answers 407. Returning null stops the retry and
            // hands the 407 back to the caller. With credentials, the request is retried carrying
            // a Basic Proxy-Authorization header.
            if (!cfg.hasAuth) return@proxyAuthenticator null
            val credential = Credentials.basic(cfg.username, cfg.password)
            response.request.newBuilder().header("Proxy-Authorization", credential).build()
        }
        .build()

    /**
     * The base URL is read from PhantomCore once, when this singleton Retrofit is first built.
     */
    @Provides @Singleton
    fun provideRetrofit(okHttp: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl(PhantomCore.baseUrl)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides @Singleton
    fun provideSyncApi(retrofit: Retrofit): SyncApi = retrofit.create(SyncApi::class.java)

    @Provides @Singleton
    fun provideHttpMessengerApi(retrofit: Retrofit): HttpMessengerApi =
        retrofit.create(HttpMessengerApi::class.java)

    @Provides @Singleton
    fun provideDropApi(
        json: Json,
        proxyProvider: ProxyProvider,
        dohResolver: DohResolver,
        selector: TunnelSelector,
        vpnDetector: VpnDetector,
        settings: SettingsRepository,
    ): DropApi {
        // Neither the auth nor the invalid-token interceptor sees DropApi requests. No write
        // timeout is set here, so OkHttp's default of 10 seconds applies.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .dns(dohResolver)
            .proxySelector(DynamicProxySelector(proxyProvider, selector, vpnDetector, settings))
            .build()
        // Only the client differs from the main Retrofit; the base URL and JSON converter are the
        // same.
        val retrofit = Retrofit.Builder()
            .baseUrl(PhantomCore.baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
        return retrofit.create(DropApi::class.java)
    }
}
