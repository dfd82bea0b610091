/*
 * Pairs a user id with a nickname that may be null.
 */
package org.evvato.sync.ui.components

data class ReactedUserUi(val userId: String, val nickname: String?)
