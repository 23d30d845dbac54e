/*
 * Validates incoming agent events for one conversation and chooses the resume cursor.
 */
package com.welrenor.mobile.core

import org.json.JSONObject

object AgentEventEnvelope {
    /**
     * A renderer cursor wins even if negative; only the persisted one is clamped.
     */
    fun resumeCursor(renderer: Long?, persisted: Long): Long =
        renderer ?: persisted.coerceAtLeast(0)

    fun next(event: JSONObject, conversation: String, after: Long): Long? {
        if (event.optString("conversation_id") != conversation) return null
        val raw = event.opt("id") as? Number ?: return null
        val id = raw.toLong()
        // 5.5 truncates to 5 but fails the double comparison, so it is rejected.
        if (id <= after || id <= 0 || raw.toDouble() != id.toDouble()) return null
        if (event.optString("type").isBlank() || !event.has("payload")) return null
        return id
    }
}
