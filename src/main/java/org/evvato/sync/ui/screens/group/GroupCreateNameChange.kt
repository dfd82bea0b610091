/*
 * Forwards each edited name string from the input to the view model's onNameChange.
 */
package org.evvato.sync.ui.screens.group

class GroupCreateNameChange(
    private val viewModel: GroupCreateViewModel
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        viewModel.onNameChange(name)
    }
}
