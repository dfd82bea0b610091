package org.evvato.sync.ui.navigation

import android.net.Uri

/**
 * Centralised navigation route constants.
 */
object Routes {
    /**
     * Plain route strings with no arguments; each must stay unique, since the navigation graph
     * matches destinations by these exact patterns.
     */
    const val SETUP = "setup"
    const val WELCOME = "welcome"
    const val SEED_PHRASE = "seed_phrase"
    const val PD_SPLASH = "pd_splash"
    const val PD_SETUP = "pd_setup"
    const val PD_MANUAL = "pd_manual"
    const val LOCK = "lock"
    const val CHAT_LIST = "chat_list"
    const val CONTACTS = "contacts"
    const val INVITES = "invites"
    /**
     * The {contactId} placeholder must match the argument name the destination reads; build
     * concrete routes with dialog() so the ID is encoded.
     */
    const val DIALOG = "dialog/{contactId}"
    const val GROUPS = "groups"
    const val GROUP_DIALOG = "group_dialog/{groupId}"
    const val GROUP_INFO = "group_info/{groupId}"
    // Add-member destination; the group is taken from the groupId nav argument.
    const val GROUP_ADD_MEMBER = "group_add_member/{groupId}"
    const val GROUP_CREATE = "group_create"
    const val SETTINGS = "settings"
    const val DIAGNOSTICS = "diagnostics"
    const val HOW_IT_WORKS = "how_it_works"
    const val INVITE_ENTRY = "invite_entry"
    const val CREATE_BACKUP = "create_backup"
    const val FORWARD_PICKER = "forward_picker"
    const val CHANGE_PIN = "change_pin"
    const val DONATION = "donation"
    // Compass route with optional lat/lng query arguments; without them the
    // bare "compass" route is used (see [compass]).
    const val COMPASS = "compass?lat={lat}&lng={lng}"

    /**
     * URL-encode contactId on path-arg substitution so a "/" or "?" inside
     * the ID can't split the route or inject a query string.
     */
    fun dialog(contactId: String): String = "dialog/${Uri.encode(contactId)}"
    /**
     * Group IDs are encoded like contact IDs, so a "/" or "?" in the ID stays inside the single
     * path segment.
     */
    fun groupDialog(groupId: String): String = "group_dialog/${Uri.encode(groupId)}"
    fun groupInfo(groupId: String): String = "group_info/${Uri.encode(groupId)}"
    fun groupAddMember(groupId: String): String =
        "group_add_member/${Uri.encode(groupId)}"
    /**
     * Pattern and builder must share the "contact_edit/" prefix, or the built route will not match
     * this destination.
     */
    const val CONTACT_EDIT = "contact_edit/{contactId}"
    fun contactEdit(contactId: String): String =
        "contact_edit/${Uri.encode(contactId)}"

    /**
     * Builds the compass route with optional pre-fill coordinates. Unless both
     * are given it returns the bare "compass"; with both — "compass?lat=…&lng=…".
     */
    fun compass(lat: Double? = null, lng: Double? = null): String =
        if (lat != null && lng != null) "compass?lat=$lat&lng=$lng" else "compass"
}
