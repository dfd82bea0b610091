/*
 * Lets callers close the injected SyncDatabase through closeForWipe without holding the database
 * themselves.
 */
package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.local.SyncDatabase

@Singleton
class DatabaseRepository @Inject constructor(
    private val database: SyncDatabase
) {
    fun closeForWipe() {
        database.close()
    }
}
