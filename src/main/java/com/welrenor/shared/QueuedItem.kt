/*
 * Holds one queued row: its numeric id and its string body.
 */
package com.welrenor.shared

data class QueuedItem(val id: Long, val body: String)
