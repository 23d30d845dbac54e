package com.welrenor.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrenor.mobile.platform.AccessibilityRepair

/**
 * Test hook: simulates loss of the accessibility service in a running collector. It exercises only
 * the collector's public accessibility-loss transition and reports through the broadcast result.
 */
class RecoveryProbeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, with no result set.
        if (intent.action != "com.welrenor.mobile.TEST_ACCESSIBILITY_DISCONNECTED") return
        val ready = Status.serviceRunning && InputService.instance != null &&
            AccessibilityRepair.isEnabled(context)
        if (!ready) {
            // Result code is left untouched, so the caller sees the message without RESULT_OK.
            resultData = "requires a running collector and an enabled, connected accessibility service"
            return
        }
        PhoneApp.of(context).log.info("debug recovery test: simulated accessibility disconnection")
        // The flag is cleared before the event is posted, so handlers of the event already read it
        // as disconnected.
        InputHub.accessibilityConnected = false
        InputHub.post(context, InputEvent.Accessibility(System.currentTimeMillis(), connected = false))
        resultCode = Activity.RESULT_OK
    }
}
