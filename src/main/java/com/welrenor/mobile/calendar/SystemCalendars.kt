package com.welrenor.mobile.calendar

import java.security.MessageDigest

/**
 * SHA-256 of the UTF-8 bytes, always 64 lowercase hex characters.
 */
internal fun digest(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
