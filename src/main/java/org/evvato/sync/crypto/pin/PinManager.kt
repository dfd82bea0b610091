package org.evvato.sync.crypto.pin

import android.util.Log
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import org.evvato.sync.data.repository.AuthRepository

@Singleton
class PinManager @Inject constructor(
    private val pinCrypto: PinCrypto,
    private val authRepository: AuthRepository
) {
    enum class PinRole {
        PRIMARY,
        GUEST,
        DURESS
    }

    /**
     * Sets up the 3 PINs. PINs must be unique (no duplicate values across roles).
     *
     * Roles are assigned to randomized slots; each slot gets an independent random salt.
     */
    fun setupPins(primary: String, guest: String, duress: String) {
        require(primary != guest && primary != duress && guest != duress) {
            "All three PINs must be different"
        }

        val roles = listOf(PinRole.PRIMARY, PinRole.GUEST, PinRole.DURESS)
        val pins = listOf(primary, guest, duress)

        // Randomize slot assignment (Fisher-Yates shuffle)
        val slotIndices = (0 until SLOT_COUNT).toMutableList()
        val rng = SecureRandom()
        // Walks from the last index down, swapping with a random index at or below it, so each of
        // the 6 orderings of 3 slots is equally likely.
        for (i in slotIndices.size - 1 downTo 1) {
            val j = rng.nextInt(i + 1)
            val temp = slotIndices[i]; slotIndices[i] = slotIndices[j]; slotIndices[j] = temp
        }

        // Build the slot map: {slotIndex: role}
        val slotMap = mutableMapOf<Int, String>()
        val newSlots = MutableList<String?>(SLOT_COUNT) { null }
        val newHashes = MutableList<String?>(SLOT_COUNT) { null }

        for (i in 0 until SLOT_COUNT) {
            val slot = slotIndices[i]
            // Independent random salt per slot
            val salt = pinCrypto.generateSalt()
            newSlots[slot] = salt
            newHashes[slot] = pinCrypto.hashPin(salt, pins[i])
            // Slot order is shuffled, but the role letters come from the unshuffled role list, so
            // the map is the only record of which slot holds which role.
            slotMap[slot] = when (roles[i]) {
                PinRole.PRIMARY -> "P"
                PinRole.GUEST -> "G"
                PinRole.DURESS -> "D"
            }
        }

        // Serialize map to JSON string manually
        val slotMapJson =
            slotMap.entries.joinToString(",", prefix = "{", postfix = "}") { "\"${it.key}\":\"${it.value}\"" }

        // The !! calls hold because the loop writes every index once, since slotIndices is a
        // permutation of 0..2.
        authRepository.commitPinSlots(newSlots.map { it!! }, newHashes.map { it!! }, slotMapJson)

        // Legacy columns are cleared only after the new slots are committed, so a failure in
        // between leaves a usable set of PINs.
        if (authRepository.hasLegacyPins) {
            authRepository.clearLegacyPins()
        }

        Log.d(TAG, "PINs configured (randomized slots)")
    }

    /**
     * Verifies the entered PIN against stored hashes.
     *
     * Lookup order:
     * 1. Read the slot map.
     * 2. Verify PIN against all 3 slot hashes.
     * 3. If slot map not found, fall back to legacy detection (migration).
     *
     * @return The matched PinRole, or null if the PIN is invalid.
     */
    fun verifyPin(pin: String): PinRole? {
        val slotMapJson = authRepository.slotMap

        return if (slotMapJson != null) {
            verifyWithSlots(pin, slotMapJson)
        } else {
            // Fallback: legacy detection (for old installations not yet migrated)
            verifyLegacy(pin)
        }
    }

    private fun verifyWithSlots(pin: String, slotMapJson: String): PinRole? {
        val slotMap = parseSlotMap(slotMapJson)

        var matchedRole: PinRole? = null
        var matchedSlot = -1
        var matchedHashLegacy = false

        // Always check all 3 slots to keep constant time
        for (slot in 0 until SLOT_COUNT) {
            // An absent salt or hash skips the slot, which also skips its Argon2id cost.
            val salt = authRepository.getSlotSalt(slot) ?: continue
            val storedHash = authRepository.getSlotHash(slot) ?: continue

            val matches = pinCrypto.verifyPin(salt, pin, storedHash)
            if (matches && matchedRole == null) {
                // Only the first matching slot sets the role; later matches are ignored, but every
                // slot is still hashed so timing does not reveal which slot matched.
                matchedRole = slotMap[slot]
                matchedSlot = slot
                matchedHashLegacy = pinCrypto.isLegacyHash(storedHash)
            }
        }

        // In-place migration: if matched a legacy hash, upgrade to Argon2id immediately.
        // This ensures legacy hashes don't persist after a successful authentication.
        if (matchedSlot >= 0 && matchedHashLegacy) {
            // A legacy slot gets a fresh salt here, replacing the shared legacy salt copied in
            // during migration.
            val newSalt = pinCrypto.generateSalt()
            val newHash = pinCrypto.hashPin(newSalt, pin)
            authRepository.setSlotSalt(matchedSlot, newSalt)
            authRepository.setSlotHash(matchedSlot, newHash)
            Log.d(TAG, "Migrated slot $matchedSlot to Argon2id")
        }

        return matchedRole
    }

    @Suppress("ReturnCount")
    private fun verifyLegacy(pin: String): PinRole? {
        // Without a legacy salt there is nothing to compare against, and any PIN is rejected.
        val legacySalt = authRepository.pinSalt ?: return null
        val enteredHash = pinCrypto.hashPinLegacy(legacySalt, pin)

        // Load all 3 stored hashes with fallback placeholders for null values.
        // This ensures comparison time is constant regardless of how many hashes exist —
        // without placeholders, an early return on null hashes would leak timing info.
        val storedPrimary = authRepository.pinHashPrimary ?: DUMMY_HASH
        val storedGuest = authRepository.pinHashGuest ?: DUMMY_HASH
        val storedDuress = authRepository.pinHashDuress ?: DUMMY_HASH

        // Always compare all 3 (constant time)
        val primaryMatch = constantTimeEquals(enteredHash, storedPrimary)
        val guestMatch = constantTimeEquals(enteredHash, storedGuest)
        val duressMatch = constantTimeEquals(enteredHash, storedDuress)

        // If several stored hashes were equal, the priority is PRIMARY, then GUEST, then DURESS.
        val matchedRole = when {
            primaryMatch -> PinRole.PRIMARY
            guestMatch -> PinRole.GUEST
            duressMatch -> PinRole.DURESS
            else -> null
        }

        // Migrate immediately after successful verification — old hashes must not persist
        if (matchedRole != null) {
            Log.d(TAG, "Legacy PIN verified, migrating to slot system")
            // Migration copies the legacy hashes unchanged; each is upgraded to Argon2id only when
            // its own PIN next matches in verifyWithSlots.
            migrateLegacyToSlots()
        }

        return matchedRole
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Unequal lengths return at once, so only the contents of equal-length strings are
        // compared without a timing difference.
        if (a.length != b.length) return false
        var result = 0
        for (i in a.indices) {
            result = result or (a[i].code xor b[i].code)
        }
        return result == 0
    }

    /**
     * Migrates legacy PIN hashes from old DB columns to the new slot system.
     * Called automatically on first legacy PIN verification.
     */
    private fun migrateLegacyToSlots() {
        val legacySalt = authRepository.pinSalt ?: return
        val primary = authRepository.pinHashPrimary
        val guest = authRepository.pinHashGuest
        val duress = authRepository.pinHashDuress

        // All three must be present
        if (primary == null || guest == null || duress == null) return

        // Randomize and convert to slot system
        val rng = SecureRandom()
        val slotIndices = (0 until SLOT_COUNT).toMutableList()
        for (i in slotIndices.size - 1 downTo 1) {
            val j = rng.nextInt(i + 1)
            val temp = slotIndices[i]; slotIndices[i] = slotIndices[j]; slotIndices[j] = temp
        }

        val roles = listOf(PinRole.PRIMARY, PinRole.GUEST, PinRole.DURESS)
        val legacyHashes = listOf(primary, guest, duress)
        val slotMap = mutableMapOf<Int, String>()
        val newSlots = MutableList<String?>(SLOT_COUNT) { null }
        val newHashes = MutableList<String?>(SLOT_COUNT) { null }

        for (i in 0 until SLOT_COUNT) {
            val slot = slotIndices[i]
            // Reuse the shared legacy salt for all existing hashes (backward compat)
            newSlots[slot] = legacySalt
            newHashes[slot] = legacyHashes[i]
            slotMap[slot] = when (roles[i]) {
                PinRole.PRIMARY -> "P"
                PinRole.GUEST -> "G"
                PinRole.DURESS -> "D"
            }
        }

        val slotMapJson =
            slotMap.entries.joinToString(",", prefix = "{", postfix = "}") { "\"${it.key}\":\"${it.value}\"" }

        authRepository.commitPinSlots(newSlots.map { it!! }, newHashes.map { it!! }, slotMapJson)

        // Clear legacy values
        authRepository.clearLegacyPins()

        Log.d(TAG, "Legacy PINs migrated to slot system")
    }

    fun isSetUp(): Boolean = authRepository.hasPinSetup

    fun clearPins() {
        for (i in 0 until SLOT_COUNT) {
            // Slots are emptied to "" rather than removed; an empty hash matches no PIN in
            // PinCrypto.verifyPin.
            authRepository.setSlotSalt(i, "")
            authRepository.setSlotHash(i, "")
        }
        authRepository.slotMap = null
        authRepository.clearLegacyPins()
        Log.d(TAG, "All PINs cleared")
    }

    /**
     * Parses the slot map.
     * Format: {"0":"P","1":"G","2":"D"} where index = slot, value = role string.
     */
    private fun parseSlotMap(jsonStr: String): Map<Int, PinRole> {
        val result = mutableMapOf<Int, PinRole>()
        // Simple format: {"0":"P","1":"G","2":"D"}
        val inner = jsonStr.trim().removeSurrounding("{", "}")
        if (inner.isBlank()) return result

        // Splitting on "," and ":" is enough only because keys are digits and values are single
        // letters; malformed or unknown entries are skipped.
        for (entry in inner.split(",")) {
            val parts = entry.split(":")
            if (parts.size != 2) continue
            val slot = parts[0].trim().removeSurrounding("\"").toIntOrNull() ?: continue
            val role = parts[1].trim().removeSurrounding("\"")
            val pinRole = when (role) {
                "P" -> PinRole.PRIMARY
                "G" -> PinRole.GUEST
                "D" -> PinRole.DURESS
                else -> continue
            }
            result[slot] = pinRole
        }
        return result
    }

    companion object {
        private const val TAG = "PinManager"
        private const val SLOT_COUNT = 3
        private const val DUMMY_HASH = "0000000000000000000000000000000000000000000000000000000000000000"
    }
}
