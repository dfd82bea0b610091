/*
 * Holds the same fifteen captured values as CallsScreenLambda2 and exposes them as a function of a
 * Composer and an Int that forwards to `CallsScreen$lambda$21`.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class CallsScreenLambda21(private val firstCallback: (Any?) -> Any?, private val secondCallback: (Any?) -> Any?, private val thirdCallback: (Any?) -> Any?, private val fourthCallback: (Any?) -> Any?, private val modifier: Modifier, private val dimension: Float, private val firstFlag: Boolean, private val text: String, private val fifthCallback: (Any?) -> Any?, private val secondFlag: Boolean, private val sixthCallback: (Any?) -> Any?, private val viewModel: CallsViewModel, private val changed: Int, private val changedHigh: Int, private val defaults: Int) : Function2<Composer, Int, Unit?> {
    /**
     * The declared result type is nullable Unit, and this Unit-returning invoke satisfies it;
     * arguments go by position, captured fields first and then the composer and flags.
     */
    override fun invoke(composer: Composer, flags: Int) { `CallsScreen$lambda$21`(firstCallback, secondCallback, thirdCallback, fourthCallback, modifier, dimension, firstFlag, text, fifthCallback, secondFlag, sixthCallback, viewModel, changed, changedHigh, defaults, composer, flags) }
}
