/*
 * Tapping a call goes one of two ways. A call whose contact was deleted only sets the snackbar
 * text. Any other call is stored in confirmCallContact for readers of that state.
 */
package org.evvato.sync.ui.screens.calls

import android.content.Context

import androidx.compose.runtime.MutableState

import org.evvato.sync.R

internal class CallClickAction(private val call: CallUiItem, private val context: Context, private val snackbarMessage: MutableState<String?>, private val confirmCallContact: MutableState<CallUiItem?>) : () -> Unit {
    override fun invoke() {
        if (call.isDeleted) {
            snackbarMessage.value = context.getString(R.string.call_deleted_contact_blocked)
        } else {
            confirmCallContact.value = call
        }
    }
}
