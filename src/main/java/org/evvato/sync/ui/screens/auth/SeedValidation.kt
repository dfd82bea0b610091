/*
 * Edits reset to IDLE; checks set VALID or INVALID; failed restores set INVALID.
 */
package org.evvato.sync.ui.screens.auth

enum class SeedValidation { IDLE, VALID, INVALID }
