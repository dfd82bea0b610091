package org.evvato.sync.ui.screens.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.evvato.sync.R
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomInput
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** Restore from a backup: twelve recovery words in three rows of four, the backup file, then Restore. */
@Composable
fun SeedPhraseScreen(
    onBack: () -> Unit,
    onRestored: () -> Unit,
    viewModel: SeedPhraseViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val colors = MaterialTheme.colorScheme
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.setBackupFile(uri, uri.lastPathSegment)
    }

    PhantomScrollScaffold(title = stringResource(R.string.seed_phrase_title), onBack = onBack) { bottom, top ->
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(top = top, bottom = bottom).padding(horizontal = Spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            Text(stringResource(R.string.seed_enter_seed_phrase), style = PhantomTypography.bodyText, color = colors.onSurfaceVariant)
            SettingsCard {
                Text(stringResource(R.string.seed_section_words), style = PhantomTypography.sectionLabel, color = colors.primary)
                state.words.chunked(4).forEachIndexed { row, words ->
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
                        words.forEachIndexed { col, word ->
                            val index = row * 4 + col
                            // PhantomInput puts its modifier on the decoration box, so the row's share is given here.
                            Box(Modifier.weight(1f)) {
                                PhantomInput(
                                    value = word,
                                    onValueChange = { viewModel.updateWord(index, it) },
                                    modifier = Modifier.padding(vertical = 2.dp),
                                    placeholder = "${index + 1}",
                                )
                            }
                        }
                    }
                }
            }
            SettingsCard {
                Text(stringResource(R.string.seed_section_backup), style = PhantomTypography.sectionLabel, color = colors.primary)
                Text(state.backupFileName ?: stringResource(R.string.seed_file_hint), style = PhantomTypography.bodyText, color = colors.onSurfaceVariant)
                CtaButton(text = stringResource(R.string.seed_choose_file), modifier = Modifier.fillMaxWidth()) {
                    picker.launch(arrayOf("*/*"))
                }
            }
            when (state.validation) {
                SeedValidation.VALID -> Text(stringResource(R.string.seed_phrase_valid), color = colors.primary)
                SeedValidation.INVALID -> Text(stringResource(R.string.seed_error_invalid), color = colors.error)
                SeedValidation.IDLE -> Unit
            }
            CtaButton(
                text = stringResource(R.string.seed_restore_btn),
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canRestore,
            ) { viewModel.restore(onRestored) }
        }
    }
}
