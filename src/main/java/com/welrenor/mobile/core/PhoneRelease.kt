package com.welrenor.mobile.core

import okhttp3.HttpUrl

/**
 * One phone app build offered by [PhoneReleaseFeed]. [url] is already resolved against the
 * feed's base URL.
 */
data class PhoneRelease(
    val code: Long,
    val version: String,
    val sha256: String,
    val size: Long,
    val url: HttpUrl,
)
