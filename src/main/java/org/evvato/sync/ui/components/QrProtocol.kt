/*
 * Builds and parses "phantom" URI strings that carry a contact, group or dead-drop reference for
 * QR codes. Each encode function writes the scheme, an authority naming the kind, and the query
 * parameters id and n, plus k for dead drops. decode reverses this into a QrData subtype. It
 * returns null for a foreign scheme, an unknown authority or a missing required parameter.
 */
package org.evvato.sync.ui.components

import android.net.Uri

object QrProtocol {
    private const val SCHEME = "phantom"

    fun encodeContact(userId: String, nickname: String): String =
        Uri.Builder()
            .scheme(SCHEME)
            .authority("contact")
            .appendQueryParameter("id", userId)
            .appendQueryParameter("n", nickname)
            .build().toString()

    fun encodeGroup(groupId: String, groupName: String): String =
        Uri.Builder()
            .scheme(SCHEME)
            .authority("group")
            .appendQueryParameter("id", groupId)
            .appendQueryParameter("n", groupName)
            .build().toString()

    fun encodeDeadDrop(boxId: String, name: String, keyBase64: String): String =
        Uri.Builder()
            .scheme(SCHEME)
            .authority("deaddrop")
            .appendQueryParameter("id", boxId)
            .appendQueryParameter("n", name)
            .appendQueryParameter("k", keyBase64)
            .build().toString()

    sealed class QrData {
        data class Contact(val userId: String, val nickname: String) : QrData()
        data class Group(val groupId: String, val groupName: String) : QrData()
        data class DeadDrop(val boxId: String, val name: String, val keyBase64: String) : QrData()
    }

    /**
     * Uri.Builder percent-encodes the values, and getQueryParameter decodes them back. A missing n
     * becomes an empty string, while a missing id, or a missing k for a dead drop, makes the whole
     * result null.
     */
    fun decode(raw: String): QrData? {
        val uri = try {
            Uri.parse(raw)
        } catch (e: Exception) {
            return null
        }
        // The scheme is compared exactly, so an uppercase "PHANTOM" is rejected.
        if (uri.scheme != SCHEME) return null
        return when (uri.authority) {
            "contact" -> QrData.Contact(
                userId = uri.getQueryParameter("id") ?: return null,
                nickname = uri.getQueryParameter("n") ?: "",
            )
            "group" -> QrData.Group(
                groupId = uri.getQueryParameter("id") ?: return null,
                groupName = uri.getQueryParameter("n") ?: "",
            )
            "deaddrop" -> QrData.DeadDrop(
                boxId = uri.getQueryParameter("id") ?: return null,
                name = uri.getQueryParameter("n") ?: "",
                keyBase64 = uri.getQueryParameter("k") ?: return null,
            )
            else -> null
        }
    }
}
