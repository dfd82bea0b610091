/*
 * Shows the backup seed words, lets the user pick what the backup contains, and saves a backup
 * archive to a document the user chooses. All data comes from CreateBackupViewModel's state flow.
 * Every toggle calls a view-model setter and the screen redraws from the new state. The create
 * button opens the system create-document picker, and createBackup runs only if a URI comes back;
 * its callback message appears as a toast. Content scrolls under a top bar and a bottom bar that
 * share one haze state, and the top bar's measured height is fed back as the content's top
 * padding.
 */
package org.evvato.sync.ui.screens.settings.backup

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.R
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.PhantomHazeTopBar
import org.evvato.sync.ui.components.TopBar
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * Takes onBack for the top bar's back action. The view model comes from Hilt by default, so the
 * screen needs a Hilt-enabled host unless a view model is passed in.
 */
@Composable
fun CreateBackupScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CreateBackupViewModel = hiltViewModel(),
) {
    // Collecting the state flow here makes every emission (seed loaded, toggle changed, creation
    // started or finished, error set) recompose the whole screen with the new values.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // One haze state links the hazeSource on the scrolling content to both bars drawn over it, so
    // each bar blurs whatever content is currently behind it.
    val hazeState = rememberHazeState()
    // The archive goes to a document the user picks (Downloads, a drive, a USB stick), to be
    // chosen on the restore screen of the new device.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) viewModel.createBackup(uri) { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }
    // The navigation-bar inset is used twice: as extra bottom padding for the scrolling column and
    // as the height of the empty box in the bottom bar. The last item can then scroll clear of the
    // system bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Starts at zero, so on the first frame the content is padded only by Spacing.settingsTop.
    // PhantomHazeTopBar then reports its real height through onHeightChanged, and the padding
    // grows to match.
    var topHeaderHeightDp by remember { mutableStateOf(0.dp) }

    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        // ── Scrollable content ────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState),
        ) {
        // Top padding is the measured header height plus Spacing.settingsTop. For example, a
        // reported 56.dp header puts the first item 56.dp plus settingsTop below the screen top,
        // so it starts out uncovered. Because the padding sits inside verticalScroll, content
        // still scrolls up under the bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.screenHorizontal)
                .padding(
                    top = topHeaderHeightDp + Spacing.settingsTop,
                    bottom = bottomInset + 7.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // § Warning banner
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(Shapes.small)
                    .background(phantom.orange.withHexAlpha(18))
                    .border(1.dp, phantom.orange.withHexAlpha(64), Shapes.small)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            ) {
                // Top alignment keeps the icon beside the first line when the warning wraps, and
                // the icon's 2.dp top padding lowers it slightly against the caption's 16.sp line
                // height.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = PhantomIcons.alertTriangle,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp).padding(top = 2.dp),
                        tint = phantom.orange,
                    )
                    Text(
                        text = stringResource(R.string.backup_warn_body),
                        color = phantom.orange,
                        style = PhantomTypography.caption,
                        lineHeight = 16.sp,
                    )
                }
            }

            // § Seed grid section
            PhantomSectionLabel(stringResource(R.string.section_backup_seed))

            // Nothing is drawn for the grid while the list is empty. The create button further
            // down is disabled by the same isNotEmpty check.
            if (state.seedWords.isNotEmpty()) {
                // 3-column grid with RowScope.weight
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The grid is fixed at four rows by three columns, so there are exactly twelve
                    // cells. idx = row * 3 + col, and the label is idx + 1; row 2, col 1 gives idx
                    // 7, shown as word 8. With fewer than twelve words, getOrElse fills the
                    // missing cells with empty text, and words past the twelfth are never shown.
                    for (row in 0..3) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            for (col in 0..2) {
                                val idx = row * 3 + col
                                // weight(1f) on each of the three cells splits the row width
                                // equally after the 6.dp gaps.
                                WordCell(
                                    number = idx + 1,
                                    word = state.seedWords.getOrElse(idx) { "" },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // Copy seed button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Shapes.small)
                    .background(colorScheme.primary.withHexAlpha(13))
                    .border(2.dp, colorScheme.primary.withHexAlpha(31), Shapes.small)
                    .hapticClickable {
                        // The toast is shown right after this call returns, without checking any
                        // result from the copy.
                        viewModel.copySeedToClipboard()
                        Toast.makeText(
                            context,
                            context.getString(R.string.backup_seed_copied),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = PhantomIcons.copy,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(R.string.backup_copy_seed),
                        color = colorScheme.onSurfaceVariant,
                        style = PhantomTypography.sectionLabel,
                    )
                }
            }

            // § Include section
            PhantomSectionLabel(stringResource(R.string.section_backup_include))

            // The contacts row is fixed: its checkbox is always checked and disabled, so its empty
            // callback can never fire, and alpha 0.55 dims it. Only the messages row below reads
            // from and writes to state.
            SettingsCard {
                // Contacts — always included
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(0.55f)
                        .padding(bottom = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = stringResource(R.string.backup_contacts),
                        color = phantom.green,
                        style = PhantomTypography.subtitle,
                    )
                    // With enabled = false, BackupCheckbox adds no click handler, so taps on it do
                    // nothing.
                    BackupCheckbox(checked = true, onCheckedChange = {}, enabled = false)
                }

                HorizontalDivider(
                    thickness = 1.dp,
                    color = colorScheme.outlineVariant,
                )

                // Messages toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = stringResource(R.string.backup_messages),
                        color = colorScheme.onSurface,
                        style = PhantomTypography.subtitle,
                    )
                    // The checkbox shows state.includeMessages and reports the negated value on
                    // tap. The view model stores it, and the next state emission redraws the box.
                    BackupCheckbox(
                        checked = state.includeMessages,
                        onCheckedChange = { viewModel.setIncludeMessages(it) },
                    )
                }
            }

            // § Storage section
            PhantomSectionLabel(stringResource(R.string.section_backup_storage))

            SettingsCard {
                // The first storage row passes showTopDivider = false and the next two pass true,
                // so dividers appear only between rows. formatBytes runs on every recomposition to
                // turn each raw byte total into the text shown after the count.
                StorageCheckboxRow(
                    label = stringResource(R.string.backup_images),
                    count = state.imageCount,
                    size = viewModel.formatBytes(state.imageSize),
                    checked = state.includeImages,
                    onCheckedChange = { viewModel.setIncludeImages(it) },
                    showTopDivider = false,
                )
                StorageCheckboxRow(
                    label = stringResource(R.string.backup_documents),
                    count = state.documentCount,
                    size = viewModel.formatBytes(state.documentSize),
                    checked = state.includeDocuments,
                    onCheckedChange = { viewModel.setIncludeDocuments(it) },
                    showTopDivider = true,
                )
                StorageCheckboxRow(
                    label = stringResource(R.string.backup_voice),
                    count = state.voiceCount,
                    size = viewModel.formatBytes(state.voiceSize),
                    checked = state.includeVoice,
                    onCheckedChange = { viewModel.setIncludeVoice(it) },
                    showTopDivider = true,
                )
            }

            // The create button below is enabled only while seed words exist and isCreating is
            // false, and its label switches to the creating text during a run. Each tap opens the
            // picker with a suggested name made of "backup_", the current
            // System.currentTimeMillis() value and ".vsb".
            Spacer(Modifier.height(4.dp))

            // § CTA button
            CtaButton(
                text = if (state.isCreating) stringResource(R.string.backup_creating) else stringResource(R.string.create_backup),
                onClick = { saver.launch("backup_${System.currentTimeMillis()}.vsb") },
                enabled = state.seedWords.isNotEmpty() && !state.isCreating,
            )

            // Error
            state.error?.let { error ->
                Text(
                    text = error,
                    color = phantom.red,
                    style = PhantomTypography.caption,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        }

        // ── Bottom bar haze ────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, colorScheme),
            verticalArrangement = Arrangement.Top,
        ) {
            // Drawn with bottomPosition = true at the top of the bottom bar. The box after it is
            // exactly as tall as the navigation-bar inset, so the hazed bar covers the system-bar
            // area.
            GlowDivider(bottomPosition = true)
            Box(Modifier.fillMaxWidth().height(bottomInset))
        }

        // ── Top bar haze ───────────────────────────────────────────────────
        PhantomHazeTopBar(
            hazeState = hazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { topHeaderHeightDp = it },
        ) {
            // The title is the same string as the create button's idle label. The whole bar
            // content, divider included, is what PhantomHazeTopBar measures and reports through
            // onHeightChanged.
            TopBar(title = stringResource(R.string.create_backup), onBack = onBack)
            GlowDivider()
        }
    }
}

// ── Word cell (number + word) ──────────────────────────────────────────────────

@Composable
private fun WordCell(number: Int, word: String, modifier: Modifier = Modifier) {
    // Draws one grid slot: the 1-based position on top and the word in a card below it. Width
    // comes only from the weighted modifier passed in by the grid row.
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The position label is what the user reads to keep the words in order. It is indented
        // 2.dp so it lines up with the card's rounded edge.
        Text(
            text = number.toString(),
            color = colorScheme.onSurfaceVariant,
            style = PhantomTypography.monoMicro,
            modifier = Modifier.padding(start = 2.dp),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .phantomCard(Shapes.small)
                .padding(horizontal = 8.dp, vertical = 7.dp),
        ) {
            // An empty word, used for missing positions, still renders one text line, so the card
            // keeps the same height as its neighbours in the row.
            Text(
                text = word,
                color = colorScheme.onSurface,
                style = PhantomTypography.mono.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

// ── Checkbox widget ────────────────────────────────────────────────────────────

@Composable
private fun BackupCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // A 22.dp rounded toggle. The caller owns the checked value, and this box only reports the
    // opposite value through onCheckedChange.
    val phantom = PhantomTheme.colors
    val colorScheme = MaterialTheme.colorScheme
    // When checked, the box gets a translucent green fill and a solid green border; when
    // unchecked, it is transparent with an outline-colored border. The click modifier is attached
    // only when enabled, and then() keeps the rest of the chain the same either way.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (checked) phantom.green.withHexAlpha(31) else Color.Transparent,
            )
            .border(
                width = 2.dp,
                color = if (checked) phantom.green else colorScheme.outlineVariant,
                shape = RoundedCornerShape(6.dp),
            )
            .then(if (enabled) Modifier.hapticClickable { onCheckedChange(!checked) } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark is drawn only in the checked state, so an unchecked box is just its
        // border.
        if (checked) {
            Icon(
                imageVector = PhantomIcons.check,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = phantom.green,
            )
        }
    }
}

// ── Storage checkbox row ───────────────────────────────────────────────────────

@Composable
private fun StorageCheckboxRow(
    label: String,
    count: Int,
    size: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    showTopDivider: Boolean,
) {
    // Used for the three media toggles, each showing a label, a count-and-size line and a
    // checkbox. showTopDivider lets the caller place dividers between rows without a trailing one.
    val colorScheme = MaterialTheme.colorScheme
    if (showTopDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorScheme.outlineVariant,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Giving the text column weight(1f) takes all width not used by the checkbox. This keeps
        // the checkbox pinned at the right edge even with a long label.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = label,
                color = colorScheme.onSurface,
                style = PhantomTypography.subtitle,
            )
            // When count is above zero the line reads count, a middle dot and the size, so 3 files
            // of "1.2 MB" show "3 · 1.2 MB". Zero or a negative count shows a dash, and the size
            // text is not displayed.
            Text(
                text = if (count > 0) "$count · $size" else "—",
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.monoLabel,
            )
        }
        // The checkbox stays enabled even when count is zero, so a category with nothing in it can
        // still be toggled.
        BackupCheckbox(checked = checked, onCheckedChange = onCheckedChange)
    }
}
