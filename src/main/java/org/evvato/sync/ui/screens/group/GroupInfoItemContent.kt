/*
 * Renders the editable group-name section of a group info list item, holding typed text in a
 * caller-owned MutableState and committing it through the view model. Edits go into editName as
 * the user types, and nothing is sent until the field loses focus or the keyboard's Done action
 * fires. Both paths apply the same rule: trim, then call renameGroup only when the result is
 * non-empty and differs from the name currently held in groupState.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.Group
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

/**
 * Every collaborator is passed in, so the edit buffer, the observed group and the keyboard
 * controller are shared with the code that builds this item.
 */
private class GroupInfoItemContent(
    private val colorScheme: ColorScheme,
    private val editName: MutableState<String>,
    private val groupState: State<Group?>,
    private val viewModel: GroupInfoViewModel,
    private val keyboardController: SoftwareKeyboardController?
) {
    /**
     * Runs inside the lazy item's scope and emits a top spacer followed by a column with a label
     * and a single-line text field.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        Spacer(Modifier.height(Spacing.gap20))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PhantomSectionLabel(stringResource(R.string.group_name_placeholder))
            Spacer(Modifier.height(8.dp))
            BasicTextField(
                value = editName.value,
                // Input longer than 64 characters is ignored
                onValueChange = { newValue -> if (newValue.length <= 64) editName.value = newValue },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Shapes.medium)
                    .background(colorScheme.background)
                    .border(1.dp, colorScheme.outlineVariant, Shapes.medium)
                    .padding(Spacing.gap12)
                    .onFocusChanged { focusState ->
                        if (!focusState.isFocused) {
                            // The trim applies only to the value being committed, so editName
                            // keeps any surrounding spaces the user typed.
                            val newName = editName.value.trim()
                            val currentGroup = groupState.value
                            // If the group has not loaded yet, currentGroup?.name is null, so any
                            // non-empty name counts as changed. For example, "  Team " becomes
                            // "Team", which causes no call when the current name is already
                            // "Team".
                            if (newName.isNotEmpty() && newName != currentGroup?.name) {
                                viewModel.renameGroup(newName)
                            }
                        }
                    },
                textStyle = PhantomTypography.actionButton.copy(
                    color = colorScheme.onSurface,
                    fontWeight = FontWeight.Normal,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    val newName = editName.value.trim()
                    val currentGroup = groupState.value
                    if (newName.isNotEmpty() && newName != currentGroup?.name) {
                        // Done repeats the focus-loss check and then hides the soft keyboard
                        // whether or not a rename was sent.
                        viewModel.renameGroup(newName)
                    }
                    keyboardController?.hide()
                }),
                singleLine = true,
                cursorBrush = SolidColor(colorScheme.primary),
            )
        }
    }
}
