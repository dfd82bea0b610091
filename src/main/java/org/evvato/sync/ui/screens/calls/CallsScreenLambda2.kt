/*
 * Wraps fifteen captured values (six callbacks, a modifier, a float, two flags, text, a view model
 * and three integer masks) in a function of a Composer and an Int, so that later calls with only
 * those two arguments reach the full call.
 */
package org.evvato.sync.ui.screens.calls

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class CallsScreenLambda2(private val firstCallback: (Any?) -> Any?, private val secondCallback: (Any?) -> Any?, private val thirdCallback: (Any?) -> Any?, private val fourthCallback: (Any?) -> Any?, private val modifier: Modifier, private val dimension: Float, private val firstFlag: Boolean, private val text: String, private val fifthCallback: (Any?) -> Any?, private val secondFlag: Boolean, private val sixthCallback: (Any?) -> Any?, private val viewModel: CallsViewModel, private val changed: Int, private val changedHigh: Int, private val defaults: Int) : Function2<Composer, Int, Unit> {
    /**
     * Passes the captured fields by position in constructor order, then the incoming composer and
     * flags, to `CallsScreen$lambda$2`, so any change to that function's parameter order must be
     * repeated here.
     */
    override fun invoke(composer: Composer, flags: Int) { `CallsScreen$lambda$2`(firstCallback, secondCallback, thirdCallback, fourthCallback, modifier, dimension, firstFlag, text, fifthCallback, secondFlag, sixthCallback, viewModel, changed, changedHigh, defaults, composer, flags) }
}
