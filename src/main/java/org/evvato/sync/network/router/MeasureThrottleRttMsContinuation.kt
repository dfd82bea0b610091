/*
 * Holds resume state for DetectorImpl.measureThrottleRttMsSuspendImpl: a step label, one saved
 * reference, one saved Long and the value delivered on resumption.
 */
package org.evvato.sync.network.router

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class MeasureThrottleRttMsContinuation(
    val `this$0`: DetectorImpl,
    `$completion`: Continuation<*>?,
) : ContinuationImpl(`$completion`) {
    var label: Int = 0

    var savedRef: Any? = null

    var savedLong: Long = 0

    var result: Any? = null

    override fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        // The top bit is set before each re-entry.
        label = label or Int.MIN_VALUE
        return `this$0`.measureThrottleRttMsSuspendImpl(this)
    }
}
