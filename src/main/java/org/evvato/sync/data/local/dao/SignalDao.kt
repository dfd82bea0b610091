/*
 * Room DAO over the signal_* tables. It stores sessions keyed by address and device id, identity
 * records with a verification flag, group keys with a version and an active flag, pre-keys, and
 * signed pre-keys. Every insert replaces on conflict, so storing a record again overwrites it.
 * Single-session lookups and deletes default deviceId to 1, while the per-address queries cover
 * every device of an address.
 */
package org.evvato.sync.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.evvato.sync.data.local.entity.GroupKeyEntity
import org.evvato.sync.data.local.entity.SignalIdentityEntity
import org.evvato.sync.data.local.entity.SignalPreKeyEntity
import org.evvato.sync.data.local.entity.SignalSessionEntity
import org.evvato.sync.data.local.entity.SignalSignedPreKeyEntity

@Dao
interface SignalDao {
    // ── 会话管理 · 设备ID默认为1 ──

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSession(session: SignalSessionEntity)

    /**
     * Checks only the given device of the address; returns null when that pair has no session.
     */
    @Query("SELECT * FROM signal_sessions WHERE address = :address AND deviceId = :deviceId LIMIT 1")
    suspend fun getSession(
        address: String,
        deviceId: Int = 1,
    ): SignalSessionEntity?

    @Query("SELECT * FROM signal_sessions")
    suspend fun getAllSessions(): List<SignalSessionEntity>

    /**
     * Returns the sessions of every device of the address.
     */
    @Query("SELECT * FROM signal_sessions WHERE address = :address")
    suspend fun getSessionsByAddress(address: String): List<SignalSessionEntity>

    /**
     * Removes every device's session for the address, unlike deleteSession, which removes one.
     */
    @Query("DELETE FROM signal_sessions WHERE address = :address")
    suspend fun deleteSessionsByAddress(address: String)

    @Query("DELETE FROM signal_sessions WHERE address = :address AND deviceId = :deviceId")
    suspend fun deleteSession(
        address: String,
        deviceId: Int = 1,
    )

    @Query("DELETE FROM signal_sessions")
    suspend fun deleteAllSessions()

    // ── 身份密钥管理 ──

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertIdentity(identity: SignalIdentityEntity)

    /**
     * Returns null when no identity is stored for the address.
     */
    @Query("SELECT * FROM signal_identities WHERE address = :address LIMIT 1")
    suspend fun getIdentity(address: String): SignalIdentityEntity?

    @Query("SELECT * FROM signal_identities")
    suspend fun getAllIdentities(): List<SignalIdentityEntity>

    @Query("DELETE FROM signal_identities WHERE address = :address")
    suspend fun deleteIdentity(address: String)

    @Query("DELETE FROM signal_identities")
    suspend fun deleteAllIdentities()

    // ── 群密钥管理 ──

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroupKey(key: GroupKeyEntity)

    /**
     * If several keys of a group are flagged active, the highest keyVersion wins. For example,
     * with version 3 active and version 4 inactive, version 3 is returned. Returns null when no
     * key is active.
     */
    @Query("SELECT * FROM signal_group_keys WHERE groupId = :groupId AND isActive = 1 ORDER BY keyVersion DESC LIMIT 1")
    suspend fun getActiveGroupKey(groupId: String): GroupKeyEntity?

    @Query("SELECT * FROM signal_group_keys ORDER BY groupId ASC, keyVersion DESC")
    suspend fun getAllKeys(): List<GroupKeyEntity>

    /**
     * Lists every version, active or not, newest first.
     */
    @Query("SELECT * FROM signal_group_keys WHERE groupId = :groupId ORDER BY keyVersion DESC")
    suspend fun getGroupKeys(groupId: String): List<GroupKeyEntity>

    /**
     * Rows are kept, so getGroupKeys still lists them. getActiveGroupKey returns null until a key
     * is stored with isActive set.
     */
    @Query("UPDATE signal_group_keys SET isActive = 0 WHERE groupId = :groupId")
    suspend fun deactivateGroupKeys(groupId: String)

    @Query("DELETE FROM signal_group_keys WHERE groupId = :groupId")
    suspend fun deleteGroupKeys(groupId: String)

    @Query("DELETE FROM signal_group_keys")
    suspend fun deleteAllGroupKeys()

    // ── PreKey 管理 ──

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPreKey(preKey: SignalPreKeyEntity)

    /**
     * Returns null once the key has been deleted or if it was never stored.
     */
    @Query("SELECT * FROM signal_pre_keys WHERE keyId = :keyId LIMIT 1")
    suspend fun getPreKey(keyId: Int): SignalPreKeyEntity?

    @Query("DELETE FROM signal_pre_keys WHERE keyId = :keyId")
    suspend fun deletePreKey(keyId: Int)

    @Query("SELECT COUNT(*) FROM signal_pre_keys")
    suspend fun countPreKeys(): Int

    @Query("SELECT * FROM signal_pre_keys ORDER BY keyId ASC")
    suspend fun getAllPreKeys(): List<SignalPreKeyEntity>

    @Query("DELETE FROM signal_pre_keys")
    suspend fun deleteAllPreKeys()

    /**
     * Batch form of upsertPreKey; any key id that already exists is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPreKeys(preKeys: List<SignalPreKeyEntity>)

    // ── 签名PreKey管理 ──

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSignedPreKey(signedPreKey: SignalSignedPreKeyEntity)

    @Query("SELECT * FROM signal_signed_pre_keys WHERE keyId = :keyId LIMIT 1")
    suspend fun getSignedPreKey(keyId: Int): SignalSignedPreKeyEntity?

    @Query("SELECT * FROM signal_signed_pre_keys ORDER BY keyId ASC")
    suspend fun getAllSignedPreKeys(): List<SignalSignedPreKeyEntity>

    @Query("DELETE FROM signal_signed_pre_keys")
    suspend fun deleteAllSignedPreKeys()

    @Query("DELETE FROM signal_signed_pre_keys WHERE keyId = :keyId")
    suspend fun deleteSignedPreKey(keyId: Int)

    /**
     * True if any device of the address has a session; getSession checks only one device.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM signal_sessions WHERE address = :address)")
    suspend fun hasSession(address: String): Boolean

    // ── 安全码验证状态 ──

    /** 查询联系人是否已通过安全码验证 */
    @Query("SELECT is_verified FROM signal_identities WHERE address = :address LIMIT 1")
    suspend fun isVerified(address: String): Boolean?

    /** 设置联系人验证状态 */
    @Query("UPDATE signal_identities SET is_verified = :verified WHERE address = :address")
    suspend fun setVerified(
        address: String,
        verified: Boolean,
    )
}
