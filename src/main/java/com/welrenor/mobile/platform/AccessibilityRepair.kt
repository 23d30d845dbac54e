package com.welrenor.mobile.platform

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.welrenor.mobile.BuildConfig
import com.welrenor.mobile.core.AccessibilityRecovery

/**
 * The secure setting of enabled accessibility services, as [AccessibilityRecovery] reads and
 * rewrites it to rebind InputService. Writing needs WRITE_SECURE_SETTINGS (granted over adb).
 */
internal class AccessibilityRepair(context: Context) : AccessibilityRecovery.Access {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("accessibility-repair", Context.MODE_PRIVATE)

    override fun enabledServices(): List<String> = enabled(context)

    override fun writeEnabledServices(services: List<String>) {
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            services.joinToString(":"),
        )
    }

    // commit, not apply: the flag must be on disk before the setting is rewritten, so a process
    // killed in between restores the service on its next start.
    override fun setRepairPending(pending: Boolean) {
        prefs.edit().putBoolean(KEY_PENDING, pending).commit()
    }

    override fun repairPending(): Boolean = prefs.getBoolean(KEY_PENDING, false)

    override fun canWrite(): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val KEY_PENDING = "repair_pending"
        private val inputService = ComponentName(BuildConfig.APPLICATION_ID, "com.welrenor.mobile.InputService")

        /** InputService's flattened component, as the secure setting lists it. */
        val component: String = inputService.flattenToString()

        /** Whether the user has InputService enabled in the accessibility settings. */
        fun isEnabled(context: Context): Boolean =
            component in enabled(context)

        // The setting may name InputService in the short form ("pkg/.InputService"); it is listed
        // here as [component] so string comparisons with it hold.
        private fun enabled(context: Context): List<String> =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty()
                .split(':')
                .filter { it.isNotBlank() }
                .map { if (ComponentName.unflattenFromString(it) == inputService) component else it }
    }
}
