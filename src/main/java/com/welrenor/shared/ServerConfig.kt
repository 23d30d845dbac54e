package com.welrenor.shared

/**
 * Backend coordinates: where the server is, the device's id there, and its
 * bearer token.
 */
data class ServerConfig(val baseUrl: String, val deviceId: Long, val token: String) {

    // tolerate a trailing slash / accidental whitespace in the base URL
    private val root = baseUrl.trim().trimEnd('/')

    /**
     * root has no trailing slash, so path should start with '/'. For example, "/x" gives root +
     * "/x".
     */
    fun httpUrl(path: String) = "$root$path"

    fun wsUrl(): String {
        val scheme = when {
            root.startsWith("https://", ignoreCase = true) -> "wss://" + root.substring("https://".length)
            root.startsWith("http://", ignoreCase = true) -> "ws://" + root.substring("http://".length)
            else -> root
        }
        return "$scheme/ws/device"
    }

    // never leak the token into logs / crash reports
    override fun toString() = "ServerConfig(baseUrl=$baseUrl, deviceId=$deviceId, token=***)"
}
