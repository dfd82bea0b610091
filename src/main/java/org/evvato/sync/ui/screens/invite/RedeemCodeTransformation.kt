/*
 * Shows a redeem code with a space before every third character and maps cursor offsets between
 * raw and spaced text, so edits land on the intended character.
 */
package org.evvato.sync.ui.screens.invite

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object RedeemCodeTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Shows the code in groups of three characters separated by spaces
        val formatted = buildString {
            raw.forEachIndexed { index, char ->
                if (index > 0 && index % 3 == 0) append(' ')
                append(char)
            }
        }

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                if (offset <= 0) return 0
                // Each complete group of three before the offset adds one space: offset 3 stays 3,
                // 4 becomes 5, 7 becomes 9.
                return offset + ((offset - 1) / 3)
            }

            override fun transformedToOriginal(offset: Int): Int {
                if (offset <= 0) return 0
                // Subtracts the spaces preceding the transformed offset, clamped to the raw
                // length.
                val spaces = formatted.take(offset.coerceAtMost(formatted.length)).count { it == ' ' }
                return (offset - spaces).coerceIn(0, raw.length)
            }
        }

        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
