/*
 * Holds the string tokens used as transition reasons. Each value is its constant's name in
 * lowercase, keeping the underscores, such as "not_worn".
 */
package com.welrenor.shared

/** Transition reasons. */
object Reasons {
    const val SCHEDULE = "schedule"
    const val MOVING = "moving"
    const val LOW_BATTERY = "low_battery"
    const val SHUTDOWN = "shutdown"
    const val DONE = "done"
    const val START = "start"
    const val WORN = "worn"
    const val NOT_WORN = "not_worn"
    const val EXIT = "exit"
}
