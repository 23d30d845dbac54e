package com.welrenor.mobile.core

/**
 * Remembers alert expirations per account and id; an id alerts again once its record has expired.
 */
class AgentAttentionLedger(records: Map<String, Long> = emptyMap()) {
    private val delivered = records.toMutableMap()

    fun shouldAlert(account: String, id: String, now: Long, expiresAt: Long): Boolean =
        expiresAt > now && (delivered[key(account, id)] ?: Long.MIN_VALUE) <= now

    fun record(account: String, id: String, expiresAt: Long) {
        delivered[key(account, id)] = expiresAt
    }

    fun snapshot(now: Long): Map<String, Long> {
        delivered.entries.removeAll { it.value <= now }
        return delivered.toMap()
    }

    private fun key(account: String, id: String) = "$account/$id"
}
