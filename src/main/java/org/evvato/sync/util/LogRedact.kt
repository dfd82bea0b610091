/*
 * Masks log text in two passes: every URL becomes "<url>", then any remaining bare host under the
 * listed domains becomes "<host>"; null stays null.
 */
package org.evvato.sync.util

object LogRedact {

    private val URL_REGEX = Regex("""(?:wss?|https?|ftp)://[^\s",)}\]]+""")

    private val OWN_DOMAINS = Regex(
        """(?:[A-Za-z0-9-]+\.)?(?:sitealpha|sitebeta|sitegamma|sitedelta)\.example""",
        RegexOption.IGNORE_CASE,
    )

    fun redact(s: String?): String? {
        if (s == null) return null
        var out = URL_REGEX.replace(s, "<url>")
        out = OWN_DOMAINS.replace(out, "<host>")
        return out
    }

    fun redact(t: Throwable?): String? = redact(t?.message)
}
