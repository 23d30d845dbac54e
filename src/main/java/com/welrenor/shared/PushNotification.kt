package com.welrenor.shared

/** The visible part of a push: what the phone shows, and the push's own data as JSON text. */
data class PushNotification(
    val title: String,
    val body: String?,
    val category: String?,
    val dataJson: String?,
)
