/*
 * Tracks the phone-side flow for approving a device by code: the screen shown, the normalized code
 * being looked up, the device details returned for it, and flags that guard submission. Callers
 * run beginLookup, then acceptDetails with the server's answer, then beginSubmit before sending an
 * approval, and afterwards one of submitted, uncertain, expired or claimed. Details whose code no
 * longer matches the current lookup are dropped, and a submit with an unknown outcome blocks
 * another submit. The companion normalizes typed codes and extracts a code from a browser return
 * link.
 */
package com.welrenor.mobile.ui

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

class DevicePairingState {
    enum class Screen {
        ACCOUNT,
        START,
        CODE,
        SCANNER,
        CAMERA_PERMISSION,
        INVALID_QR,
        DETAILS,
        SUBMITTING,
        SUCCESS,
        DENIED,
        EXPIRED,
        CLAIMED,
        UNCERTAIN
    }

    var screen = Screen.ACCOUNT
    var draftCode = ""
    /**
     * Only beginLookup assigns this, and only with a value that normalize accepted.
     */
    var code = ""
        private set
    var name = ""
    var kind = ""
    var model = ""
    var consent = false
    var consentKnown = false
    /**
     * Set only by uncertain(); while true, beginSubmit refuses.
     */
    var mutationUncertain = false
        private set
    /**
     * True only after acceptDetails reports status "pending"; beginSubmit clears it, so a second
     * tap on submit returns false.
     */
    var pending = false
        private set

    /** Returns false when the code is malformed. */
    fun beginLookup(raw: String): Boolean {
        val normalized = normalize(raw) ?: return false
        // Looking up the same code again keeps its details and the uncertain flag, so an
        // unresolved submit still blocks a resubmit; a different code clears both.
        if (normalized != code) {
            name = ""
            kind = ""
            model = ""
            consent = false
            consentKnown = false
            mutationUncertain = false
        }
        code = normalized
        // draftCode keeps the text exactly as typed, dashes and spaces included, while code keeps
        // the normalized form.
        draftCode = raw
        pending = false
        return true
    }

    fun acceptDetails(
        code: String,
        name: String,
        kind: String,
        model: String,
        status: String,
    ): Boolean {
        // Drops a response for an older code, for example when the code changed while the request
        // was in flight.
        if (normalize(code) != this.code) return false
        this.name = name
        this.kind = kind
        this.model = model
        pending = status == "pending"
        mutationUncertain = false
        // Both "approved" and "delivered" lead to SUCCESS; any unrecognized status is treated as
        // CLAIMED.
        screen = when (status) {
            "pending" -> Screen.DETAILS
            "approved" -> Screen.SUCCESS
            "denied" -> Screen.DENIED
            "delivered" -> Screen.SUCCESS
            else -> Screen.CLAIMED
        }
        return true
    }

    /** Returns false unless pending details are shown and no earlier submit is uncertain. */
    fun beginSubmit(): Boolean {
        if (!pending || mutationUncertain || screen != Screen.DETAILS) return false
        pending = false
        screen = Screen.SUBMITTING
        return true
    }

    fun submitted(status: String) {
        mutationUncertain = false
        // consentKnown is reset once the server has given a definite answer.
        consentKnown = false
        screen = when (status) {
            "approved" -> Screen.SUCCESS
            "denied" -> Screen.DENIED
            "delivered" -> Screen.SUCCESS
            else -> Screen.CLAIMED
        }
    }

    /**
     * Used when the submit outcome is unknown; the flag stays set until acceptDetails or a lookup
     * of a different code clears it.
     */
    fun uncertain() {
        pending = false
        mutationUncertain = true
        screen = Screen.UNCERTAIN
    }

    fun expired() {
        pending = false
        mutationUncertain = false
        screen = Screen.EXPIRED
    }

    fun claimed() {
        pending = false
        mutationUncertain = false
        screen = Screen.CLAIMED
    }

    companion object {
        const val EXTRA_PAIRING_CODE = "device_pairing_code"

        /** Strips dashes and spaces, uppercases, and returns null unless the result is a valid code. */
        fun normalize(raw: String): String? {
            // Locale.ROOT keeps uppercasing independent of the device language.
            val value = raw.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
            return if (Regex("").matches(value)) value else null
        }

        /** Extracts the single user_code from a `scheme://activate` return link, or null. */
        fun browserReturnCode(address: String, scheme: String): String? = runCatching {
            // The URI constructor and URLDecoder.decode throw on malformed input, and runCatching
            // turns that into null.
            val uri = URI(address)
            if (uri.scheme != scheme || uri.rawAuthority != "activate" ||
                uri.rawPath.orEmpty().isNotEmpty() || uri.rawFragment != null
            ) return null
            val values = uri.rawQuery
                .orEmpty()
                .split(*charArrayOf())
                .map { it.split(*charArrayOf(), limit = 2) }
                .filter {
                    URLDecoder.decode(it[0], "UTF-8") == "user_code"
                }
            // A link with no user_code, a repeated user_code, or a user_code without a value
            // yields null.
            if (values.size != 1 || values[0].size != 2) return null
            // The decoded value still has to pass normalize, so an invalid code also yields null.
            normalize(URLDecoder.decode(values[0][1], "UTF-8"))
        }.getOrNull()
    }
}
