package org.evvato.sync.network.ws

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.repository.SettingsRepository

/** After the device restarts, starts the WS service when the "boot start" setting is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val settings = EntryPointAccessors.fromApplication<BootReceiverEntryPoint>(context.applicationContext).settingsRepository()
        if (runBlocking { settings.bootStart.first() }) WsServiceManager.startService(context)
    }
}

@EntryPoint
@InstallIn(SingletonComponent::class)
interface BootReceiverEntryPoint {
    fun settingsRepository(): SettingsRepository
}
