/*
 * Stand-in for two Android 16 (API 36) members that SDK 35 lacks:
 * Notification.Builder.setShortCriticalText and Notification.hasPromotableCharacteristics().
 * Before Android 16 no notification is promoted and there is no short critical text, so the
 * builder is returned unchanged and nothing counts as promotable.
 */
package com.welrenor.mobile.island

import android.app.Notification

/** Android 16's short status-chip text; ignored before Android 16. */
fun Notification.Builder.setShortCriticalText(@Suppress("UNUSED_PARAMETER") text: String?): Notification.Builder = this

/** Android 16's promotion check; nothing is promotable before Android 16. */
fun Notification.hasPromotableCharacteristics(): Boolean = false
