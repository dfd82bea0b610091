/*
 * Packs three flags and a delay into an array, in the index order withFlags reads.
 */
package org.evvato.sync.ui.screens.settings

internal fun combineFlags(screenshot: Boolean, bgConn: Boolean, boot: Boolean, lockDelay: Long): Array<Any> =
    arrayOf(screenshot, bgConn, boot, lockDelay)
