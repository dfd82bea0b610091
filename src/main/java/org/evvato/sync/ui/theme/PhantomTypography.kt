/*
 * Defines the app's fixed text styles: sans styles for names, body text, labels and buttons, and
 * monospace styles for titles and compact readouts. PhantomTheme passes no typography to
 * MaterialTheme, so callers use these TextStyle values directly.
 */
package org.evvato.sync.ui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object PhantomTypography {
    // Sans
    val nameInList = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.sans)
    val subtitle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Light, fontFamily = Fonts.sans)
    /**
     * Line height 17.6sp is 1.1 times the 16sp size. Font padding is off, and the extra height is
     * trimmed above the first line and below the last, so the text box hugs the glyphs.
     */
    val bodyText = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight(350),
        fontFamily = Fonts.sans,
        lineHeight = 17.6.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both
        )
    )
    val timestamp = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.sans)
    val topBarTitle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.sans)
    /**
     * Letter spacing in em scales with size: 0.06em at 22sp is about 1.3sp per character.
     */
    val appTitle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Fonts.mono, letterSpacing = 0.06.em)
    val sectionLabel = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.sans, letterSpacing = 0.05.em)
    val uiLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.sans)
    val uiLabelStrong = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.sans)
    val actionButton = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.sans)
    val caption = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.sans)
    val body3 = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.sans)
    val sectionHeader: TextStyle get() = sectionLabel
    val tabLabel = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.sans)
    val callNameAlt = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.sans)

    // Mono
    val mono = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.mono)
    val monoMicro = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.mono)
    val monoSmall = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.mono)
    val monoLabel = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.mono)
    val monoBody = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.mono)
    /**
     * At 28sp, 0.08em gives about 2.2sp of tracking, the widest spacing here.
     */
    val monoTitle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Fonts.mono, letterSpacing = 0.08.em)
}
