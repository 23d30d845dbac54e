/*
 * Carries the sent, dropped and remaining counts, plus an ok flag.
 */
package com.welrenor.shared

data class UploadResult(val sent: Int, val dropped: Int, val remaining: Int, val ok: Boolean)
