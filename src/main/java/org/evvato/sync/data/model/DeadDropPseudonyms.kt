package org.evvato.sync.data.model

import java.security.MessageDigest

/**
 * Deterministic pseudonyms for dead drop participants.
 *
 * The name depends only on the user id and the box id, so a user keeps the
 * same name within one drop and every viewer sees that same name.
 *
 * Algorithm: SHA-256(userId + boxId) → take first 2 bytes as unsigned Int →
 * mod namesArray.size → pick name.
 */
object DeadDropPseudonyms {

    /**
     * Reordering, adding or removing names changes every existing pseudonym, because the index is
     * taken modulo the list size.
     */
    private val NAMES = listOf(
        // Tech / sci-fi
        "Phantom", "Cipher", "Specter", "Glitch", "Vertex",
        "Nebula", "Quasar", "Prism", "Vortex", "Nexus",
        "Echo", "Pulse", "Flux", "Drift", "Spark",
        // Animals / creatures
        "Raven", "Falcon", "Cobra", "Lynx", "Mantis",
        // Elements / materials
        "Shadow", "Frost", "Storm", "Ember", "Blaze",
        "Onyx", "Jade", "Cobalt", "Zinc", "Chrome",
        // Misc
        "Vector", "Matrix", "Proxy", "Node", "Relay",
        "Ghost", "Wraith", "Shade", "Mist", "Haze",
        "Orbit", "Comet", "Flare", "Nova", "Zenith",
        "Pixel", "Byte", "Codec", "Hash", "Token",
        "Atlas", "Titan", "Argon", "Neon", "Xenon",
        "Razor", "Bolt", "Arc", "Fuse", "Core",
        "Helix", "Axis", "Grid", "Mesh", "Loop",
        "Scout", "Rover", "Pilot", "Ranger", "Nomad",
        "Slate", "Steel", "Iron", "Brass", "Alloy",
        "Delta", "Sigma", "Omega", "Gamma", "Kappa",
        "Pine", "Cedar", "Birch", "Maple", "Oak",
        "Reef", "Coral", "Tide", "Surf", "Crest",
        "Dune", "Mesa", "Ridge", "Peak", "Cliff",
        "Rune", "Glyph", "Sigil", "Totem", "Aegis",
    )

    /** Return a deterministic pseudonym for [userId] within [boxId]. */
    fun pseudonymFor(userId: String, boxId: String): String {
        // A new digest per call, since MessageDigest instances keep state and are not shared
        // across threads.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(userId.toByteArray(Charsets.UTF_8))
        // Ids are hashed back to back with no separator, so "ab"+"c" and "a"+"bc" give the same
        // name.
        digest.update(boxId.toByteArray(Charsets.UTF_8))
        val hash = digest.digest()
        // Take first 2 bytes → unsigned 16-bit integer → mod list size
        val index = ((hash[0].toInt() and 0xFF) shl 8 or (hash[1].toInt() and 0xFF)) %
                NAMES.size
        return NAMES[index]
    }
}
