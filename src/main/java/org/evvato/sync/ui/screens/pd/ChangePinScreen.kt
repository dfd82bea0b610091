/*
 * Drives a PIN-change flow from the state flow of ChangePinViewModel: check the current PIN, enter
 * the new primary, guest and duress PINs in turn, then show a success screen. Each recomposition
 * maps the collected state to a StageUi (icon, title, subtitle, color), a progress segment index,
 * error text and flags that gate the back button and the numpad. Numpad presses go straight back
 * to the view model, which owns the entered digits, errors and stage changes. Two keyed effects
 * respond to state: a new shake timestamp wobbles the dots, and reaching DONE calls onComplete
 * after a short pause.
 */
package org.evvato.sync.ui.screens.pd

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import org.evvato.sync.R
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.Numpad
import org.evvato.sync.ui.components.PinDots
import org.evvato.sync.ui.theme.Anim
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.glowShadow
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * Экран смены PIN: проверка текущего кода, затем ввод нового основного, гостевого и duress-кода.
 *
 * Прогресс 3-сегментный только на стадиях ввода нового PIN.
 */
@Composable
fun ChangePinScreen(
    onBack: () -> Unit,
    onComplete: () -> Unit,
    viewModel: ChangePinViewModel = hiltViewModel(),
) {
    val c = MaterialTheme.colorScheme
    val pc = PhantomTheme.colors
    val navBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Every emission recomposes the whole screen. Apart from the shake animatable, everything
    // below is derived from s, so the screen keeps no copy of the PIN or the stage.
    val s by viewModel.state.collectAsState()

    // По завершении — короткое подтверждение, потом onComplete.
    LaunchedEffect(s.stage) {
        if (s.stage == ChangePinViewModel.Stage.DONE) {
            // The effect is keyed on stage, so if the stage leaves DONE within these 900 ms the
            // coroutine is cancelled and onComplete is not called.
            delay(900)
            onComplete()
        }
    }

    // Встряска точек по новой метке времени ошибки.
    val shake = remember { Animatable(0f) }
    LaunchedEffect(s.shakeTimestamp) {
        // The keyframes make the wobble, and the animation starts and ends at 0f, so the dots come
        // back to rest. Keying on the timestamp lets a repeated error with a new timestamp shake
        // again. A value of 0 means no error has happened yet, and a restart cancels any shake
        // still running.
        if (s.shakeTimestamp > 0L) shake.animateTo(0f, Anim.shakeKeyframes())
    }

    // Заголовок/цвет/иконка/подпись под текущую стадию; в NEW_* — цвет и подпись по подэтапу.
    val confirming = s.isConfirming
    // This when is used as an expression over the stage enum with no else branch, so adding a
    // Stage won't compile until it gets a StageUi here.
    val model = when (s.stage) {
        ChangePinViewModel.Stage.VERIFY_CURRENT ->
            StageUi(
                icon = PhantomIcons.lock, title = stringResource(R.string.change_pin_verify_title),
                subtitle = stringResource(R.string.change_pin_verify_subtitle), color = c.primary,
            )
        ChangePinViewModel.Stage.NEW_PRIMARY ->
            StageUi(
                icon = PhantomIcons.key, title = stringResource(R.string.pin_master),
                subtitle = stringResource(R.string.primary_pin_subtitle), color = pc.green,
            )
        ChangePinViewModel.Stage.NEW_GUEST ->
            StageUi(
                icon = PhantomIcons.users, title = stringResource(R.string.pin_guest),
                subtitle = stringResource(R.string.guest_pin_subtitle), color = pc.orange,
            )
        ChangePinViewModel.Stage.NEW_DURESS ->
            StageUi(
                icon = PhantomIcons.lock, title = stringResource(R.string.pin_duress),
                subtitle = stringResource(R.string.duress_pin_subtitle), color = pc.red,
            )
        // The empty subtitle is never drawn, because the subtitle block below is skipped when the
        // stage is DONE.
        ChangePinViewModel.Stage.DONE ->
            StageUi(
                icon = PhantomIcons.check,
                title = stringResource(R.string.change_pin_success),
                subtitle = "", color = pc.green,
            )
    }

    // Прогресс из трёх сегментов — только на стадиях ввода нового PIN.
    val isNewStage = s.stage == ChangePinViewModel.Stage.NEW_PRIMARY ||
        s.stage == ChangePinViewModel.Stage.NEW_GUEST ||
        s.stage == ChangePinViewModel.Stage.NEW_DURESS
    // Example for NEW_GUEST, where segIdx is 1: segment 0 counts as passed and is solid green,
    // segment 1 is current and is orange with added alpha at 40 dp wide, and segment 2 gets the
    // outline color. The -1 value is never read for drawing, because the progress row only appears
    // when isNewStage is true.
    val segIdx = when (s.stage) {
        ChangePinViewModel.Stage.NEW_PRIMARY -> 0
        ChangePinViewModel.Stage.NEW_GUEST -> 1
        ChangePinViewModel.Stage.NEW_DURESS -> 2
        else -> -1
    }
    // В DONE кнопка «назад» не показывается.
    val isDone = s.stage == ChangePinViewModel.Stage.DONE

    // Ввод отключён, пока идёт обработка или применение нового PIN.
    val inputEnabled = !s.busy && !s.committing
    /** Локализованное сообщение по коду ошибки. */
    val errorMsg = when (s.error) {
        // These branches list every ErrorKind, plus null for no error. A null result leaves the
        // error zone empty.
        ChangePinViewModel.ErrorKind.CURRENT_WRONG ->
            stringResource(R.string.change_pin_current_wrong)
        ChangePinViewModel.ErrorKind.NOT_DIFFERENT ->
            stringResource(R.string.change_pin_not_different)
        ChangePinViewModel.ErrorKind.REUSES_CURRENT ->
            stringResource(R.string.change_pin_reuses_current)
        ChangePinViewModel.ErrorKind.MISMATCH ->
            stringResource(R.string.change_pin_mismatch)
        null -> null
    }

    // The Box stacks two children: the main content column, and a bottom-aligned column drawn
    // after it on top.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Шапка: назад / (в enroll) 3-сегментный прогресс / справа пустое место под центровку ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Назад — только пока новый PIN не применяется и смена не завершена.
            if (!s.committing && !isDone) {
                // This 40 dp button has a matching 40 dp spacer on the right under the same
                // condition, which keeps the progress bar centered. When both are hidden, the bar
                // is still centered between the two weighted spacers.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(Shapes.medium)
                        .hapticClickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = PhantomIcons.arrowLeft,
                        contentDescription = stringResource(R.string.cd_back),
                        modifier = Modifier.size(Spacing.iconMedium),
                        tint = c.onSurfaceVariant,
                    )
                }
            }

            // This spacer and the one after the progress row share the free width equally.
            Spacer(Modifier.weight(1f))

            if (isNewStage) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    repeat(3) { idx ->
                        val base = when (idx) { 0 -> pc.green; 1 -> pc.orange; else -> pc.red }
                        val isCurrent = idx == segIdx
                        // This local isDone shadows the screen-level isDone. Here it means a
                        // segment before the current one.
                        val isDone = idx < segIdx
                        // Текущий сегмент шире, его цвет — цвет подэтапа с альфой 0x66.
                        Box(
                            modifier = Modifier
                                .height(4.dp)
                                .then(Modifier.size(if (isCurrent) 40.dp else 24.dp, 4.dp))
                                .clip(RoundedCornerShape(2.dp))
                                .background(
                                    when {
                                        isDone -> base
                                        // The current segment uses its own color with alpha
                                        // applied, while passed segments use the color at full
                                        // strength.
                                        isCurrent -> base.withHexAlpha(0x66)
                                        else -> c.outline
                                    },
                                ),
                        )
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            // Зеркальная пустая правая колонка — прогресс остаётся по центру.
            if (!s.committing && !isDone) {
                Spacer(Modifier.size(40.dp))
            }
        }

        // This weighted spacer and the one at the end of the column split the leftover height,
        // which centers the icon, text and numpad block vertically.
        Spacer(Modifier.weight(1f))

        // ── Иконка стадии в glow-квадрате ──
        Box(
            modifier = Modifier
                .size(60.dp)
                .glowShadow(color = model.color.copy(alpha = 0.2f), cornerRadius = 20.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(model.color.copy(alpha = 0.07f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = model.icon,
                contentDescription = model.title,
                modifier = Modifier.size(26.dp),
                tint = model.color,
            )
        }

        Spacer(Modifier.height(Spacing.gap16))

        // Заголовок цветом стадии; на этапе подтверждения enroll — текст подтверждения.
        val title = if (confirming && isNewStage) stringResource(R.string.confirm) else model.title
        Text(
            text = title,
            color = model.color,
            style = PhantomTypography.mono.copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold),
            letterSpacing = 0.06.em,
        )

        Spacer(Modifier.height(Spacing.gap16))

        // In DONE only the icon and the success title stay on screen; the subtitle, dots, error
        // zone and numpad are removed.
        if (!isDone) {
            // Под заголовком — просьба повторить PIN на этапе подтверждения.
            val sub = if (confirming && isNewStage) {
                stringResource(R.string.repeat_pin)
            } else {
                model.subtitle
            }
            Text(text = sub, color = c.onSurfaceVariant, style = PhantomTypography.uiLabel)

            Spacer(Modifier.height(Spacing.gap16))

            // Точки PIN в цвет стадии, встряска поверх.
            PinDots(
                enteredCount = s.pin.length,
                shakeOffset = shake.value,
                color = model.color,
            )

            // Фиксированная зона под точками: текст ошибки либо пусто.
            Box(modifier = Modifier.height(48.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The zone is fixed at 48 dp, so showing or clearing an error never moves the
                // numpad.
                val hint = errorMsg
                if (!hint.isNullOrEmpty()) {
                    Text(text = hint, color = pc.red, textAlign = TextAlign.Center, style = PhantomTypography.caption)
                }
            }
            // The callbacks are view-model method references. While busy or committing, the numpad
            // is disabled so no digits reach the view model mid-operation.
            Numpad(onDigit = viewModel::onDigit, onClear = viewModel::onClear, onBackspace = viewModel::onBackspace, enabled = inputEnabled)

            // ── Индикатор применения нового PIN; вне применения зона пуста.
            Spacer(Modifier.height(Spacing.gap8))
            // The 20 dp zone keeps its size whether or not the applying label is shown, so the
            // layout stays stable while committing.
            Box(
                modifier = Modifier
                    // Зона под numpad всегда в раскладке.
                    .height(20.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                if (s.committing) {
                    Text(
                        text = stringResource(R.string.change_pin_applying),
                        color = c.primary,
                        textAlign = TextAlign.Center,
                        style = PhantomTypography.caption,
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))
        }

        // ── Разделитель над зоной жестов и отступ высотой нав-бара под ним. ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            // This column is drawn over the bottom edge of the main column, which has its own
            // navigation-bar padding so its content sits above this overlay area.
            GlowDivider(bottomPosition = true)
            // The empty box is as tall as the bottom navigation-bar inset measured at the top of
            // the screen, so the divider sits just above the system navigation area.
            Box(modifier = Modifier.fillMaxWidth().height(navBar))
        }
    }
}
