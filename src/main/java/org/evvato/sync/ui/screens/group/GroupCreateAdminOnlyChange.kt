/*
 * Passes the policy toggle's new Boolean to the view model's toggleAdminOnlyAdd.
 */
package org.evvato.sync.ui.screens.group

class GroupCreateAdminOnlyChange(
    private val viewModel: GroupCreateViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleAdminOnlyAdd(enabled)
    }
}
