/*
 * Renders a labeled single-line text input that keeps its own copy of the text, so typing shows at
 * once. Each edit goes to the caller, and any new value the caller passes in replaces the local
 * copy. The field can mask its text as a password and shows a placeholder while it is empty.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

/**
 * The caller owns the authoritative value. keyboardType only picks the soft keyboard layout, and
 * isPassword only masks what is drawn; neither limits which characters are accepted.
 */
@Composable
fun ProxyInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
) {
    val cs = MaterialTheme.colorScheme
    // Seeded once from the first value. remember keeps it across recompositions, so later caller
    // values reach it only through the effect below.
    val localText = remember { mutableStateOf(value) }

    // Sync external value changes
    LaunchedEffect(value) {
        // Skips the write when the caller just echoes back what was typed. For example, typing "a"
        // sets the local text to "a"; the caller then passes "a" back, and the local state is left
        // alone.
        if (value != localText.value) {
            localText.value = value
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = cs.onSurfaceVariant,
            style = PhantomTypography.subtitle
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Each edit updates the local state before notifying the caller, so the field redraws with
        // the new text even if the caller's value lags behind.
        BasicTextField(
            value = localText.value,
            onValueChange = { newValue ->
                localText.value = newValue
                onValueChange(newValue)
            },
            modifier = Modifier
                .fillMaxWidth()
                .clip(Shapes.small)
                .background(cs.surfaceContainerLow.copy(alpha = 0.7f))
                .border(1.dp, cs.outlineVariant, Shapes.small)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            textStyle = PhantomTypography.mono.copy(
                color = cs.onSurface,
                fontWeight = FontWeight.Normal
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(cs.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Tests the local text rather than value, so the placeholder hides as soon as
                    // a character is typed.
                    if (localText.value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = cs.onSurfaceVariant,
                            style = PhantomTypography.mono.copy(fontWeight = FontWeight.Normal)
                        )
                    }
                    // Drawn after the placeholder, so the editable text sits on top of it in the
                    // same Box.
                    inner()
                }
            }
        )
    }
}
