package org.evvato.sync.ui.screens.settings.backup

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Hand-written callable reference to setIncludeMessages, with arity 1 and the JVM signature taking
 * one boolean and returning void.
 */
internal class SetIncludeMessagesReference(viewModel: CreateBackupViewModel) : FunctionReferenceImpl(1, viewModel, CreateBackupViewModel::class.java, "setIncludeMessages", "setIncludeMessages(Z)V", 0), kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as CreateBackupViewModel).setIncludeMessages(p1)
    }
}
