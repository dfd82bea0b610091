/*
 * Holds a fixed set of security-section arguments so they can be supplied later through the
 * two-argument Function2 interface, which takes a nullable composer and a nullable int.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.runtime.Composer

// Forwards the captured arguments together with the composer to securitySectionContent.
class SecuritySectionLambda0(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val onFirstChange: Function1<Int, Unit>,
    val onSecondChange: Function1<Int, Unit>,
    val onFirstAction: Function0<Unit>,
    val onSecondAction: Function0<Unit>,
    val thirdFlag: Boolean,
    val changed: Int,
    val defaults: Int
)
: Function2<Composer?, Int?, Unit> {
    /**
     * Each call reads the same constructor values, so repeated invocations differ only in the
     * composer and int they receive; both are forwarded without null checks.
     */
    override fun invoke(composer: Composer?, flags: Int?): Unit =
        securitySectionContent(
            firstFlag,
            secondFlag,
            onFirstChange,
            onSecondChange,
            onFirstAction,
            onSecondAction,
            thirdFlag,
            changed,
            defaults,
            composer,
            flags,
        )
}
