package com.welrenor.mobile.platform

import android.content.Context
import com.welrenor.mobile.BuildConfig
import com.welrenor.mobile.core.AccountStorageScope
import com.welrenor.shared.Log
import com.welrenor.shared.NullLog
import com.welrenor.shared.ServerConfig

/**
 * The stored server config (base URL, device id, token) and the verbose-log flag, in the account
 * scope's preferences. Callers that read several values as one state lock on the instance.
 * The token stays in the private preferences file.
 */
class ConfigStore(context: Context, private val log: Log = NullLog) {
    private val scope = AccountStorageScope(BuildConfig.IN_PLACE_TRIAL)
    private val prefs = context.getSharedPreferences(scope.prefsName, Context.MODE_PRIVATE)

    /** The stored config, or null when any part of it is missing. */
    @Synchronized
    fun load(): ServerConfig? {
        val baseUrl = prefs.getString(KEY_URL, null) ?: return null
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        if (!prefs.contains(KEY_DEVICE)) return null
        return ServerConfig(baseUrl, prefs.getLong(KEY_DEVICE, 0), token)
    }

    fun deviceId(): Long? = load()?.deviceId

    /** Configs here are entered by hand on the settings screen, which binds no user account. */
    fun userId(): String? = null

    /** Storage partition of the current account: unbound without a config, else the legacy one. */
    fun partition(): String = if (load() == null) scope.unboundPartition else scope.legacyPartition

    /** Collection runs only while a config is stored. */
    fun canCollect(): Boolean = load() != null

    fun storageUrl(baseUrl: String): String = scope.storageUrl(baseUrl)

    /** Stores a config entered by hand; throws when the preferences cannot be written. */
    @Synchronized
    fun save(config: ServerConfig) {
        val saved = prefs.edit()
            .putString(KEY_URL, config.baseUrl)
            .putLong(KEY_DEVICE, config.deviceId)
            .putString(KEY_TOKEN, config.token)
            .commit()
        if (!saved) {
            log.warn("config save failed")
            throw IllegalStateException("配置保存失败")
        }
    }

    /** Forgets the config; the verbose flag is a device setting and stays. */
    @Synchronized
    fun clear() {
        if (!prefs.edit().remove(KEY_URL).remove(KEY_DEVICE).remove(KEY_TOKEN).commit()) {
            log.warn("config clear failed")
            throw IllegalStateException("配置清除失败")
        }
    }

    /** The settings_verbose switch; [FileLog] reads it on every info line. */
    var verbose: Boolean
        get() = prefs.getBoolean(KEY_VERBOSE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_VERBOSE, value).apply()
        }

    private companion object {
        const val KEY_URL = "base_url"
        const val KEY_DEVICE = "device_id"
        const val KEY_TOKEN = "token"
        const val KEY_VERBOSE = "verbose"
    }
}
