package com.welrenor.mobile.dashboard

import com.welrenor.mobile.PhoneApp

/**
 * Names the stored device config with a ticket, so agent work started under one config can tell
 * whether that config is still the current one.
 */
class AgentRepository(private val app: PhoneApp) {
    private var identity: String? = null
    private var counter = 0L

    /**
     * A number that changes whenever the stored config changes. The config's identity is its
     * storage URL, device id and token; no config counts as an identity of its own.
     */
    @Synchronized
    fun ticket(): Long {
        val current = synchronized(app.configStore) {
            app.configStore.load()?.let {
                listOf(app.configStore.storageUrl(it.baseUrl), it.deviceId, it.token).joinToString("\n")
            }
        }.orEmpty()
        // The counter starts at 0 and is bumped on the first call, so ticket 0 is never current.
        if (current != identity) {
            identity = current
            counter++
        }
        return counter
    }

    fun isIdentityCurrent(ticket: Long): Boolean = ticket() == ticket
}
