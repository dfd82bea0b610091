package org.evvato.sync.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Named spacing / sizing tokens.
 *
 * Paddings, widths, heights and icon sizes used by the UI resolve to these named constants, so
 * the layout density can be tuned here without touching the composables that consume them.
 */
object Spacing {
    // --- Layout paddings / gaps ---
    val screenHorizontal = 12.dp
    val modalPadding = 16.dp
    val modalButtonGap = 8.dp
    /**
     * Platform guidance sets a minimum tap area of about 44 to 48 dp, so shrinking this makes
     * small controls hard to hit.
     */
    val minTouchTarget = 44.dp
    val avatarDefault = 60.dp
    val cardGap = 6.dp
    /** Card bubble max-width, as a fraction of the available width. */
    const val BUBBLE_MAX_WIDTH_FRACTION = 0.78f

    /** @deprecated Use [Alpha.Surface]. */
    @Deprecated("Use Alpha.Surface", ReplaceWith("Alpha.Surface", "org.evvato.sync.ui.theme.Alpha"))
    const val CARD_BG_ALPHA = 0.7f

    val settingsTop = 8.dp
    val settingsBottom = 24.dp
    val howItWorksTop = 20.dp
    val howItWorksBottom = 32.dp
    val welcomeTop = 24.dp
    val lockScreenTop = 16.dp
    val setupTop = 40.dp
    val donationTop = 24.dp
    val topBarVertical = 10.dp
    val topBarHorizontal = 12.dp
    val chatListSearchBottom = 6.dp
    /** Height of the tab-level top header. */
    val topHeaderHeight = 72.dp
    /** @deprecated Use [topHeaderHeight]. */
    @Deprecated("Use topHeaderHeight", ReplaceWith("topHeaderHeight"))
    val tabHeaderHeight: Dp get() = topHeaderHeight
    val listItemVertical = 6.dp
    val listItemHorizontal = 12.dp
    val contactPickerVertical = 10.dp
    val settingsRowVertical = 12.dp
    /**
     * Small and large circle buttons pair with the icon sizes below, 38 with 18 and 48 with 22,
     * which leaves 10 dp and 13 dp of ring around each icon.
     */
    val circleButtonSmall = 38.dp
    val circleButtonLarge = 48.dp
    val circleButtonIconSmall = 18.dp
    val circleButtonIconLarge = 22.dp
    /**
     * A 64 dp button around a 22 dp icon leaves 21 dp of margin on each side.
     */
    val callActionButton = 64.dp
    val callActionIcon = 22.dp
    val callActionsGap = 22.dp
    val cardContentPadding = 20.dp
    val emptyStatePadding = 40.dp
    val iconSmall = 16.dp
    val iconMedium = 22.dp
    val iconLarge = 24.dp
    val iconDate = 14.dp
    val avatarSmall = 36.dp
    val avatarMedium = 48.dp
    val selectionCheckOverlay = 22.dp
    val inputInnerPadding = 6.dp
    val cardPaddingHorizontal = 16.dp
    val cardPaddingVertical = 12.dp
    val sectionHeaderHorizontal = 16.dp
    val sectionHeaderVertical = 8.dp
    /** Tab-bar icon size. */
    val tabIconSize = 36.dp
    val cardPaddingMedium = 14.dp
    /**
     * Vertical padding is odd on purpose; with 13 dp above and below, a button grows 26 dp beyond
     * its text height.
     */
    val buttonPadding = PaddingValues(horizontal = 24.dp, vertical = 13.dp)
    val ctaPadding = PaddingValues(horizontal = 32.dp, vertical = 14.dp)
    val proxyButtonPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    val pastePadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
    val inputPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)

    /** Fixed height of the message composer. */
    val composerHeight = 60.dp
    val bubbleTextPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    val bubbleAttachmentPadding = PaddingValues(6.dp)
    val bubbleWrapperPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
    /**
     * Fixed-step gaps are named by their value, so changing one here alters every screen that uses
     * that step.
     */
    val gap3 = 3.dp
    val gap4 = 4.dp
    val gap6 = 6.dp
    val gap8 = 8.dp
    val gap10 = 10.dp
    val gap12 = 12.dp
    val gap16 = 16.dp
    val gap20 = 20.dp
    val gap24 = 24.dp
    val gap40 = 40.dp
}
