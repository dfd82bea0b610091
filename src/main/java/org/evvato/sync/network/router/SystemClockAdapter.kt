/*
 * Supplies the Clock interface's current time from the system wall clock, in milliseconds since
 * the epoch.
 */
package org.evvato.sync.network.router

import javax.inject.Inject

class SystemClockAdapter
    @Inject
    constructor() : Clock {
        override fun nowMs(): Long = System.currentTimeMillis()
    }
