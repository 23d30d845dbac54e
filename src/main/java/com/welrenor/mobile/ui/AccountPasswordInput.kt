/*
 * Accepts passwords of 8 to 128 characters and codes of exactly six ASCII digits.
 */
package com.welrenor.mobile.ui

/** Password and one-time-code validation. */
object AccountPasswordInput {
    fun valid(value: CharSequence): Boolean = value.length in 8..128
    fun validCode(value: CharSequence): Boolean = value.length == 6 && value.all { it in '0'..'9' }
}
