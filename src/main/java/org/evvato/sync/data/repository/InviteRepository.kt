/*
 * Wraps the invite DAO so callers only see domain Invite objects, with reads returned as flows
 * mapped from stored entities and writes converted to entities before reaching the DAO.
 */
package org.evvato.sync.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.evvato.sync.data.local.dao.InviteDao
import org.evvato.sync.data.mapper.toDomain
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Invite

@Singleton
class InviteRepository @Inject constructor(
    private val dao: InviteDao
) {
    /**
     * Each DAO emission is mapped element by element into a new domain list.
     */
    fun observeAll(): Flow<List<Invite>> = dao.observeAll().map { list -> list.map { it.toDomain() } }

    fun observeActive(): Flow<List<Invite>> = dao.observeActive().map { list -> list.map { it.toDomain() } }

    suspend fun upsert(invite: Invite) {
        dao.upsert(invite.toEntity())
    }

    suspend fun upsertAll(invites: List<Invite>) {
        dao.upsertAll(invites.map { it.toEntity() })
    }

    /**
     * usedAt defaults to the current wall-clock time in milliseconds, and the status is stored as
     * the literal "used".
     */
    suspend fun markUsed(code: String, usedAt: Long = System.currentTimeMillis()) {
        dao.updateStatus(code, "used", usedAt)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }
}
