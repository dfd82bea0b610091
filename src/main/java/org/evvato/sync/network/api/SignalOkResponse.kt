/*
 * Models a response body carrying only a boolean ok field.
 */
package org.evvato.sync.network.api

import kotlinx.serialization.Serializable

@Serializable
data class SignalOkResponse(val ok: Boolean)
