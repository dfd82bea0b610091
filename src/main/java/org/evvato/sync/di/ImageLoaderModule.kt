/*
 * Provides one Coil ImageLoader for the app. It has a disk cache in an image_cache folder under
 * the app cache directory, an in-memory cache, and crossfade turned on for loaded images.
 */
package org.evvato.sync.di

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlin.io.resolve

@Module
@InstallIn(SingletonComponent::class)
object ImageLoaderModule {
    @Provides @Singleton
    fun provideImageLoader(@ApplicationContext context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            }
            .memoryCache {
                MemoryCache.Builder(context)
                    .maxSizePercent(0.15)
                    .build()
            }
            .crossfade(true)
            .build()
}
