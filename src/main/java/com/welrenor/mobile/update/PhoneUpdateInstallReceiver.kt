package com.welrenor.mobile.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrenor.mobile.PhoneApp

/** Receives the package installer's session results and hands them to [PhoneUpdates]. */
class PhoneUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PhoneApp.of(context).updates.onInstallResult(intent)
    }
}
