/*
 * Declares the Room database that owns the app's local tables and hands out the DAOs that read and
 * write them. Room generates the concrete subclass from this annotation and the abstract
 * accessors, so callers build one instance and get their DAOs from it rather than creating DAOs
 * themselves. Each class in the entity list becomes a table, and each accessor returns Room's
 * generated implementation of that DAO interface.
 */
package org.evvato.sync.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import org.evvato.sync.data.local.dao.ChatDao
import org.evvato.sync.data.local.dao.ContactDao
import org.evvato.sync.data.local.dao.GroupDao
import org.evvato.sync.data.local.dao.GroupMemberDao
import org.evvato.sync.data.local.dao.GroupMessageDao
import org.evvato.sync.data.local.dao.GroupMessageReadDao
import org.evvato.sync.data.local.dao.HiddenContactDao
import org.evvato.sync.data.local.dao.HiddenGroupDao
import org.evvato.sync.data.local.dao.InviteDao
import org.evvato.sync.data.local.dao.MessageActionDao
import org.evvato.sync.data.local.dao.MessageDao
import org.evvato.sync.data.local.dao.OutboxDao
import org.evvato.sync.data.local.dao.SignalDao
import org.evvato.sync.data.local.entity.ChatEntity
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupKeyEntity
import org.evvato.sync.data.local.entity.GroupMemberEntity
import org.evvato.sync.data.local.entity.GroupMessageEntity
import org.evvato.sync.data.local.entity.GroupMessageReadEntity
import org.evvato.sync.data.local.entity.HiddenContactEntity
import org.evvato.sync.data.local.entity.HiddenGroupEntity
import org.evvato.sync.data.local.entity.InviteEntity
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.local.entity.MessageEntity
import org.evvato.sync.data.local.entity.OutboxEntity
import org.evvato.sync.data.local.entity.SignalIdentityEntity
import org.evvato.sync.data.local.entity.SignalPreKeyEntity
import org.evvato.sync.data.local.entity.SignalSessionEntity
import org.evvato.sync.data.local.entity.SignalSignedPreKeyEntity

/**
 * Any change to a listed entity's columns or indices, or to the set of entities, needs a higher
 * version and a migration, because Room checks the stored schema hash when the database opens and
 * fails on a mismatch. exportSchema tells Room to write each version's schema as JSON, which
 * migration tests can use when a schema location is configured.
 */
@Database(
    entities = [
        ContactEntity::class,
        MessageEntity::class,
        ChatEntity::class,
        HiddenContactEntity::class,
        HiddenGroupEntity::class,
        MessageActionEntity::class,
        GroupEntity::class,
        GroupMemberEntity::class,
        GroupMessageEntity::class,
        GroupMessageReadEntity::class,
        SignalSessionEntity::class,
        SignalIdentityEntity::class,
        SignalPreKeyEntity::class,
        SignalSignedPreKeyEntity::class,
        GroupKeyEntity::class,
        OutboxEntity::class,
        InviteEntity::class,
        TelemetryEventEntity::class
    ],
    version = 8,
    exportSchema = true
)
/**
 * It is abstract so Room's annotation processor can generate every DAO accessor below.
 */
abstract class SyncDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun chatDao(): ChatDao
    abstract fun hiddenContactDao(): HiddenContactDao
    abstract fun hiddenGroupDao(): HiddenGroupDao
    abstract fun messageActionDao(): MessageActionDao
    abstract fun groupDao(): GroupDao
    abstract fun groupMemberDao(): GroupMemberDao
    abstract fun groupMessageDao(): GroupMessageDao
    abstract fun groupMessageReadDao(): GroupMessageReadDao
    abstract fun signalDao(): SignalDao
    abstract fun inviteDao(): InviteDao
    abstract fun outboxDao(): OutboxDao
    /**
     * TelemetryEventEntity and its DAO live in this same package, so neither needs an import; this
     * DAO queries the telemetry_events table that the entity declares.
     */
    abstract fun telemetryEventDao(): TelemetryEventDao
}
