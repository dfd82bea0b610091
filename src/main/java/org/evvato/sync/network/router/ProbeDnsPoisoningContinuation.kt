/*
 * Carries resume state for DetectorImpl.probeDnsPoisoningSuspendImpl, namely a step label and the
 * last resumption value, and passes itself back into that function on every resume.
 */
package org.evvato.sync.network.router

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ProbeDnsPoisoningContinuation(
    val `this$0`: DetectorImpl,
    `$completion`: Continuation<*>?,
) : ContinuationImpl(`$completion`) {
    var label: Int = 0

    var result: Any? = null

    override fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        label = label or Int.MIN_VALUE
        return `this$0`.probeDnsPoisoningSuspendImpl(this)
    }
}
