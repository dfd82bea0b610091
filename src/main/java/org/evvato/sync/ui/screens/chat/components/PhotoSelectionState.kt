/*
 * Holds the photo URLs selected within one message; the Set keeps each URL once.
 */
package org.evvato.sync.ui.screens.chat.components

data class PhotoSelectionState(val messageId: String, val selectedUrls: Set<String>)
