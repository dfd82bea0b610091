package org.evvato.sync.di

import javax.inject.Qualifier

/**
 * Marks the coroutine scope shared by the tunnel engines and the metrics client.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class TunnelScope
