/*
 * Carries one message with the bubble flags that computeGrouping derives for it.
 */
package org.evvato.sync.ui.components.bubble

import org.evvato.sync.data.model.MessageLike

data class MessageGroupInfo<T : MessageLike>(
    val message: T,
    val isMine: Boolean,
    val isFirstInGroup: Boolean,
    val showTimestamp: Boolean
)
