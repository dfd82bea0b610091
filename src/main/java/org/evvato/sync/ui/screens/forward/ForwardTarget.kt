/*
 * Models a forwarding destination as either a contact or a group, each with an id and display
 * name.
 */
package org.evvato.sync.ui.screens.forward

internal sealed interface ForwardTarget {
    val displayName: String
    data class ContactTarget(val id: String, override val displayName: String) : ForwardTarget
    data class GroupTarget(val id: String, override val displayName: String) : ForwardTarget
}
