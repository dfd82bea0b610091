@file:JvmName("SessionStateKt")

package org.evvato.sync.data.repository

private val FALLBACK_NAMES = listOf(
    "Alex", "Sam", "Jordan", "Morgan", "Casey", "Riley", "Quinn", "Avery",
    "Blake", "Drew", "Ellis", "Max", "Noah", "Parker", "Robin", "Sage",
    "Taylor", "Ash",
)

// Picks a deterministic Guest pseudonym for a recipient from the given list.
// Deterministic per recipient so the same person always maps to the same
// name. Falls back to a generic label only if the list is empty.
fun guestPseudonym(userId: String, names: List<String>): String {
    if (names.isEmpty()) return "Member"
    val h = userId.hashCode()
    // String.hashCode is fixed by the JVM spec, so the name stays the same across runs. An
    // unsigned remainder keeps negative hashes in range: with hash -1 and 18 names, 4294967295 %
    // 18 = 3.
    return names[Integer.remainderUnsigned(h, names.size)]
}

// Overload that picks from the built-in fallback names.
fun guestPseudonym(userId: String): String {
    val h = userId.hashCode()
    // Same mapping over the 18 built-in names, which are never empty.
    return FALLBACK_NAMES[Integer.remainderUnsigned(h, FALLBACK_NAMES.size)]
}
