/*
 * Holds the state of a one-time-code email flow for login, registration or password reset: mode,
 * typed fields, the challenge issued by the server, its expiry and the resend cooldown. Times are
 * milliseconds, since expiry seconds are multiplied by 1000 and added to now. beginSend starts a
 * cooldown before a request, acceptChallenge stores a challenge only if it matches the current
 * email and mode, and requestFailed adjusts the cooldown. canVerify joins challenge validity with
 * the format check on the typed code.
 */
package com.welrenor.mobile.ui

import kotlin.math.min

class EmailLoginState {
    enum class Mode {
        LOGIN,
        REGISTER,
        RESET
    }

    var mode = Mode.LOGIN
        private set
    var email = ""
    var invite = ""
    var code = ""
    var challenge: String? = null
        private set
    var challengeEmail = ""
        private set
    var expiresAt = 0L
        private set
    var enteringCode = false
        private set
    var resendAt = 0L
        private set

    fun beginSend(now: Long) {
        // Sixty seconds before another code may be requested.
        resendAt = now + 60_000
    }

    /** Changing the mode abandons any challenge; the invite is kept only for REGISTER. */
    fun selectMode(value: Mode) {
        if (mode == value) return
        // Clears the challenge and typed code so a code for one mode is never verified under
        // another.
        changeEmail()
        mode = value
        if (value != Mode.REGISTER) invite = ""
    }

    fun acceptChallenge(email: String, id: String, expiresIn: Long, now: Long, requestedMode: Mode = mode): Boolean {
        // The challenge must belong to the trimmed current email and the current mode.
        if (this.email.trim() != email || requestedMode != mode || id.isBlank() || expiresIn < 0) return false
        challenge = id
        challengeEmail = email
        // Expiry is capped at 300 seconds: expiresIn 900 with now 1_000 gives expiresAt 301_000.
        expiresAt = now + min(expiresIn, 300) * 1000
        // An already expired challenge lifts the cooldown so a new code can be requested at once.
        if (expiresIn == 0L) resendAt = min(resendAt, now)
        enteringCode = true
        code = ""
        return true
    }

    fun changeEmail() {
        challenge = null
        challengeEmail = ""
        expiresAt = 0
        enteringCode = false
        code = ""
    }

    fun requestFailed(now: Long, throttled: Boolean, definiteRejection: Boolean) {
        // Throttling only lengthens the wait to at least 60 s from now; a definite rejection
        // clears it.
        if (throttled) resendAt = maxOf(resendAt, now + 60_000)
        else if (definiteRejection) resendAt = 0
        // Other failures keep the current backoff.
    }

    fun cooldownSeconds(now: Long): Long {
        val remaining = (resendAt - now).coerceAtLeast(0)
        // Rounds up, so 1 ms left shows as 1 second and 60_000 ms as 60.
        return (remaining + 999) / 1000
    }

    fun remainingSeconds(now: Long): Long {
        val remaining = (expiresAt - now).coerceAtLeast(0)
        return (remaining + 999) / 1000
    }

    /**
     * Editing the email after a challenge makes it unusable without discarding it.
     */
    fun challengeUsable(now: Long): Boolean = challenge != null && email.trim() == challengeEmail && now < expiresAt

    fun canVerify(now: Long): Boolean = challengeUsable(now) && AccountPasswordInput.validCode(code)
}
