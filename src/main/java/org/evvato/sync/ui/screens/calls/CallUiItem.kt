/*
 * Holds one call-history row for display, merged with contact details; the defaults treat an
 * unknown contact as shielded, not deleted and not long absent.
 */
package org.evvato.sync.ui.screens.calls

data class CallUiItem(
  val id: String,
  val contactId: String,
  val direction: String,
  val status: String,
  val duration: Int,
  val timestamp: Long,
  val nickname: String,
  val actionType: String,
  val avatarUri: String? = null,
  val isShielded: Boolean = true,
  val isDeleted: Boolean = false,
  val isLongAbsence: Boolean = false
)
