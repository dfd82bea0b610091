package org.evvato.sync.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Phantom shape system.
 */
object Shapes {
  val small = RoundedCornerShape(8.dp)
  val medium = RoundedCornerShape(12.dp)
  val large = RoundedCornerShape(16.dp)
  /**
   * Fixed 24.dp radius makes a full pill for a 48.dp-tall shape; pill(height) derives the radius
   * instead, e.g. 40.dp gives 20.dp.
   */
  val pill = RoundedCornerShape(24.dp)

  // Waveform bars — subtle rounded edges
  val waveformBar = RoundedCornerShape(1.dp)

  // Shield badge — tiny rounded square for thumbnails
  val shieldBadge = RoundedCornerShape(3.dp)

  val badgePill = RoundedCornerShape(9.dp)
  val verySmall = RoundedCornerShape(4.dp)
  val circle = RoundedCornerShape(50)

  // Component aliases for the base shapes
  val codeInline: RoundedCornerShape get() = small
  /**
   * Aliases are getters on the base values, so changing small, medium, large or pill changes every
   * alias with it.
   */
  val replyQuote: RoundedCornerShape get() = small
  val imageCard: RoundedCornerShape get() = small
  val button: RoundedCornerShape get() = medium
  val input: RoundedCornerShape get() = medium
  val settingsCard: RoundedCornerShape get() = medium
  val ctaButton: RoundedCornerShape get() = medium
  val attachMenu: RoundedCornerShape get() = medium
  val numpadButton: RoundedCornerShape get() = medium

  /**
   * Same 8.dp as small but its own value, so it does not follow edits to small.
   */
  val buttonNested = RoundedCornerShape(8.dp)
  val modal = RoundedCornerShape(28.dp)

  val contextMenu: RoundedCornerShape get() = large
  val holdDelete: RoundedCornerShape get() = large
  val shieldIcon: RoundedCornerShape get() = pill
  val shieldPulse: RoundedCornerShape get() = pill

  val callBubble = RoundedCornerShape(22.dp)

  // Message-bubble corner radii: fully rounded corners and the flattened "tail" corner.
  private val R_FULL = 14.dp
  /**
   * Non-first grouped bubbles also flatten the top corner on the tail side (topEnd for mine,
   * topStart for theirs), so a run of bubbles from one sender stacks flush.
   */
  private val R_TAIL = 4.dp

  /**
   * Mine bubbles: right-aligned. Bottom-right is the tail corner.
   * All other corners stay fully rounded.
   */
  val bubbleMine: RoundedCornerShape = RoundedCornerShape(
    topStart = R_FULL,
    topEnd = R_FULL,
    bottomEnd = R_TAIL,
    bottomStart = R_FULL,
  )

  /**
   * Calculates the mine bubble shape dynamically based on grouping
   */
  fun bubbleMineGrouped(isFirst: Boolean, isLast: Boolean): RoundedCornerShape = RoundedCornerShape(
    topStart = R_FULL,
    topEnd = if (isFirst) R_FULL else R_TAIL,
    bottomEnd = R_TAIL, // Always pointy to the right
    bottomStart = R_FULL,
  )

  /**
   * Theirs bubbles: left-aligned. Bottom-left is the tail corner.
   * All other corners stay fully rounded.
   */
  val bubbleTheirs: RoundedCornerShape = RoundedCornerShape(
    topStart = R_FULL,
    topEnd = R_FULL,
    bottomEnd = R_FULL,
    bottomStart = R_TAIL,
  )

  /**
   * Calculates the theirs bubble shape dynamically based on grouping
   */
  fun bubbleTheirsGrouped(isFirst: Boolean, isLast: Boolean): RoundedCornerShape = RoundedCornerShape(
    topStart = if (isFirst) R_FULL else R_TAIL,
    topEnd = R_FULL,
    bottomEnd = R_FULL,
    bottomStart = R_TAIL, // Always pointy to the left
  )

  /** Pill shape whose corner radius is half the given height. */
  fun pill(height: Dp): RoundedCornerShape = RoundedCornerShape(height / 2)
}
