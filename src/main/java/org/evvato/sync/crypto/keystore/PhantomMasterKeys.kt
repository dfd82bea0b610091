package org.evvato.sync.crypto.keystore

import android.content.Context
import androidx.security.crypto.MasterKey

/**
 * The app's Android Keystore master keys. The aliases are the ones DuressWiper and WipeGuard
 * destroy: identity (the androidx default alias), storage and ephemeral.
 */
object PhantomMasterKeys {
    const val IDENTITY_ALIAS = MasterKey.DEFAULT_MASTER_KEY_ALIAS
    const val STORAGE_ALIAS = "phantom_storage_mk"
    const val EPHEMERAL_ALIAS = "phantom_ephemeral_mk"

    fun identity(context: Context): MasterKey = build(context, IDENTITY_ALIAS, strongBox = false)

    fun storage(context: Context): MasterKey = build(context, STORAGE_ALIAS, strongBox = true)

    fun ephemeral(context: Context): MasterKey = build(context, EPHEMERAL_ALIAS, strongBox = true)

    internal fun build(context: Context, alias: String, strongBox: Boolean): MasterKey =
        MasterKey.Builder(context, alias)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .setRequestStrongBoxBacked(strongBox)
            .build()
}
