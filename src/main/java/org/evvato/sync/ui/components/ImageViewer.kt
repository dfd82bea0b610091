/*
 * Shows a full-screen image viewer that fades in and out with `visible` and pages horizontally
 * through one or more images, each of which can be zoomed and dragged up or down to dismiss. A
 * single `dragOffsetY` Animatable is created here and passed to every page, so a page's slide and
 * shrink and the backdrop and toolbar fade all derive from one value. The outer Box measures its
 * height into `containerHeightPx`, which pages read lazily through a lambda. A top toolbar holds a
 * close button, a page counter and an overflow menu that passes the current page's URL to
 * whichever optional callbacks are set. The close button and a completed drag both end in
 * `handleDismiss`.
 */
package org.evvato.sync.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.saket.telephoto.zoomable.ZoomSpec
import me.saket.telephoto.zoomable.rememberZoomableImageState
import me.saket.telephoto.zoomable.rememberZoomableState
import me.saket.telephoto.zoomable.coil.ZoomableAsyncImage
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * The single entry point of the viewer; `imageUrl` chooses the starting page inside
 * `allImageUrls`, and each menu entry exists only when its callback is non-null.
 */
@Composable
fun ImageViewer(
    imageUrl: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    contentDescription: String? = null,
    allImageUrls: List<String> = emptyList(),
    onShowInChat: ((String) -> Unit)? = null,
    onReply: ((String) -> Unit)? = null,
    onForward: ((String) -> Unit)? = null,
    onDownload: ((String) -> Unit)? = null,
    onDelete: ((String) -> Unit)? = null,
    onDeleteForAll: ((String) -> Unit)? = null,
    /** Invoked before the viewer closes, for burn-after-view images. */
    onBurnAfterView: (() -> Unit)? = null
) {
    // Fires the burn hook, then closes.
    val handleDismiss = remember(onDismiss, onBurnAfterView) {
        {
            // The burn hook runs before `onDismiss` on both the close-button and drag-dismiss
            // paths; it is not called when the caller flips `visible` to false without going
            // through `handleDismiss`.
            onBurnAfterView?.invoke()
            onDismiss()
        }
    }
    // 防止图片查看器打开时键盘自动弹出：直接通过 WindowInsetsController 隐藏键盘。
    val view = LocalView.current
    // Keyed on `visible`, so the effect restarts on every change but acts only when the viewer
    // becomes visible, once per opening.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // When the view's context is not itself an Activity, the effect returns here and the
        // keyboard is left as it is.
        val activity = (view.context as? android.app.Activity) ?: return@LaunchedEffect
        val window = activity.window
        val insetsController = WindowCompat.getInsetsController(window, view)
        // Asks the window's insets controller to hide the IME type, which covers the soft keyboard
        // whichever view owns it.
        insetsController.hide(WindowInsetsCompat.Type.ime())
        // 同时清除当前聚焦的 view。
        activity.currentFocus?.let { focused ->
            val imm = activity.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
            // Also hides the keyboard through the InputMethodManager for the focused view's window
            // token, with no flags, and then clears that view's focus so it no longer holds input
            // while the viewer is on top.
            imm?.hideSoftInputFromWindow(focused.windowToken, 0)
            focused.clearFocus()
        }
    }

    // Content inside exists only while visible or while the fade runs, so the pager position, drag
    // offset and menu state remembered below are dropped on close; each opening starts at
    // `imageUrl` with zero offset and the menu closed.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        val p = PhantomTheme.colors
        val colors = MaterialTheme.colorScheme

        // 支持多图左右滑动（Pager）
        val images = if (allImageUrls.isNotEmpty()) allImageUrls else listOf(imageUrl)
        // `indexOf` gives the first match or -1; the coercion turns -1 into page 0. Example:
        // images [a, b, c] with imageUrl b gives page 1, and an imageUrl not in the list gives
        // page 0.
        val initialPage = images.indexOf(imageUrl).coerceAtLeast(0)
        // The page count is read through a lambda from `images`, which is rebuilt on recomposition
        // from the current arguments.
        val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { images.size })
        val scope = rememberCoroutineScope()

        // 下拉关闭手势状态
        val dragOffsetY = remember { Animatable(0f) }
        // Starts at 1 rather than 0 so the alpha division below is defined before the first size
        // measurement arrives.
        var containerHeightPx by remember { mutableFloatStateOf(1f) }
        // Fades the backdrop in proportion to drag distance in either direction: height 2000 px
        // with a 500 px drag gives 1 - 0.25 = 0.75, and any drag of 2000 px or more clamps to 0.
        val bgAlpha = (1f - abs(dragOffsetY.value) / containerHeightPx).coerceIn(0f, 1f)

        var menuExpanded by remember { mutableStateOf(false) }

        // Reporting the height here, on the Box that fills the viewer, gives pages the full height
        // used for dismiss thresholds and fade progress.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = bgAlpha))
                .onSizeChanged { containerHeightPx = it.height.toFloat() }
        ) {
            // Pages are keyed by URL and position, so duplicate URLs in the list stay distinct.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                key = { "$it:${images[it]}" }
            ) { page ->
                ZoomablePage(
                    imageUrl = images[page],
                    contentDescription = contentDescription,
                    dismissDragY = dragOffsetY,
                    containerHeightPx = { containerHeightPx },
                    onDismiss = handleDismiss,
                    scope = scope
                )
            }

            // 顶部工具栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .background(Color.Black.copy(alpha = bgAlpha * 0.4f))
                    .graphicsLayer { alpha = bgAlpha }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closing from the toolbar takes the same path as a drag dismiss, burn hook
                // included.
                IconButton(onClick = handleDismiss) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Close",
                        tint = Color.White,
                        modifier = Modifier.size(Spacing.iconDate)
                    )
                }

                // The counter appears only with two or more images; `currentPage` is zero-based,
                // so the first of three shows "1 / 3".
                if (images.size > 1) {
                    Text(
                        text = "${pagerState.currentPage + 1} / ${images.size}",
                        color = Color.White.copy(alpha = 0.7f),
                        style = PhantomTypography.monoBody
                    )
                }

                // The weighted spacer takes the remaining width, which pushes the overflow button
                // to the end of the row.
                Spacer(Modifier.weight(1f))

                // "..." 菜单 —— 单击打开。
                Box {
                    IconButton(
                        onClick = {
                            menuExpanded = true
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.MoreVert,
                            contentDescription = "More",
                            tint = Color.White,
                            modifier = Modifier.size(Spacing.iconDate),
                        )
                    }
                    // The menu appears on a single tap and closes on an outside tap or after any
                    // item runs its callback.
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                        modifier = Modifier
                            .width(216.dp)
                            .background(colors.surfaceContainer, Shapes.large)
                            .border(
                                width = 4.dp,
                                color = colors.outlineVariant,
                                shape = Shapes.large
                            ),
                        shape = Shapes.large
                    ) {
                        // Read when the menu content composes, so each item's lambda captures the
                        // page shown at that moment; an out-of-range page yields an empty string,
                        // which hides every URL-dependent item except delete.
                        val currentImageUrl = images.getOrNull(pagerState.currentPage) ?: ""

                        // Forward uses the auto-mirrored reply icon, so it flips in right-to-left
                        // layouts.
                        if (onForward != null && currentImageUrl.isNotEmpty()) {
                            ViewerMenuItem(
                                icon = Icons.AutoMirrored.Outlined.Reply,
                                label = stringResource(R.string.viewer_forward),
                                labelColor = colors.onSurface,
                                onClick = {
                                    menuExpanded = false
                                    onForward(currentImageUrl)
                                }
                            )
                        }
                        if (onReply != null && currentImageUrl.isNotEmpty()) {
                            ViewerMenuItem(
                                icon = Icons.Outlined.Reply,
                                label = stringResource(R.string.viewer_reply),
                                labelColor = colors.onSurface,
                                onClick = {
                                    menuExpanded = false
                                    onReply(currentImageUrl)
                                }
                            )
                        }

                        // This divider separates the forward/reply group from download and appears
                        // only when a download callback and at least one of forward or reply are
                        // set.
                        if ((onForward != null || onReply != null) && onDownload != null) {
                            MenuDivider(colors.outlineVariant)
                        }

                        if (onDownload != null && currentImageUrl.isNotEmpty()) {
                            ViewerMenuItem(
                                icon = Icons.Outlined.FileDownload,
                                label = stringResource(R.string.viewer_download),
                                labelColor = colors.onSurface,
                                onClick = {
                                    menuExpanded = false
                                    onDownload(currentImageUrl)
                                }
                            )
                        }

                        // This divider needs download, show-in-chat and at least one delete
                        // callback all set, not only a neighbour on each side.
                        if (onDownload != null && (onDeleteForAll != null || onDelete != null) && onShowInChat != null) {
                            MenuDivider(colors.outlineVariant)
                        }

                        if (onShowInChat != null && currentImageUrl.isNotEmpty()) {
                            ViewerMenuItem(
                                icon = Icons.AutoMirrored.Outlined.ArrowBack,
                                label = stringResource(R.string.viewer_show_in_chat),
                                labelColor = colors.onSurface,
                                onClick = {
                                    menuExpanded = false
                                    onShowInChat(currentImageUrl)
                                }
                            )
                        }

                        // The divider above delete appears when show-in-chat and at least one
                        // delete callback are set.
                        if ((onDeleteForAll != null || onDelete != null) && onShowInChat != null) {
                            MenuDivider(colors.outlineVariant)
                        }

                        // Shown whenever either delete callback is set, whatever the URL; when
                        // both are set only `onDeleteForAll` is called.
                        if (onDeleteForAll != null || onDelete != null) {
                            ViewerMenuItem(
                                icon = Icons.Outlined.Delete,
                                label = stringResource(R.string.delete_action),
                                iconTint = colors.error,
                                labelColor = colors.error,
                                onClick = {
                                    menuExpanded = false
                                    (onDeleteForAll ?: onDelete)?.invoke(currentImageUrl)
                                }
                            )
                        }
                    }
                }
            }

            // 磨砂玻璃背景
            if (menuExpanded) {
                // Being last in the Box, the blur draws over the pager and toolbar while the menu
                // is open.
                ModalBackdropBlur()
            }

        }
    }
}

/**
 * A 1 dp rule inset 8 dp on each side with 1 dp vertical padding, so each divider takes 3 dp of
 * height.
 */
@Composable
private fun MenuDivider(color: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .height(1.dp)
            .background(color)
    )
}

/**
 * A fixed 48 dp row; the click modifier comes before padding, so the whole row, padding included,
 * responds to taps.
 */
@Composable
private fun ViewerMenuItem(
    icon: ImageVector,
    label: String,
    labelColor: Color,
    onClick: () -> Unit,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .hapticClickable(onClick = onClick)
            .padding(start = 32.dp, end = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(Spacing.iconSmall),
            tint = iconTint
        )
        // The label colour is set by the caller, so delete can use the error colour while other
        // entries use onSurface.
        Text(
            text = label,
            color = labelColor,
            style = PhantomTypography.actionButton
        )
    }
}

/**
 * Each page keeps its own zoom state but shares `dismissDragY`, so every composed page follows the
 * same offset; the drag handler updates that offset only when the current zoom is nearly 1x.
 */
@Composable
private fun ZoomablePage(
    imageUrl: String,
    contentDescription: String?,
    dismissDragY: Animatable<Float, AnimationVector1D>,
    containerHeightPx: () -> Float,
    onDismiss: () -> Unit,
    scope: CoroutineScope
) {
    // Zoom is capped at five times the fitted size.
    val zoomState = rememberZoomableState(zoomSpec = ZoomSpec(maxZoomFactor = 5f))
    val imageState = rememberZoomableImageState(zoomState)

    // 下拉关闭 + 缩放联动手势
    // 仅在内容未放大时启用下拉
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The page follows the finger vertically by the full drag offset.
                translationY = dismissDragY.value
                // Dividing by a height of at least 1 px keeps progress finite; the result is
                // clamped to [0, 1].
                val progress = (abs(dismissDragY.value) / containerHeightPx().coerceAtLeast(1f)).coerceIn(0f, 1f)
                // Shrinks by up to 30%: a drag of half the height gives progress 0.5 and scale
                // 0.85.
                val scale = 1f - 0.3f * progress
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(zoomState) {
                // Keyed on `zoomState`, so the gesture block restarts if a new zoom state is
                // supplied.
                detectVerticalDragGestures(
                    onDragStart = { },
                    onDragEnd = {
                        val threshold = containerHeightPx() / 6f
                        if (abs(dismissDragY.value) > threshold) {
                            // The threshold is a sixth of the height, so at 1800 px a drag past
                            // 300 px in either direction dismisses; the sign sends the image off
                            // the edge it was dragged toward.
                            val direction = if (dismissDragY.value > 0f) 1f else -1f
                            scope.launch {
                                dismissDragY.animateTo(
                                    targetValue = direction * containerHeightPx(),
                                    animationSpec = tween(180, easing = FastOutSlowInEasing)
                                )
                                // Dismissal waits for the 180 ms fly-out to finish, so the image
                                // leaves the screen before `onDismiss` runs.
                                onDismiss()
                            }
                        } else {
                            // A drag below the threshold springs back to zero with a medium bouncy
                            // spring.
                            scope.launch {
                                dismissDragY.animateTo(
                                    targetValue = 0f,
                                    animationSpec = spring(
                                        dampingRatio = Spring.DampingRatioMediumBouncy,
                                        stiffness = Spring.StiffnessMedium
                                    )
                                )
                            }
                        }
                    },
                    onDragCancel = {
                        scope.launch {
                            // A cancelled drag returns to rest with the same spring as a short
                            // release.
                            dismissDragY.animateTo(
                                targetValue = 0f,
                                animationSpec = spring(
                                    dampingRatio = Spring.DampingRatioMediumBouncy,
                                    stiffness = Spring.StiffnessMedium
                                )
                            )
                        }
                    },
                    onVerticalDrag = { change, dragAmount ->
                        // 仅当未被放大时才允许下拉关闭
                        val zf = zoomState.zoomFraction ?: 0f
                        if (zf < 0.05f) {
                            // A null zoom fraction counts as unzoomed; below 0.05 the move is
                            // consumed, so the zoomable does not also act on it, and when zoomed
                            // it is left for panning and the offset stays unchanged.
                            change.consume()
                            scope.launch {
                                // `snapTo` suspends, hence the launch; each move adds its delta
                                // with no clamp, so the offset can exceed the height while the
                                // alphas simply clamp at 0.
                                dismissDragY.snapTo(dismissDragY.value + dragAmount)
                            }
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Loads the URL through Coil into the zoomable state, which is what makes `zoomFraction`
        // and `isImageDisplayed` available.
        ZoomableAsyncImage(
            model = imageUrl,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            state = imageState
        )
        // 加载指示器
        if (!imageState.isImageDisplayed) {
            // The spinner stays centred over the page until the image state reports it is
            // displayed.
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = Color.White
            )
        }
    }
}
