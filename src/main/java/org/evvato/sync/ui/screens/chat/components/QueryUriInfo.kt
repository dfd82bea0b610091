package org.evvato.sync.ui.screens.chat.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Display name and size of a picked content [uri] from its provider, with the resolver's MIME type. */
fun queryUriInfo(context: Context, uri: Uri): UriInfo {
    val resolver = context.contentResolver
    var name: String? = null
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            name = c.getString(0)
            if (!c.isNull(1)) size = c.getLong(1)
        }
    }
    return UriInfo(name, size, resolver.getType(uri))
}
