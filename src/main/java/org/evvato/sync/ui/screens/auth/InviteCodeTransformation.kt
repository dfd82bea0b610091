package org.evvato.sync.ui.screens.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Visual transformation that groups the code into blocks of three separated by spaces (XXX XXX XXX).
 *
 * The underlying text value holds no spaces and no "PH-" prefix.
 * The "PH-" prefix is added when submitting to the API.
 */
object InviteCodeTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val formatted = buildString {
            raw.forEachIndexed { i, c ->
                if (i > 0 && i % 3 == 0) append(' ')
                append(c)
            }
        }

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                if (offset <= 0) return 0
                // One space precedes every complete block before the cursor. Offset 3 maps to 3,
                // the end of the first block before its space, and offset 4 maps to 5.
                val spaces = (offset - 1) / 3
                return offset + spaces
            }

            override fun transformedToOriginal(offset: Int): Int {
                if (offset <= 0) return 0
                // Count how many spaces appear before this transformed position
                var spaces = 0
                // Spaces are counted only up to the cursor, so an offset past the end counts no
                // space twice.
                val cursor = offset.coerceAtMost(formatted.length)
                for (j in 0 until cursor) {
                    if (formatted[j] == ' ') spaces++
                }
                // Transformed offset 4 is just after the first space and maps back to 3. The
                // result is clamped so it never passes the raw text.
                return (offset - spaces).coerceIn(0, raw.length)
            }
        }

        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
