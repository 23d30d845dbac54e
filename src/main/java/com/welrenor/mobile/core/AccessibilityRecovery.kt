/*
 * Detects when none of the given components is connected while at least one of them is still
 * listed among the enabled services. After a grace period it removes them from that list, then a
 * delayed restore adds back the first component name. A persisted repair-pending flag is set
 * before the removal write and cleared by restore, so a later check or stop can finish an
 * interrupted repair. Callers are expected to call check repeatedly with the current time.
 */
package com.welrenor.mobile.core

internal class AccessibilityRecovery(
    private val componentNames: Set<String>,
    private val access: Access,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val graceMs: Long = 10_000,
    private val retryMs: Long = 60_000,
) {
    interface Access {
        fun enabledServices(): List<String>
        fun writeEnabledServices(services: List<String>)
        fun setRepairPending(pending: Boolean)
        fun repairPending(): Boolean
        fun canWrite(): Boolean
    }

    private var disconnectedSince: Long? = null
    private var lastAttempt: Long? = null
    private var restoreScheduled = false
    private var stopped = false

    init {
        // restore adds back componentNames.first(), so at least one name is needed.
        require(componentNames.isNotEmpty())
    }

    fun check(nowMs: Long, connected: Boolean) {
        if (stopped) return
        if (access.repairPending()) {
            // While a repair is pending, detection is skipped and restore runs only if no delayed
            // restore is queued.
            if (!restoreScheduled && access.canWrite()) restore()
            return
        }
        // Being connected, or having none of the components enabled, resets the disconnection
        // timer.
        if (connected || access.enabledServices().none { it in componentNames }) {
            disconnectedSince = null
            return
        }
        // The first disconnected check records the start: seen at 1000 with a 10000 grace, repair
        // can begin at 11000.
        val started = disconnectedSince ?: nowMs.also { disconnectedSince = it }
        if (nowMs - started < graceMs || !access.canWrite()) return
        val previousAttempt = lastAttempt
        // An attempt at 11000 blocks the next one until 71000 with the default retryMs.
        if (previousAttempt != null && nowMs - previousAttempt < retryMs) return
        lastAttempt = nowMs
        // The flag is set before any write, so an interrupted repair stays marked for a later
        // restore.
        access.setRepairPending(true)
        try {
            val current = access.enabledServices()
            if (current.none { it in componentNames }) {
                access.setRepairPending(false)
                return
            }
            access.writeEnabledServices(current.filterNot { it in componentNames })
            restoreScheduled = true
            // Re-enable the services after a 750 ms delay.
            schedule(750) {
                restoreScheduled = false
                if (!stopped) restore()
            }
        } catch (error: Exception) {
            restoreScheduled = false
            try {
                restore()
            } catch (restoreError: Exception) {
                error.addSuppressed(restoreError)
            }
            throw error
        }
    }

    private fun restore() {
        if (!access.repairPending()) return
        val current = access.enabledServices()
        if (current.none { it in componentNames }) {
            access.writeEnabledServices(current + componentNames.first())
        }
        access.setRepairPending(false)
    }

    fun stop() {
        stopped = true
        if (access.repairPending() && access.canWrite()) restore()
    }
}
