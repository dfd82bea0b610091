/*
 * Passes the toggle's new Boolean straight to the view model's toggleProtected.
 */
package org.evvato.sync.ui.screens.group

class GroupCreateProtectedChange(
    private val viewModel: GroupCreateViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleProtected(enabled)
    }
}
