/*
 * Describes a URI by name, size and MIME type; name and MIME are nullable.
 */
package org.evvato.sync.ui.screens.chat.components

data class UriInfo(val name: String?, val size: Long, val mime: String?)
