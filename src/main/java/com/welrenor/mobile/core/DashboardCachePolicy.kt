/*
 * Derives hashed cache identifiers from the server address, device id, token and request
 * parameters, and decides which response statuses allow falling back to cached data. Each field is
 * prefixed with its length before the fields are joined, so different splits of the same
 * characters cannot produce the same SHA-256 input.
 */
package com.welrenor.mobile.core

import java.security.MessageDigest

object DashboardCachePolicy {
    fun identity(baseUrl: String, deviceId: Long, token: String): String {
        return digest(
            listOf("dashboard-identity-v1", baseUrl.trim().trimEnd(*charArrayOf()), deviceId.toString(), token),
        )
    }

    fun key(
        baseUrl: String,
        deviceId: Long,
        token: String,
        date: String,
        days: Int,
        zone: String,
    ): String {
        return digest(
            listOf(
                "dashboard-v2-daily",
                baseUrl.trim().trimEnd(*charArrayOf()),
                deviceId.toString(),
                token,
                date,
                days.toString(),
                zone,
            ),
        )
    }

    private fun digest(fields: List<String>): String {
        val encoded = fields
            .joinToString(separator = "") { "${it.length}:$it" }
            .toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256")
            .digest(encoded)
            .joinToString(separator = "") { "".format(it) }
    }

    /**
     * Status 0, 408 and any 5xx allow fallback, while other codes such as 4xx do not.
     */
    fun mayFallback(status: Int): Boolean = status == 0 || status == 408 || status in 500..599
}
