package com.welrenor.mobile

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent

import com.welrenor.mobile.core.TextChange
import com.welrenor.mobile.core.uptimeEventWallMs

/** Reports foreground app changes and the kind of text changes (never the text) to [InputHub]. */
class InputService : AccessibilityService() {
    private var lastPackage: String? = null

    override fun onServiceConnected() {
        instance = this
        report(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        report(false)
        return super.onUnbind(intent)
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val atMs = uptimeEventWallMs(event.eventTime, PhoneApp.of(this).clock.wallMs(), SystemClock.uptimeMillis())
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                val pkg = event.packageName?.toString() ?: return
                if (pkg == lastPackage) return
                lastPackage = pkg
                InputHub.post(this, InputEvent.AppChange(atMs, pkg))
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                val change = TextChange.classify(
                    event.isPassword,
                    event.beforeText?.length ?: 0,
                    event.text.sumOf { it?.length ?: 0 },
                    event.addedCount,
                )
                if (change != TextChange.NONE) InputHub.post(this, InputEvent.Text(atMs, change))
            }
        }
    }

    private fun report(connected: Boolean) {
        InputHub.accessibilityConnected = connected
        InputHub.post(this, InputEvent.Accessibility(PhoneApp.of(this).clock.wallMs(), connected))
    }

    companion object {
        @Volatile var instance: InputService? = null
    }
}
