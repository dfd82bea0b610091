package org.evvato.sync.network.telemetry.anon

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Provider
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.evvato.sync.native_.PhantomCore

@Module
@InstallIn(SingletonComponent::class)
object AnonTelemetryModule {

    /**
     * Posts to the same server as the REST API. The client is fetched per upload.
     */
    @Provides @Singleton
    fun provideAnonTelemetryUploader(okHttpClientProvider: Provider<OkHttpClient>): AnonTelemetryUploader =
        AnonTelemetryUploader(PhantomCore.baseUrl) { okHttpClientProvider.get() }
}
