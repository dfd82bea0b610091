package org.evvato.sync.ui.screens.group

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.evvato.sync.data.model.GroupMember
import org.evvato.sync.data.model.GroupRole

/**
 * Comparator zum absteigenden Sortieren von [List]<[GroupMember]> bzgl. der Administratoren.
 * @see GroupMember
 * @see GroupRole
 */
class GroupMemberAdminComparator : Comparator<GroupMember> {
    /**
     * Admins sort before everyone else. Any two admins, or any two non-admins, compare as equal,
     * so a stable sort keeps their existing order within each group.
     */
    override fun compare(a: GroupMember, b: GroupMember): Int {
        val bAdmin = b.role == GroupRole.ADMIN
        val aAdmin = a.role == GroupRole.ADMIN
        // The arguments are in b, a order to reverse the natural order false < true. With a as
        // admin and b not, this is compareValues(false, true), which is negative, so a comes
        // first.
        return compareValues(bAdmin, aAdmin)
    }
}
