/*
 * Registers one app-wide SignalProtocolStoreImpl with Hilt. It is built from the Signal DAO, the
 * auth repository and the identity compromise handler, so every injection site shares the same
 * store.
 */
package org.evvato.sync.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.evvato.sync.crypto.signal.IdentityCompromiseHandler
import org.evvato.sync.crypto.signal.SignalProtocolStoreImpl
import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.repository.AuthRepository

@Module
@InstallIn(SingletonComponent::class)
object CryptoModule {
    /**
     * Singleton scope in SingletonComponent creates the store on first request and reuses it for
     * the rest of the application's life.
     */
    @Provides
    @Singleton
    fun provideSignalProtocolStore(
        signalDao: SignalDao,
        authRepository: AuthRepository,
        identityCompromiseHandler: IdentityCompromiseHandler,
    ): SignalProtocolStoreImpl = SignalProtocolStoreImpl(signalDao, authRepository, identityCompromiseHandler)
}
