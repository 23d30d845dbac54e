/*
 * Tracks one sign-out attempt for a fixed owner as a state machine: a begin call moves it to
 * WORKING, then revokeAndClear or clearLocally runs the callbacks and ends in FINISHED, FAILED or
 * IDENTITY_CHANGED. The owner is rechecked before each step, and remoteRevoked outlives failures
 * so a retry skips revocation.
 */
package com.welrenor.mobile.ui

class AccountLogout(
    val owner: String,
    val legacy: Boolean
) {
    enum class Stage { CONFIRM, WORKING, FAILED, FINISHED, IDENTITY_CHANGED }

    @Volatile var stage: Stage = Stage.CONFIRM; private set
    @Volatile var failure: Throwable? = null; private set
    @Volatile var localOnly = false; private set
    @Volatile var remoteRevoked = false; private set

    val mayClearLocally: Boolean get() = stage == Stage.FAILED

    @Synchronized fun beginRemote(): Boolean {
        if (stage != Stage.CONFIRM && stage != Stage.FAILED) return false
        stage = Stage.WORKING; failure = null; localOnly = false
        return true
    }

    @Synchronized fun beginLocal(): Boolean {
        if (!mayClearLocally) return false
        // Local clearing is allowed only after a failure; localOnly records that the server revoke
        // had not yet succeeded.
        stage = Stage.WORKING; failure = null; localOnly = !remoteRevoked
        return true
    }

    fun revokeAndClear(currentOwner: () -> String?, revoke: () -> Unit, clear: () -> Unit) {
        // Callers must call beginRemote or beginLocal first, or this throws IllegalStateException.
        check(stage == Stage.WORKING)
        try {
            if (!matches(currentOwner)) return
            // This is set only after revoke returns, so a revoke that threw is attempted again on
            // the next run.
            if (!remoteRevoked) { revoke(); remoteRevoked = true }
            if (!matches(currentOwner)) return
            clear()
            stage = Stage.FINISHED
        } catch (error: Exception) {
            failure = error
            stage = Stage.FAILED
        }
    }

    fun clearLocally(currentOwner: () -> String?, clear: () -> Unit) {
        check(stage == Stage.WORKING)
        try {
            if (!matches(currentOwner)) return
            clear()
            stage = Stage.FINISHED
        } catch (error: Exception) {
            failure = error
            stage = Stage.FAILED
        }
    }

    private fun matches(currentOwner: () -> String?): Boolean {
        if (owner == currentOwner()) return true
        stage = Stage.IDENTITY_CHANGED
        return false
    }

    companion object {
        /**
         * Clears while holding the lock, then notifies after releasing it, passing on what
         * clearLocked returned.
         */
        fun <T> clearIdentity(
            lock: Any,
            clearLocked: () -> T,
            notifyCleared: (T) -> Unit
        ): T = synchronized(lock) { clearLocked() }.also(notifyCleared)
    }
}
