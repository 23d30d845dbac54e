package com.welrenor.mobile

import android.content.Context

/** Hands input events from the accessibility service to the running collector. */
object InputHub {
    @Volatile var accessibilityConnected = false

    /** Set by [CollectorService] while it runs. */
    @Volatile internal var sink: ((InputEvent) -> Unit)? = null

    /** Delivers [event] to the collector; with no collector running it is dropped. */
    fun post(context: Context, event: InputEvent) {
        if (event is InputEvent.Accessibility) Status.accessibilityConnected = event.connected
        val target = sink
        if (target != null) {
            target(event)
        } else if (event is InputEvent.Accessibility) {
            PhoneApp.of(context).log.info("accessibility connected=${event.connected}, no collector running")
        }
    }
}
