/*
 * Action with no arguments that passes the captured call's contactId to onOpenContact.
 */
package org.evvato.sync.ui.screens.calls

internal class OpenContactAction(private val onOpenContact: (String) -> Unit, private val call: CallUiItem) : () -> Unit {
    override fun invoke(): Unit = onOpenContact(call.contactId)
}
