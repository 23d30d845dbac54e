/*
 * Classifies a text-field edit from its lengths and added count. The password flag wins over all
 * else, and negative lengths throw.
 */
package com.welrenor.mobile.core

internal enum class TextChange {
    TEXT,
    CLEARED,
    PASSWORD,
    NONE,
    ;

    companion object {
        fun classify(password: Boolean, beforeLength: Int, afterLength: Int, addedCount: Int): TextChange {
            require(beforeLength >= 0 && afterLength >= 0)
            return if (password) {
                PASSWORD
            } else if (beforeLength == 0 && afterLength == 0) {
                NONE
            } else if (beforeLength > 0 && afterLength == 0 && addedCount <= 0) {
                CLEARED
            } else {
                TEXT
            }
        }
    }
}
