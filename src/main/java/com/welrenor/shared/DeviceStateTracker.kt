/*
 * Remembers the last reported device fields and turns updates into device-state JSON. change()
 * includes only the fields that differ from what was stored, while snapshot() includes every known
 * field. Both methods are synchronized and share nextAt, so timestamps strictly increase across
 * changes and snapshots alike.
 */
package com.welrenor.shared

import org.json.JSONException

class DeviceStateTracker {
    private var lastAtMs: Long? = null

    private var battery: Int? = null
    private var charging: Boolean? = null
    private var worn: Boolean? = null
    private var screenOn: Boolean? = null
    private var locked: Boolean? = null
    private var timezone: String? = null

    /**
     * A null argument means "no news", so a stored field is never cleared back to null. Example:
     * with battery 80 stored, change(battery 80, charging true) reports only charging. When
     * nothing changed it returns null and does not advance the timestamp. An empty timezone fails
     * require.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun change(
        atMs: Long,
        batteryPct: Int? = null,
        charging: Boolean? = null,
        worn: Boolean? = null,
        screenOn: Boolean? = null,
        locked: Boolean? = null,
        timezone: String? = null,
    ): String? {
        require(timezone == null || timezone.isNotEmpty())
        val changedBattery = batteryPct?.takeIf { it != battery }
        val changedCharging = charging?.takeIf { it != this.charging }
        val changedWorn = worn?.takeIf { it != this.worn }
        val changedScreen = screenOn?.takeIf { it != this.screenOn }
        val changedLocked = locked?.takeIf { it != this.locked }
        val changedTimezone = timezone?.takeIf { it != this.timezone }
        if (changedBattery == null && changedCharging == null
            && changedWorn == null && changedScreen == null
            && changedLocked == null && changedTimezone == null
        ) {
            return null
        }

        changedBattery?.let { battery = it }
        changedCharging?.let { this.charging = it }
        changedWorn?.let { this.worn = it }
        changedScreen?.let { this.screenOn = it }
        changedLocked?.let { this.locked = it }
        changedTimezone?.let { this.timezone = it }
        return ProtocolJson.deviceState(
            nextAt(atMs),
            changedBattery,
            changedCharging,
            changedWorn,
            changedScreen,
            changedLocked,
            changedTimezone,
        )
    }

    @Synchronized
    @Throws(JSONException::class)
    fun snapshot(atMs: Long): String? {
        if (battery == null && charging == null && worn == null &&
            screenOn == null && locked == null && timezone == null) {
            return null
        }
        return ProtocolJson.deviceState(
            nextAt(atMs),
            battery,
            charging,
            worn,
            screenOn,
            locked,
            timezone,
        )
    }

    /** Keeps reported timestamps strictly increasing. */
    private fun nextAt(atMs: Long): Long {
        // Example: last 1000 with atMs 990 gives 1001, while atMs 1500 gives 1500.
        val previous = lastAtMs
        val next = if (previous != null && atMs <= previous) previous + 1L else atMs
        lastAtMs = next
        return next
    }

}
