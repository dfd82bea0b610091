/*
 * Draws a styled text field whose text is owned by the caller: the current value comes in, and
 * each accepted edit goes back through onValueChange. Focus is tracked locally and drives an
 * animated border colour. The decoration box paints the background, border, placeholder and the
 * inner editable text. The caller's modifier styles that box, not the field itself.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

@Composable
fun PhantomInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    isValid: Boolean = false,
    singleLine: Boolean = true,
    maxLength: Int = Int.MAX_VALUE,
    textStyle: TextStyle = PhantomTypography.bodyText.copy(color = MaterialTheme.colorScheme.onSurface),
    keyboardOptions: androidx.compose.foundation.text.KeyboardOptions = androidx.compose.foundation.text.KeyboardOptions.Default,
) {
    val cs = MaterialTheme.colorScheme
    // Set by the field's onFocusChanged; each change recomposes and retargets the border colour.
    var isFocused by remember { mutableStateOf(false) }
    // Focused and valid both give primary, so only an unfocused, not-valid field shows
    // outlineVariant; colour changes fade over 200 ms.
    val borderColor by animateColorAsState(
        targetValue = when {
            isFocused -> cs.primary
            isValid -> cs.primary
            else -> cs.outlineVariant
        },
        animationSpec = tween(200),
        label = "input_border",
    )
    val cursorColor = cs.primary

    // Because the shown text always comes from value, a rejected edit leaves the field unchanged.
    BasicTextField(
        value = value,
        // Input longer than maxLength is dropped.
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        modifier = Modifier.onFocusChanged { isFocused = it.isFocused },
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        color = cs.surfaceContainerLow.copy(alpha = 0.7f),
                        shape = Shapes.medium,
                    )
                    .border(
                        width = 1.dp,
                        color = borderColor,
                        shape = Shapes.medium,
                    )
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder and the inner field share the CenterStart box and overlap; the
                // placeholder shows only while the caller's value is empty.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = textStyle.copy(color = cs.onSurfaceVariant),
                    )
                }
                innerTextField()
            }
        },
    )
}
