package com.welrenor.mobile.platform

import android.os.SystemClock
import com.welrenor.shared.Clock

/** The device's clocks: wall time for timestamps, elapsed realtime (counts deep sleep) for intervals. */
class AndroidClock : Clock {
    override fun wallMs(): Long = System.currentTimeMillis()
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
}
