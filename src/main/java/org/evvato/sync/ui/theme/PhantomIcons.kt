/*
 * Placeholder icon set: the app's icon art is missing, so every member is one solid shape (one
 * filled path on a 24x24 grid). Each index gives its own shape: a regular polygon of 3..9 sides,
 * or a star of 3..9 points, turned by a step of 15 degrees; neighbours in the list differ in sides.
 * PhantomTabIcons draws the same shape as a ring for a tab's inactive state.
 */
package org.evvato.sync.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private fun PathBuilder.ring(i: Int, scale: Float, reverse: Boolean) {
    val sides = 3 + i % 7
    val star = (i / 7) % 2 == 1
    val turn = (i / 14) * PI / 12 - PI / 2
    val count = if (star) sides * 2 else sides
    val order = if (reverse) (count - 1 downTo 0) else (0 until count)
    order.forEachIndexed { n, k ->
        val r = scale * if (star && k % 2 == 1) 4.5f else 10f
        val a = turn + 2 * PI * k / count
        val x = 12f + r * cos(a).toFloat()
        val y = 12f + r * sin(a).toFloat()
        if (n == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

private fun placeholder(i: Int, hollow: Boolean = false): ImageVector =
    ImageVector.Builder("placeholder$i", 24.dp, 24.dp, 24f, 24f).addPath(
        pathData = PathBuilder().apply {
            ring(i, 1f, false)
            if (hollow) ring(i, 0.55f, true)
        }.nodes,
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color.Black),
    ).build()

object PhantomIcons {
    val activity = placeholder(0); val alertTriangle = placeholder(1); val arrowLeft = placeholder(2)
    val arrowRight = placeholder(3); val bell = placeholder(4); val bellOff = placeholder(5)
    val camera = placeholder(6); val check = placeholder(7); val checkCheck = placeholder(8)
    val checkSquare = placeholder(9); val chevronDown = placeholder(10); val chevronRight = placeholder(11)
    val chevronUp = placeholder(12); val clock = placeholder(13); val close = placeholder(14)
    val copy = placeholder(15); val crown = placeholder(16); val download = placeholder(17)
    val expand = placeholder(18); val eye = placeholder(19); val fileText = placeholder(20)
    val flame = placeholder(21); val flipHorizontal = placeholder(22); val flipVertical = placeholder(23)
    val forward = placeholder(24); val ghost = placeholder(25); val globe = placeholder(26)
    val hatGlasses = placeholder(27); val image = placeholder(28); val key = placeholder(29)
    val lock = placeholder(30); val logOut = placeholder(31); val mapPin = placeholder(32)
    val messageSquare = placeholder(33); val mic = placeholder(34); val micOff = placeholder(35)
    val minus = placeholder(36); val moon = placeholder(37); val navigation = placeholder(38)
    val paperclip = placeholder(39); val pause = placeholder(40); val phone = placeholder(41)
    val phoneIncoming = placeholder(42); val phoneOff = placeholder(43); val phoneOutgoing = placeholder(44)
    val play = placeholder(45); val plus = placeholder(46); val radio = placeholder(47)
    val refreshCw = placeholder(48); val reply = placeholder(49); val rotateCcw = placeholder(50)
    val search = placeholder(51); val send = placeholder(52); val settings = placeholder(53)
    val share2 = placeholder(54); val shield = placeholder(55); val shieldCheck = placeholder(56)
    val slidersHorizontal = placeholder(57); val smartphone = placeholder(58); val smile = placeholder(59)
    val sun = placeholder(60); val timer = placeholder(61); val trash2 = placeholder(62)
    val user = placeholder(63); val userPlus = placeholder(64); val users = placeholder(65)
    val usersRound = placeholder(66); val video = placeholder(67); val videoOff = placeholder(68)
    val volume2 = placeholder(69); val wallet = placeholder(70); val x = placeholder(71)
    val Bold = placeholder(72); val Italic = placeholder(73); val Underline = placeholder(74)
    val Strikethrough = placeholder(75); val MoreVertical = placeholder(76); val Delete = placeholder(77)

    // The capitalised names are aliases; their JVM getters are renamed so they don't clash with the lowercase ones.
    @get:JvmName("aliasAlertTriangle") val AlertTriangle get() = alertTriangle; @get:JvmName("aliasCamera") val Camera get() = camera
    @get:JvmName("aliasCheck") val Check get() = check; @get:JvmName("aliasCopy") val Copy get() = copy
    @get:JvmName("aliasFlame") val Flame get() = flame; @get:JvmName("aliasForward") val Forward get() = forward
    @get:JvmName("aliasGlobe") val Globe get() = globe; @get:JvmName("aliasImage") val Image get() = image
    @get:JvmName("aliasKey") val Key get() = key; @get:JvmName("aliasShield") val Shield get() = shield
    @get:JvmName("aliasShieldCheck") val ShieldCheck get() = shieldCheck; @get:JvmName("aliasTimer") val Timer get() = timer
    @get:JvmName("aliasTrash2") val Trash2 get() = trash2; @get:JvmName("aliasX") val X get() = x
}

object PhantomTabIcons {
    val messageSquare = placeholder(33, hollow = true); val phone = placeholder(41, hollow = true)
    val user = placeholder(63, hollow = true); val users = placeholder(65, hollow = true)
    val settings = placeholder(53, hollow = true)
}
