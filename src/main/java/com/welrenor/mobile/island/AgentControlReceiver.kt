package com.welrenor.mobile.island

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welrenor.mobile.PhoneApp

/** Answers from the agent control card's action buttons; the reply is sent off the main thread. */
class AgentControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AgentControlNotifications.ACTION_REPLY) return
        val pending = goAsync()
        PhoneApp.of(context).agentControls.answer(intent) { pending.finish() }
    }
}
