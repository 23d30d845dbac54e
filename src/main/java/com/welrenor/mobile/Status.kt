package com.welrenor.mobile

/**
 * Process-wide status flags, written by the collector and account code and read by the UI.
 * Every field is volatile so readers on other threads see the latest value.
 */
object Status {
    /**
     * Reset by resetAccount on an account change.
     */
    @Volatile var connected = false
    /**
     * Volatile makes each write visible but does not make read-modify-write, such as pending++,
     * atomic.
     */
    @Volatile var pending = 0
    @Volatile var lastUploadWallMs: Long? = null
    @Volatile var recording = false
    @Volatile var accessibilityConnected = false
    @Volatile var serviceRunning = false
    @Volatile var authFailed = false
    @Volatile var configured = false
    @Volatile var policiesLoaded = false
    @Volatile var pausedUntilMs: Long? = null
}
