/*
 * Declares three rotation phases as a plain enum, with no fields or methods of its own.
 */
package org.evvato.sync.network.ws.fsm

enum class RotationPhase { OVERLAP_CONNECTING, DRAINING, CLOSING_OLD }
