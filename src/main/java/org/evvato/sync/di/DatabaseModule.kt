/*
 * Builds the app's single encrypted Room database and hands out its DAOs through Hilt. The schema
 * is brought from version 9 up to 27 by a chain of migrations. One of them rewrites legacy
 * call-marker message texts into rows of a new message_actions table, using the small parser
 * defined alongside it. Each time the database opens, a callback does several things: it sets the
 * journal size limit, lowercases status values, recreates the contact-delete trigger and removes
 * rows that no longer have an owning contact or message. The DAO providers all read from that one
 * database instance.
 */
package org.evvato.sync.di

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import kotlin.collections.listOf

import net.sqlcipher.database.SupportFactory

import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.local.TelemetryEventDao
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
import org.evvato.sync.data.repository.StorageKeyRepository

/**
 * Installed in SingletonComponent, so the database built below lives as long as the application
 * component does.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * `groups` is quoted because GROUPS is a keyword in SQLite's window-frame syntax. The NOT NULL
     * DEFAULT 0 fills every existing row with 0, since SQLite only accepts a NOT NULL added column
     * when it has a non-null default.
     */
    private val MIGRATION_9_10 = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `groups` ADD COLUMN is_dead_drop INTEGER NOT NULL DEFAULT 0")
        }
    }

    private val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `groups` ADD COLUMN drop_box_id TEXT")
            db.execSQL("ALTER TABLE `groups` ADD COLUMN drop_delete_token TEXT")
            // Existing groups get 'creator_only'; the other three added columns stay NULL for rows
            // created before this version.
            db.execSQL("ALTER TABLE `groups` ADD COLUMN drop_invite_policy TEXT NOT NULL DEFAULT 'creator_only'")
            db.execSQL("ALTER TABLE `groups` ADD COLUMN drop_last_fetch_at TEXT")
        }
    }

    private val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Both tables gain the same flag, defaulting to 0 for every row that already exists.
            db.execSQL("ALTER TABLE contacts ADD COLUMN compromised INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE group_members ADD COLUMN compromised INTEGER NOT NULL DEFAULT 0")
        }
    }

    private val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rows written before this version keep server_seq as NULL, since the column has no
            // default.
            db.execSQL("ALTER TABLE messages ADD COLUMN server_seq INTEGER")
            db.execSQL("ALTER TABLE group_messages ADD COLUMN server_seq INTEGER")

            // The index columns follow the order of the chat filter first, then sequence, then
            // timestamp, so lookups by chat_id can walk rows in that order.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_chat_seq ON messages(chat_id, server_seq, timestamp)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_messages_group_seq ON group_messages(group_id, server_seq, timestamp)")
        }
    }
    /**
     * Orphaned rows are deleted before the triggers are created, because AFTER DELETE triggers
     * only act on deletes that happen later. Rows left behind by earlier deletes would otherwise
     * stay forever.
     */
    private val MIGRATION_13_14 = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("DELETE FROM messages WHERE chat_id NOT IN (SELECT user_id FROM contacts)")
            db.execSQL("DELETE FROM chats WHERE contact_id NOT IN (SELECT user_id FROM contacts)")
            db.execSQL("DELETE FROM group_messages WHERE group_id NOT IN (SELECT id FROM `groups`)")
            db.execSQL("DELETE FROM group_members WHERE group_id NOT IN (SELECT id FROM `groups`)")
            db.execSQL("DELETE FROM group_keys WHERE group_id NOT IN (SELECT id FROM `groups`)")
            // When a contact is deleted, this trigger removes the chat and messages keyed by that
            // contact's user_id.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS trg_contact_delete_cascade " +
                "AFTER DELETE ON contacts BEGIN " +
                "  DELETE FROM messages WHERE chat_id = OLD.user_id; " +
                "  DELETE FROM chats WHERE contact_id = OLD.user_id; " +
                "END;"
            )

            // When a group is deleted, this trigger removes its messages, members and keys in the
            // same statement.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS trg_group_delete_cascade " +
                "AFTER DELETE ON `groups` BEGIN " +
                "  DELETE FROM group_messages WHERE group_id = OLD.id; " +
                "  DELETE FROM group_members WHERE group_id = OLD.id; " +
                "  DELETE FROM group_keys WHERE group_id = OLD.id; " +
                "END;"
            )
        }
    }
    /**
     * The user_id primary key allows at most one hidden_contacts row per contact.
     */
    private val MIGRATION_14_15 = object : Migration(14, 15) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS hidden_contacts (" +
                "  user_id TEXT NOT NULL PRIMARY KEY, " +
                "  hidden_at INTEGER NOT NULL" +
                ")")
        }
    }
    /**
     * The group_id primary key allows at most one hidden_groups row per group.
     */
    private val MIGRATION_15_16 = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS hidden_groups (" +
                "  group_id TEXT NOT NULL PRIMARY KEY, " +
                "  hidden_at INTEGER NOT NULL" +
                ")")
        }
    }
    /**
     * Every existing contact starts with deleted = 0.
     */
    private val MIGRATION_16_17 = object : Migration(16, 17) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
        }
    }
    /**
     * Every existing contact starts with archived_locally = 0.
     */
    private val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN archived_locally INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Creates message_actions and fills it from legacy call-marker message texts, then drops
     * call_history.
     */
    private val MIGRATION_18_19 = object : Migration(18, 19) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS message_actions (
                    message_id TEXT NOT NULL PRIMARY KEY,
                    action_type TEXT NOT NULL,
                    call_status TEXT,
                    call_direction TEXT,
                    call_duration_sec INTEGER,
                    FOREIGN KEY(message_id) REFERENCES messages(id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_message_actions_action_type ON message_actions(action_type)")
            // In LIKE, `_` matches any single character, so this query can return rows that
            // parseLegacyCallText later rejects with its exact prefix check. `use` closes the
            // cursor even if an insert throws.
            db.query("SELECT id, text FROM messages WHERE text LIKE '__call:%'").use { c ->
                val idCol = c.getColumnIndexOrThrow("id")
                val textCol = c.getColumnIndexOrThrow("text")
                while (c.moveToNext()) {
                    val msgId = c.getString(idCol)
                    // A NULL text or an unparseable marker skips just that row; the loop continues
                    // with the rest.
                    val text = c.getString(textCol) ?: continue
                    val parsed = parseLegacyCallText(text) ?: continue
                    // message_id is the primary key, so INSERT OR REPLACE keeps one action per
                    // message even if a row were seen twice.
                    db.execSQL(
                        "INSERT OR REPLACE INTO message_actions (message_id, action_type, call_status, call_direction, call_duration_sec) VALUES (?, ?, ?, ?, ?)",
                        arrayOf(
                            msgId,
                            parsed.actionType,
                            parsed.status,
                            parsed.direction,
                            parsed.durationSec
                        )
                    )
                }
            }
            // call_history is dropped only after the conversion loop has finished.
            db.execSQL("DROP TABLE IF EXISTS call_history")
        }
    }
    /**
     * Rebuilds group_members as copy, drop and rename, because SQLite's ALTER TABLE cannot change
     * a table's primary key or column constraints.
     */
    private val MIGRATION_19_20 = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {

            db.execSQL("""
                CREATE TABLE group_members_new (
                    group_id TEXT NOT NULL,
                    user_id TEXT NOT NULL,
                    nickname TEXT NOT NULL,
                    role TEXT NOT NULL DEFAULT 'member',
                    avatar_uri TEXT,
                    compromised INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(group_id, user_id)
                )
            """.trimIndent())
            
            // Only the six listed columns are copied. Any other column of the old table would be
            // lost by the DROP below.
            db.execSQL("""
                INSERT INTO group_members_new (group_id, user_id, nickname, role, avatar_uri, compromised)
                SELECT group_id, user_id, nickname, role, avatar_uri, compromised FROM group_members
            """.trimIndent())
            
            db.execSQL("DROP TABLE group_members")
            db.execSQL("ALTER TABLE group_members_new RENAME TO group_members")
        }
    }

    /**
     * Fields line up one-to-one with the message_actions columns filled in by MIGRATION_18_19.
     */
    private data class ParsedLegacyCall(
        val actionType: String,
        val status: String,
        val direction: String,
        val durationSec: Int
    )

    /**
     * Splits the text after "__call:" on ':' and maps the first part to a call record. For
     * example, "__call:missed" becomes missed/incoming/0. "__call:outgoing" has fewer than three
     * parts, so it becomes cancelled/outgoing/0. "__call:incoming:2:05" becomes
     * answered/incoming/125. Any other type returns null.
     */
    private fun parseLegacyCallText(text: String): ParsedLegacyCall? {
        if (!text.startsWith("__call:")) return null
        val parts = text.removePrefix("__call:").split(":")
        val type = parts.getOrNull(0) ?: return null
        return when {
            type == "missed" -> ParsedLegacyCall("call", "missed", "incoming", 0)
            // The size check must come before the next branch. Otherwise an outgoing marker
            // without minutes and seconds would be recorded as answered with duration 0.
            type == "outgoing" && parts.size < 3 -> ParsedLegacyCall("call", "cancelled", "outgoing", 0)
            type == "outgoing" -> ParsedLegacyCall("call", "answered", "outgoing", parseDuration(parts.getOrNull(1), parts.getOrNull(2)))
            type == "incoming" -> ParsedLegacyCall("call", "answered", "incoming", parseDuration(parts.getOrNull(1), parts.getOrNull(2)))
            else -> null
        }
    }

    /**
     * Missing or non-numeric parts count as 0. For example, ("2", "05") gives 2*60 + 5 = 125, and
     * ("x", null) gives 0.
     */
    private fun parseDuration(min: String?, sec: String?): Int {
        val m = min?.toIntOrNull() ?: 0
        val s = sec?.toIntOrNull() ?: 0
        return (m * 60) + s
    }

    /**
     * Adds the outbox table. attempts starts at 0, and the two relay ids stay NULL until set.
     */
    private val MIGRATION_21_22 = object : Migration(21, 22) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS outbox (
                    id TEXT PRIMARY KEY NOT NULL,
                    target_id TEXT NOT NULL,
                    target_type TEXT NOT NULL,
                    encrypted_blob TEXT NOT NULL,
                    client_msg_id TEXT NOT NULL,
                    status TEXT NOT NULL,
                    attempts INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL,
                    next_retry_at INTEGER NOT NULL,
                    relay_queue_id TEXT,
                    relay_blob_id TEXT
                )
                """.trimIndent()
            )
            // The index leads with status, then next_retry_at, matching a lookup by status ordered
            // or filtered by retry time.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_status_retry ON outbox(status, next_retry_at)")
        }
    }

    /**
     * Rewrites named reaction keys in reactions_json to emoji keys in both message tables. For
     * example, `"heart":` becomes `"❤️":`. Matching includes the quotes and the colon, so only
     * whole JSON keys are replaced, not the same word inside a value.
     */
    private val MIGRATION_20_21 = object : Migration(20, 21) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val pairs = listOf(
                "\"thumbs_up\":"     to "\"👍\":",
                "\"thumbs_down\":"   to "\"👎\":",
                "\"heart\":"         to "\"❤️\":",
                "\"flame\":"         to "\"🔥\":",
                "\"smile\":"         to "\"😂\":"
            )
            // The table name is interpolated into the string because SQL parameters can bind
            // values but not identifiers. The patterns and replacements are bound as arguments.
            for (table in listOf("messages", "group_messages")) {
                for ((old, s) in pairs) {
                    db.execSQL(
                        "UPDATE $table SET reactions_json = REPLACE(reactions_json, ?, ?) WHERE reactions_json LIKE ?",
                        arrayOf(old, s, "%$old%")
                    )
                }
            }
        }
    }
    /**
     * All three queue ids are nullable, so existing contacts and members start with NULL.
     */
    private val MIGRATION_22_23 = object : Migration(22, 23) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN my_inbox_queue_id TEXT")
            db.execSQL("ALTER TABLE contacts ADD COLUMN peer_inbox_queue_id TEXT")
            db.execSQL("ALTER TABLE group_members ADD COLUMN inbox_queue_id TEXT")
        }
    }

    private val MIGRATION_23_24 = object : Migration(23, 24) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The composite primary key stores at most one read record per user per group message.
            db.execSQL("CREATE TABLE IF NOT EXISTS group_message_reads (\n    message_id TEXT NOT NULL,\n    user_id TEXT NOT NULL,\n    read_at INTEGER NOT NULL,\n    PRIMARY KEY (message_id, user_id)\n)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_message_reads_msg ON group_message_reads(message_id)")
        }
    }

    private val MIGRATION_24_25 = object : Migration(24, 25) {
        override fun migrate(db: SupportSQLiteDatabase) {

            // Existing contacts get NULL for queue_id_synced_at.
            db.execSQL("ALTER TABLE contacts ADD COLUMN queue_id_synced_at INTEGER")
        }
    }
    

    
    private val MIGRATION_25_26 = object : Migration(25, 26) {
        override fun migrate(db: SupportSQLiteDatabase) {

            // Every existing message in both tables is marked is_rich = 0.
            db.execSQL("ALTER TABLE messages ADD COLUMN is_rich INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE group_messages ADD COLUMN is_rich INTEGER NOT NULL DEFAULT 0")
        }
    }

    
    private val MIGRATION_26_27 = object : Migration(26, 27) {
        override fun migrate(db: SupportSQLiteDatabase) {

            // AUTOINCREMENT gives each telemetry event a rowid that is never reused after
            // deletion.
            db.execSQL("CREATE TABLE IF NOT EXISTS telemetry_events (\n    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    ts INTEGER NOT NULL,\n    outbound TEXT NOT NULL,\n    event TEXT NOT NULL,\n    alive INTEGER NOT NULL,\n    latencyMs INTEGER,\n    throughputKbps INTEGER,\n    errorClass TEXT,\n    sentAt INTEGER\n)")
        }
    }

    /**
     * Единый список всех миграций — используется при создании билдера.
     */
    private val ALL_MIGRATIONS = arrayOf(
        MIGRATION_9_10,
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13,
        MIGRATION_13_14,
        MIGRATION_14_15,
        MIGRATION_15_16,
        MIGRATION_16_17,
        MIGRATION_17_18,
        MIGRATION_18_19,
        MIGRATION_19_20,
        MIGRATION_20_21,
        MIGRATION_21_22,
        MIGRATION_22_23,
        MIGRATION_23_24,
        MIGRATION_24_25,
        MIGRATION_25_26,
        MIGRATION_26_27
    )

    /**
     * The key is read once, when the singleton is first created. SQLCipher opens an existing file
     * only with the key it was created with, so getDatabaseKey must return the same key on every
     * launch.
     */
    @Provides
    @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context,
        storageKeyRepository: StorageKeyRepository
    ): SyncDatabase {
        val passphrase = storageKeyRepository.getDatabaseKey()

        val factory = SupportFactory(passphrase)

        // Room chooses migrations by their start and end versions, not by their position in
        // ALL_MIGRATIONS, so declaring MIGRATION_21_22 before MIGRATION_20_21 has no effect.
        return Room.databaseBuilder(context, SyncDatabase::class.java, "sync.db")
            .openHelperFactory(factory)
            .addMigrations(*ALL_MIGRATIONS)
            

            .addCallback(object : RoomDatabase.Callback() {
                // Runs on every open, after any migration has finished, so everything below must
                // be safe to repeat.
                override fun onOpen(db: SupportSQLiteDatabase) {

                    // PRAGMA возвращает строку результата, поэтому выполняется через query
                    db.query("PRAGMA journal_size_limit = 5242880").use {}

                    // The WHERE clause limits writes to rows that actually change; for example,
                    // 'SENT' becomes 'sent' and an already-lowercase row is left alone.
                    db.execSQL(
                        "UPDATE messages SET status = lower(status) " +
                        "WHERE status <> lower(status)"
                    )
                    db.execSQL(
                        "UPDATE group_messages SET deliveryStatus = lower(deliveryStatus) " +
                        "WHERE deliveryStatus <> lower(deliveryStatus)"
                    )

                    // The trigger is dropped first because the CREATE below has no IF NOT EXISTS
                    // and would fail against the trigger from the previous open or from
                    // MIGRATION_13_14.
                    db.execSQL("DROP TRIGGER IF EXISTS trg_contact_delete_cascade")
                    // message_actions rows are removed before their messages, because the subquery
                    // finds them through messages.chatId. Reversing the order would leave those
                    // rows unmatched.
                    db.execSQL(
                        "CREATE TRIGGER trg_contact_delete_cascade AFTER DELETE ON contacts BEGIN " +
                        "  DELETE FROM message_actions WHERE messageId IN " +
                        "    (SELECT id FROM messages WHERE chatId = OLD.user_id); " +
                        "  DELETE FROM messages WHERE chatId = OLD.user_id; " +
                        "  DELETE FROM chats WHERE contactId = OLD.user_id; " +
                        "  DELETE FROM outbox WHERE targetType = 'CONTACT' AND targetId = OLD.user_id; " +
                        "END;"
                    )

                    // Orphaned messages are deleted before orphaned message_actions, so actions
                    // whose messages were just removed are caught in the same pass.
                    db.execSQL("DELETE FROM messages WHERE chatId NOT IN (SELECT user_id FROM contacts)")
                    db.execSQL("DELETE FROM message_actions WHERE messageId NOT IN (SELECT id FROM messages)")
                    db.execSQL("DELETE FROM chats WHERE contactId NOT IN (SELECT user_id FROM contacts)")
                    // Only outbox rows targeting contacts are checked; rows with any other
                    // targetType are left alone.
                    db.execSQL("DELETE FROM outbox WHERE targetType = 'CONTACT' AND targetId NOT IN (SELECT user_id FROM contacts)")
                }
            })
            .build()
    }

    /**
     * These providers are unscoped: every injection calls the getter again on the singleton
     * SyncDatabase, so all DAOs share the same database instance.
     */
    @Provides
    fun provideContactDao(db: SyncDatabase): ContactDao = db.contactDao()

    @Provides
    fun provideChatDao(db: SyncDatabase): ChatDao = db.chatDao()

    @Provides
    fun provideMessageDao(db: SyncDatabase): MessageDao = db.messageDao()

    @Provides
    fun provideGroupDao(db: SyncDatabase): GroupDao = db.groupDao()

    @Provides
    fun provideGroupMessageDao(db: SyncDatabase): GroupMessageDao = db.groupMessageDao()

    @Provides
    fun provideInviteDao(db: SyncDatabase): InviteDao = db.inviteDao()

    @Provides
    fun provideSignalDao(db: SyncDatabase): SignalDao = db.signalDao()

    @Provides
    fun provideMessageActionDao(db: SyncDatabase): MessageActionDao = db.messageActionDao()

    @Provides
    fun provideHiddenContactDao(db: SyncDatabase): HiddenContactDao = db.hiddenContactDao()

    @Provides
    fun provideHiddenGroupDao(db: SyncDatabase): HiddenGroupDao = db.hiddenGroupDao()

    @Provides
    fun provideOutboxDao(db: SyncDatabase): OutboxDao = db.outboxDao()

    @Provides
    fun provideGroupMemberDao(db: SyncDatabase): GroupMemberDao = db.groupMemberDao()

    @Provides
    fun provideGroupMessageReadDao(db: SyncDatabase): GroupMessageReadDao = db.groupMessageReadDao()

    
    /**
     * TelemetryEventDao is imported from org.evvato.sync.data.local rather than its dao
     * subpackage, but it is provided the same way as the others.
     */
    @Provides
    fun provideTelemetryEventDao(db: SyncDatabase): TelemetryEventDao = db.telemetryEventDao()
}
