package com.welrenor.mobile

import com.welrenor.mobile.core.TextChange

/** What the accessibility side reports to the collector. Wall times in ms; no text content is ever kept. */
sealed class InputEvent {
    abstract val atMs: Long

    /** The accessibility service connected or went away. */
    data class Accessibility(override val atMs: Long, val connected: Boolean) : InputEvent()

    /** Another app came to the foreground. */
    data class AppChange(override val atMs: Long, val packageName: String) : InputEvent()

    /** Text was typed or cleared somewhere; only the kind of change is known. */
    internal data class Text(override val atMs: Long, val change: TextChange) : InputEvent()
}
