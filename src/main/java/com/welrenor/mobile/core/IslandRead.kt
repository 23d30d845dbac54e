package com.welrenor.mobile.core

/** Outcome of one [StateIslandFeed.read]. */
sealed class IslandRead {
    /** No answer: network failure, 5xx, an oversized or unreadable body, or a refused read. */
    data object Offline : IslandRead()

    /** The server answered with a client error (4xx), e.g. 403. */
    data class Unavailable(val status: Int) : IslandRead()

    data class Available(val snapshot: IslandSnapshot) : IslandRead()
}
